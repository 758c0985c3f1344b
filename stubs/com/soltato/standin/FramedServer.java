// Stand-in for the network layer of the TSA and IVS servers and of the native library's clients of
// them: TCP on 127.0.0.1, one request and one answer per connection, each message a 4-byte big-endian
// length followed by its DER.
package com.soltato.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class FramedServer {

	private ServerSocket server;

	/** The answer to one request message. */
	protected abstract byte[] answer(byte[] request) throws Exception;

	/** Listens on 127.0.0.1:port (0 for a free port) and answers in a daemon thread until stop. */
	public synchronized void start(int port) throws IOException {
		final ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server = s;
		Thread t = new Thread(() -> {
			while (!s.isClosed()) {
				try (Socket c = s.accept()) {
					write(c.getOutputStream(), answer(read(c.getInputStream())));
				} catch (Exception e) {
					// a broken request or the closed server: that connection ends
				}
			}
		}, getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}

	public synchronized int port() {
		return server.getLocalPort();
	}

	public synchronized void stop() throws IOException {
		server.close();
	}

	/** Sends one request to host:port and returns the answer. */
	public static byte[] exchange(String host, int port, byte[] request) throws IOException {
		try (Socket s = new Socket(host, port)) {
			s.setSoTimeout(60000);
			write(s.getOutputStream(), request);
			return read(s.getInputStream());
		}
	}

	private static void write(OutputStream out, byte[] der) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(der.length);
		d.write(der);
		d.flush();
	}

	private static byte[] read(InputStream in) throws IOException {
		DataInputStream d = new DataInputStream(in);
		byte[] der = new byte[d.readInt()];
		d.readFully(der);
		return der;
	}
}

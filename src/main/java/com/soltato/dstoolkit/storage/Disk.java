package com.soltato.dstoolkit.storage;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.pkcs.Pkcs5;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/*************************************************************
 * Disk 스토리지 I/O 클래스
 * 
 **************************************************************/
public class Disk
{
	/**
	 * All members are static, so no instance is needed. The constructor is protected rather than
	 * private, so subclasses remain possible.
	 */
	protected Disk()
	{
		
	}
	
	/**
	 * 파일 읽기
	 * @param path: 파일의 절대 경로
	 * @return 읽은 값
	 */
	public static synchronized byte[] read(final String path) throws DSToolkitException
	{
		int result;
		
		if(path == null || path.length() == 0)
			throw new DSToolkitException("The path is empty. You must input a value for it.");
		
		// The native call returns only a status. Data comes back in readBuff and error text in
		// errBuff. Any positive status is a failure; zero or below is success. Reads and writes
		// hold the class lock, so another thread's call can't replace either field in between.
		result = _read(path);
		
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
		
		// The array held in readBuff is returned directly, and the next read replaces that field.
		return readBuff;
	}
	
	/**
	 * 파일 쓰기
	 * @param path:  파일의 절대 경로
	 * @param data: 쓸 값
	 */
	public static synchronized void write(final String path, final byte[] data) throws DSToolkitException
	{
		int result;
		
		if(path == null || path.length() == 0)
			throw new DSToolkitException("The path is empty. You must input a value for it.");
		else if(data == null || data.length == 0)
			throw new DSToolkitException("The data is empty. You must input a value for it.");
		
		// The status rule is the same as in read: a positive result means errBuff holds the error
		// text.
		result = _write(path, data);
		
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
	}
	
	/**
	 * 파일 쓰기
	 * @param path:  파일의 절대 경로
	 * @param data: 쓸 값
	 * @param append: 기존 파일 뒤에 덧붙일지 여부
	 */
	public static void write(final String path, final String data, boolean append) throws DSToolkitException
	{
		if(path == null || path.length() == 0)
			throw new DSToolkitException("The path is empty. You must input a value for it.");
		else if(data == null || data.length() == 0)
			throw new DSToolkitException("The data is empty. You must input a value for it.");
		
		// FileWriter uses the platform default charset. With append false, an existing file is
		// truncated. Any exception is rethrown carrying only its message.
		try{
			FileWriter fw = new FileWriter(path, append);
			PrintWriter pw = new PrintWriter(fw);
			// println adds the platform line separator, so the file always ends with a newline
			// after data.
			pw.println(data);
			pw.close();
			fw.close();
			// PrintWriter keeps an I/O error to itself; checkError reports it.
			if(pw.checkError())
				throw new DSToolkitException("The data can't be written to " + path + ".");
		}catch(Exception e)
		{
			throw new DSToolkitException(e.getMessage());
		}
	}
	
	/**
	 * 인증서 파일 읽기
	 * @param path: 인증서 파일의 절대 경로
	 * @return 읽은 값
	 */
	public static X509Certificate readCert(final String path) throws DSToolkitException
	{
		byte[] cert;
		
		if(path == null || path.length() == 0)
			throw new DSToolkitException("The path is empty. You must input a value for it.");
		
		cert = read(path);
		
		return new X509Certificate(cert);
	}
	
	/**
	 * 인증서 파일 쓰기
	 * @param path: 인증서 파일의 절대 경로
	 * @param cert: 인증서
	 */
	public static void writeCert(final String path, final X509Certificate cert) throws DSToolkitException
	{		
		if(path == null || path.length() == 0)
			throw new DSToolkitException("The path is empty. You must input a value for it.");
		else if(cert == null)
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		
		// The getCert bytes go through the byte overload, which also rejects a null or empty
		// array.
		write(path, cert.getCert());
	}
	
	/**
	 * 개인키 파일 읽기
	 * @param path: 개인키 file path
	 * @param passwd: 개인키 패스워드 값
	 * @return 개인키 정보
	 */
	public static PrivateKey readPriKey(final String path, final String passwd) throws DSToolkitException
	{
		byte[] data;
		
		if(path == null || path.length() == 0)
			throw new DSToolkitException("The path is empty. You must input a value for it.");
		else if(passwd == null || passwd.length() == 0)
			throw new DSToolkitException("The passwd is empty. You must input a value for it.");
		
		data = read(path);
		
		// The file holds the key as written by writePriKey, encrypted with the password. A failed
		// read throws before the password is used.
		return new Pkcs5().decrypt(data, passwd);
	}
	
	/**
	 * 개인키 파일 쓰기
	 * @param path: 개인키 file path
	 * @param passwd: 개인키 패스워드 값
	 * @param algorithm: 알고리즘
	 * @param priKey: 개인키 정보
	 */
	public static void writePriKey(final String path, 
			                       final String passwd,
			                       final String algorithm,
			                       final PrivateKey priKey) throws DSToolkitException
	{
		byte[] data = null;
		
		if(path == null || path.length() == 0)
			throw new DSToolkitException("The path is empty. You must input a value for it.");
		else if(passwd == null || passwd.length() == 0)
			throw new DSToolkitException("The passwd is empty. You must input a value for it.");
		else if(algorithm == null || algorithm.length() == 0)
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		else if(priKey == null)
			throw new DSToolkitException("The priKey is empty. You must input a value for it.");
		
		data = new Pkcs5().encrypt(priKey, passwd, algorithm);
		
		write(path, data);
	}
	
	private native static int _read(final String fileName);
	private native static int _write(final String fileName, final byte[] data);
	
	/**
	 * Native error text is decoded as the Korean KS C 5601 charset. If the runtime lacks that
	 * charset name, the platform default is used instead.
	 */
	private static String errBuff2String()
	{
		try{
			return new String(errBuff, "KSC5601");
		}catch(UnsupportedEncodingException e)
		{
			return new String(errBuff);
		}
	}
	
	/**
	 * These fields are filled by the native calls and only read in Java.
	 */
	static byte[] readBuff;
	static byte[] errBuff;
}

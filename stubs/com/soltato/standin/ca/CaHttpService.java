// Stand-in for a CA's HTTP repository and OCSP responder: on 127.0.0.1 at the port of
// StandInCA.baseUrl it serves /root.der and /ca.der (the AIA URLs), /crl (users' CRLDP), /arl (the
// intermediate's CRLDP) and /ocsp (RFC 6960 over POST, signed by the intermediate CA's key).
package com.soltato.standin.ca;

import com.soltato.standin.Natives;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Date;

public class CaHttpService implements AutoCloseable {

	private final StandInCA ca;
	private final HttpServer server;

	/** Starts serving ca on 127.0.0.1 at the port of ca.baseUrl; close() stops it. */
	public CaHttpService(StandInCA ca) throws IOException {
		this.ca = ca;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), URI.create(ca.baseUrl).getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange x) throws IOException {
		byte[] body = null;
		try {
			switch (x.getRequestURI().getPath()) {
			case "/root.der":
				body = ca.rootCert().getEncoded();
				break;
			case "/ca.der":
				body = ca.caCert().getEncoded();
				break;
			case "/crl":
				body = ca.crl();
				break;
			case "/arl":
				body = ca.arl();
				break;
			case "/ocsp":
				body = ocsp(new OCSPReq(x.getRequestBody().readAllBytes()));
				x.getResponseHeaders().set("Content-Type", "application/ocsp-response");
				break;
			}
		} catch (Exception e) {
			// Any failure, a malformed OCSP request included, gives a bare 404 with no body, where
			// an OCSP responder would answer with an OCSPResponse whose status is malformedRequest
			// or internalError.
			body = null;
		}
		x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		x.close();
	}

	/** Good, revoked (StandInCA.isRevoked) or unknown (another issuer) for each request, nonce echoed. */
	private byte[] ocsp(OCSPReq req) throws Exception {
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(Natives.BC).build();
		X509CertificateHolder issuer = new X509CertificateHolder(ca.caCert().getEncoded());
		BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(ca.caCert().getPublicKey(), digests.get(CertificateID.HASH_SHA1));
		for (Req r : req.getRequestList()) {
			CertificateID id = r.getCertID();
			// The revocation time given is the moment of this query, not when the certificate was
			// revoked, which is the time an OCSP responder reports.
			CertificateStatus status = !id.matchesIssuer(issuer, digests) ? new UnknownStatus()
					: ca.isRevoked(id.getSerialNumber()) ? new RevokedStatus(new Date(), ca.reason(id.getSerialNumber()))
					: CertificateStatus.GOOD;
			b.addResponse(id, status);
		}
		Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null)
			b.setResponseExtensions(new Extensions(nonce));
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(StandInCA.signer(ca.caKeys().getPrivate()),
				new X509CertificateHolder[] { issuer }, new Date())).getEncoded();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}

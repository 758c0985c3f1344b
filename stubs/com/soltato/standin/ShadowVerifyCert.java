// Stand-in for the native library's ivs.VerifyCert natives: an OCSP request (RFC 6960 over HTTP
// POST) for the certificate to the responder the conf file names, the requestor being myCert's
// subject. The issuer comes from the certificate's AIA URL; the response must be signed by its key.
// Conf file key: OCSP_URL. Codes: 1525 revoked, 1517 unknown or failed, 1545 no conf file.
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.ivs.VerifyCert;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Properties;

@Implements(VerifyCert.class)
public class ShadowVerifyCert {

	@RealObject
	private VerifyCert real;

	@Implementation
	protected int _verify(String confFile, byte[] cert, byte[] myCert) {
		Properties conf = new Properties();
		try (FileReader in = new FileReader(confFile)) {
			conf.load(in);
		} catch (Exception e) {
			return Natives.fail(real, 1545, "The conf file can't be read. " + Natives.text(e));
		}
		String url = conf.getProperty("OCSP_URL");
		if (url == null)
			return Natives.fail(real, 1545, "The conf file names no OCSP_URL.");
		try {
			X509Certificate c = Natives.certificate(cert);
			X509Certificate issuer = ShadowCertPathValidator.issuerByAia(c, true);
			if (issuer == null)
				return Natives.fail(real, 1544, "The issuer of the certificate can't be found.");
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(Natives.BC).build()
					.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), c.getSerialNumber());
			OCSPReqBuilder req = new OCSPReqBuilder().addRequest(id);
			if (myCert != null)
				req.setRequestorName(new GeneralName(X500Name.getInstance(
						Natives.certificate(myCert).getSubjectX500Principal().getEncoded())));
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setDoOutput(true);
			http.setConnectTimeout(10000);
			http.setReadTimeout(10000);
			http.setRequestProperty("Content-Type", "application/ocsp-request");
			try (OutputStream out = http.getOutputStream()) {
				out.write(req.build().getEncoded());
			}
			OCSPResp resp;
			try (InputStream in = http.getInputStream()) {
				resp = new OCSPResp(in.readAllBytes());
			}
			if (resp.getStatus() != OCSPResp.SUCCESSFUL)
				return Natives.fail(real, 1517, "The OCSP responder answered with status " + resp.getStatus() + ".");
			BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
			if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Natives.BC).build(issuer.getPublicKey())))
				return Natives.fail(real, 1517, "The OCSP response is not signed by the issuer.");
			for (SingleResp r : basic.getResponses()) {
				if (!r.getCertID().equals(id))
					continue;
				if (r.getCertStatus() == null)
					return 0;
				if (r.getCertStatus() instanceof RevokedStatus)
					return Natives.fail(real, 1525, "The certificate was revoked on "
							+ ((RevokedStatus) r.getCertStatus()).getRevocationTime() + ".");
			}
			return Natives.fail(real, 1517, "The OCSP responder doesn't know the certificate.");
		} catch (DSToolkitException e) {
			String text = e.getMessage();
			return Natives.fail(real, Integer.parseInt(text.substring(0, text.indexOf(' '))), text.substring(text.indexOf(' ') + 1));
		} catch (Exception e) {
			return Natives.fail(real, 1517, "The OCSP request failed. " + Natives.text(e));
		}
	}
}

package com.soltato.example;

import com.soltato.magicxsign.MagicXSign;
import com.soltato.magicxsign.MagicXSign_Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The app's part, run under Robolectric as the host (mvn -Pexample test): Init, a certificate issued
 * over CMP by the running CA, stored in the database, a CMS signature made and verified, the subject
 * read, Finish. The CA's address, CMP port, registration and certificate file (for the VID) come
 * from system properties, with the defaults of the stand-in servers' start (com.soltato.standin.StandInServers).
 */
@RunWith(RobolectricTestRunner.class)
public class MagicXSignExample {

	@Test
	public void run() throws Exception {
		String host = System.getProperty("example.host", "127.0.0.1");
		int port = Integer.parseInt(System.getProperty("example.cmpPort", "8781"));
		String refNum = System.getProperty("example.refNum", "00001");
		String authCode = System.getProperty("example.authCode", "EXAMPLE-AUTH-CODE");
		String caCert = System.getProperty("example.caCert",
				new java.io.File(System.getProperty("java.io.tmpdir"), "standin-ca.der").getPath());
		String password = "example-password";

		MagicXSign sign = new MagicXSign();
		sign.Init(RuntimeEnvironment.getApplication(), MagicXSign_Type.XSIGN_DEBUG_LEVEL_0);
		System.out.println("Init: MagicXSign " + sign.GetVersion());

		sign.CMP_VIDInfo("8001011234567", caCert);
		sign.CMP_IssueCert(MagicXSign_Type.XSIGN_CMP_SOLTATO, host, port, password, refNum, authCode);
		byte[] cert = sign.CMP_GetSignCert();
		System.out.println("CMP_IssueCert: a signing certificate of " + cert.length + " bytes from " + host + ":" + port);

		// The CA stand-in's o=Soltato sorts its users under PPKI; source 1 is the database.
		sign.MEDIA_Load(MagicXSign_Type.XSIGN_PKI_TYPE_PPKI, MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER, 0, 1, null);
		boolean stored = sign.MEDIA_WriteCertAndPriKey(cert, sign.CMP_GetSignPri(), 1);
		System.out.println("MEDIA_WriteCertAndPriKey: " + stored + ", certificates in the database: "
				+ sign.MEDIA_GetCertCount());

		byte[] text = "An example text to sign".getBytes(StandardCharsets.UTF_8);
		byte[] signed = sign.CMS_SignData(
				MagicXSign_Type.XSIGN_PKI_OPT_USE_PKCS7 | MagicXSign_Type.XSIGN_PKI_OPT_USE_CONTENT_INFO, 0, password, text);
		System.out.println("CMS_SignData: a signature of " + signed.length + " bytes");
		System.out.println("CMS_VerifyData: " + new String(sign.CMS_VerifyData(0, signed), StandardCharsets.UTF_8));

		System.out.println("CERT_GetAttribute(subject): "
				+ sign.CERT_GetAttribute(cert, MagicXSign_Type.XSIGN_CERT_ATTR_SUBJECT_DN, true));
		sign.MEDIA_UnLoad();
		sign.Finish();
		System.out.println("Finish");
	}
}

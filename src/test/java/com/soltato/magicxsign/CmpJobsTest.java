package com.soltato.magicxsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.cmp.CA;
import com.soltato.dstoolkit.cmp.CertIssue;
import com.soltato.dstoolkit.cmp.CertRevoke;
import com.soltato.dstoolkit.cmp.CertUpdate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.FramedServer;
import com.soltato.standin.Natives;
import com.soltato.standin.ca.CmpService;
import com.soltato.standin.ca.StandInCA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.interfaces.RSAKey;

/** Jobs 31-33: issue, update and revoke certificates over CMP with the CA stand-in's CMP service. */
@RunWith(RobolectricTestRunner.class)
public class CmpJobsTest {

	static final String HOST = "127.0.0.1", DN = "cn=홍길동()0001,ou=people,o=Soltato,c=kr", IDN = "8001011234567";
	/**
	 * A new CA per test, so a revocation in one test never reaches another.
	 */
	StandInCA ca;
	CmpService cmp;

	@Before
	public void start() throws Exception {
		ca = new StandInCA("Soltato", StandInCA.freePort());
		cmp = new CmpService(ca);
		// Every request takes its port from cmp.port(), not from a fixed number.
		cmp.start(0);
		// Only reference 1001 with AUTHCODE is registered, so reference 1002 is unknown to the CA.
		cmp.register("1001", "AUTHCODE", DN, "홍길동");
	}

	@After
	public void stop() throws Exception {
		cmp.stop();
	}

	/** Whether the certificate is for the PKCS#8 key. */
	static boolean pair(byte[] cert, byte[] pkcs8) throws Exception {
		// Equal moduli mean the certificate's public key belongs to the private key.
		return ((RSAKey) Natives.certificate(cert).getPublicKey()).getModulus()
				.equals(((RSAKey) Natives.privateKey(pkcs8)).getModulus());
	}

	byte[] carry(byte[] message) throws Exception {
		return FramedServer.exchange(HOST, cmp.port(), message);
	}

	@Test
	public void issueUpdateRevokeThroughMagicXSign() throws Exception {
		// CMP_VIDInfo takes a file path, so the CA certificate is written to a temporary file.
		File caFile = File.createTempFile("cmpca", ".der");
		Files.write(caFile.toPath(), ca.caCert().getEncoded());
		MagicXSign sign = new MagicXSign();
		sign.Init(RuntimeEnvironment.getApplication(), 0);
		// The VID information is set before the issue, and VID_Verify later relies on it.
		sign.CMP_VIDInfo(IDN, caFile.getPath());
		CA soltato = MagicXSign_Type.XSIGN_CMP_SOLTATO;
		try {
			sign.CMP_IssueCert(soltato, HOST, cmp.port(), "pw1234", "1001", "WRONG");
			fail("issued with a wrong authorization code");
		} catch (MagicXSign_Exception e) {
			assertTrue(e.getErrorMessage(), e.getErrorMessage().contains("authorization code is wrong"));
		}
		sign.CMP_IssueCert(soltato, HOST, cmp.port(), "pw1234", "1001", "AUTHCODE");
		// These getters return the results of the latest CMP call. After each update the test
		// reads them again.
		byte[] signCert = sign.CMP_GetSignCert(), signKey = sign.CMP_GetSignPri();
		byte[] kmCert = sign.CMP_GetKMCert(), kmKey = sign.CMP_GetKMPri();
		assertEquals(DN, sign.CERT_GetAttribute(signCert, 6, true));
		assertEquals(DN, sign.CERT_GetAttribute(kmCert, 6, true));
		assertEquals("keyEncipherment", sign.CERT_GetAttribute(kmCert, 12, true));
		// The issued private keys come back encrypted under the password given to CMP_IssueCert.
		assertTrue(pair(signCert, sign.PRIKEY_Decrypt(signKey, "pw1234")));
		assertTrue(pair(kmCert, sign.PRIKEY_Decrypt(kmKey, "pw1234")));
		assertTrue(sign.VID_Verify(signCert, signKey, "pw1234", IDN));

		// a signing-only update right after the issue: the issued KM pair is not used
		sign.CMP_UpdateCert(soltato, HOST, cmp.port(), "pw1234", signCert, signKey, null, null);
		assertNotEquals(sign.CERT_GetAttribute(signCert, 19, true), sign.CERT_GetAttribute(sign.CMP_GetSignCert(), 19, true));
		signCert = sign.CMP_GetSignCert();
		signKey = sign.CMP_GetSignPri();

		// With both pairs passed, both certificates are renewed and get new serials.
		sign.CMP_UpdateCert(soltato, HOST, cmp.port(), "pw1234", signCert, signKey, kmCert, kmKey);
		byte[] newSign = sign.CMP_GetSignCert(), newKm = sign.CMP_GetKMCert();
		assertEquals(DN, sign.CERT_GetAttribute(newSign, 6, true));
		assertEquals(DN, sign.CERT_GetAttribute(newKm, 6, true));
		assertNotEquals(sign.CERT_GetAttribute(signCert, 19, true), sign.CERT_GetAttribute(newSign, 19, true));
		assertNotEquals(sign.CERT_GetAttribute(kmCert, 19, true), sign.CERT_GetAttribute(newKm, 19, true));
		assertTrue(sign.VID_Verify(newSign, sign.CMP_GetSignPri(), "pw1234", IDN));

		try {
			// The test expects the unknown hash name to be refused.
			sign.CMP_RevokeAlgorithm("NOHASH");
			fail("an unknown hash is taken");
		} catch (MagicXSign_Exception e) {
			// refused before any request
		}
		sign.CMP_RevokeAlgorithm("SHA256");
		// Only the newest sign and KM certificates are revoked. signCert, from the first update,
		// stays unrevoked, which the last assertion checks.
		sign.CMP_RevokeCert(soltato, HOST, cmp.port(), MagicXSign_Type.XSIGN_CMP_REVOKE_SUPERSEDED, "pw1234", newSign,
				sign.CMP_GetSignPri(), newKm, sign.CMP_GetKMPri());
		// the CRL entries carry the reason that the RR gave
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(ca.crl()));
		// Type 19 gives the serial in decimal, which is parsed into a BigInteger to find the CRL
		// entry.
		for (byte[] revoked : new byte[][] { newSign, newKm })
			assertEquals(CRLReason.SUPERSEDED,
					crl.getRevokedCertificate(new BigInteger(sign.CERT_GetAttribute(revoked, 19, true))).getRevocationReason());
		assertTrue(!ca.isRevoked(new BigInteger(sign.CERT_GetAttribute(signCert, 19, true))));
	}

	@Test
	public void certIssueStepwiseCarriedByTheCaller() throws Exception {
		CertIssue issue = new CertIssue();
		issue.setVIDInfo(IDN, new X509Certificate(ca.caCert().getEncoded()));
		// The order is genm, genp, ir, ip and then conf. The reply to conf is not used.
		byte[] ip = carry(issue.procGenpAndGenIr(carry(issue.generateGenm("1001", "AUTHCODE"))));
		carry(issue.procIpAndGenConf(ip));
		assertEquals(DN, issue.getSignCert().getSubjectDN());
		assertEquals("digitalSignature, nonRepudiation", issue.getSignCert().getKeyUsage());
		assertEquals("keyEncipherment", issue.getKmCert().getKeyUsage());
		assertTrue(pair(issue.getSignCert().getCert(), issue.getSignPriKey().getKey()));
		assertTrue(pair(issue.getKmCert().getCert(), issue.getKmPriKey().getKey()));
		// The random in the issued sign key matches IDN because setVIDInfo ran before the genm.
		issue.getSignCert().verifyVID(IDN, issue.getSignPriKey().getRandomForVID());
	}

	@Test
	public void certIssueRefusedForWrongCodeOrUnknownReference() throws Exception {
		// Two cases: a wrong code for a registered reference, and the right code for an
		// unregistered reference.
		for (String[] codes : new String[][] { { "1001", "WRONG" }, { "1002", "AUTHCODE" } }) {
			CertIssue issue = new CertIssue();
			issue.setCAInfo(HOST, cmp.port());
			try {
				issue.issue(codes[0], codes[1]);
				fail("issued for " + codes[0] + "/" + codes[1]);
			} catch (DSToolkitException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("refused"));
			}
		}
	}

	@Test
	public void certUpdateOneStepWithHashThenStepwiseKeepingKey() throws Exception {
		// The CA issues this user directly, without CMP, and passes a null identity number.
		StandInCA.User user = ca.issueUser(DN, "홍길동", null, "pw");
		CertUpdate update = new CertUpdate();
		update.setCAInfo(HOST, cmp.port());
		update.setHashAlg("SHA256");
		X509Certificate old = new X509Certificate(user.signCert);
		update.update(old, new PrivateKey("RSA", "2048", user.signPkcs8), new X509Certificate(user.kmCert),
				new PrivateKey("RSA", "2048", user.kmPkcs8));
		X509Certificate renewed = update.getSignCert();
		assertEquals(DN, renewed.getSubjectDN());
		assertNotEquals(old.getSerialNumber(), renewed.getSerialNumber());
		// The update produces a new key pair: the renewed certificate matches the new key and not
		// the old one.
		assertTrue(!pair(renewed.getCert(), user.signPkcs8) && pair(renewed.getCert(), update.getSignPriKey().getKey()));
		assertEquals("keyEncipherment", update.getKmCert().getKeyUsage());

		CertUpdate step = new CertUpdate();
		// With key update off, the new certificate is for the key already held, and no KM
		// certificate is returned.
		step.setKeyUpdate(false);
		byte[] kup = carry(step.procGenpAndGenKur(carry(step.generateGenm(renewed, update.getSignPriKey()))));
		carry(step.procKupAndGenConf(kup));
		assertTrue(pair(step.getSignCert().getCert(), update.getSignPriKey().getKey()));
		assertNotEquals(renewed.getSerialNumber(), step.getSignCert().getSerialNumber());
		assertNull(step.getKmCert());
	}

	@Test
	public void certRevokeStepwiseAndOneStepThenRevokedKeyRefused() throws Exception {
		StandInCA.User user = ca.issueUser(DN, "홍길동", null, "pw");
		X509Certificate sign = new X509Certificate(user.signCert), km = new X509Certificate(user.kmCert);
		PrivateKey signKey = new PrivateKey("RSA", "2048", user.signPkcs8);
		CertRevoke step = new CertRevoke();
		step.setReasonCode(CertRevoke.REASON_CODE_KEY_COMPROMISE);
		step.setHashAlg("SHA1");
		// A stepwise revoke of the signing certificate, with the rr carried by the test and its rp
		// passed back.
		step.processRp(carry(step.generateRr(sign, signKey)));
		assertTrue(ca.isRevoked(sign.getSerialNumber()));

		CertRevoke revoke = new CertRevoke();
		revoke.setCAInfo(HOST, cmp.port());
		revoke.setReasonCode(CertRevoke.REASON_CODE_SUPERSEDED);
		revoke.setHashAlg("SHA256");
		// The one-call revoke takes the KM pair.
		revoke.revoke(km, new PrivateKey("RSA", "2048", user.kmPkcs8));
		assertTrue(ca.isRevoked(km.getSerialNumber()));

		CertUpdate update = new CertUpdate();
		update.setCAInfo(HOST, cmp.port());
		try {
			// Updating the signing certificate after its revocation must be refused.
			update.update(sign, signKey);
			fail("a revoked certificate is renewed");
		} catch (DSToolkitException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("revoked"));
		}
	}
}

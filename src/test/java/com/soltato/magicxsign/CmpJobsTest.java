package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.cmp.CertIssue;
import com.soltato.dstoolkit.cmp.CertRevoke;
import com.soltato.dstoolkit.cmp.CertUpdate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.Cmp;
import com.soltato.standin.Names;
import com.soltato.standin.Natives;
import com.soltato.standin.Vid;
import com.soltato.standin.ca.CmpService;
import com.soltato.standin.ca.StandInCA;

import org.bouncycastle.asn1.ASN1OctetString;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

/** Jobs 31-33: issue, update and revoke certificates over CMP with the stand-in CA's CMP service. */
@RunWith(RobolectricTestRunner.class)
public class CmpJobsTest {

	static final String HOST = "127.0.0.1", DN = "cn=홍길동()0001,ou=people,o=Soltato,c=kr", IDN = "8001011234567";
	StandInCA ca;
	CmpService cmp;

	@Before
	public void start() throws Exception {
		ca = new StandInCA("Soltato", StandInCA.freePort());
		cmp = new CmpService(ca, 0);
		cmp.register("1001", "AUTHCODE", DN, "홍길동");
	}

	@After
	public void stop() throws Exception {
		cmp.close();
	}

	static java.security.cert.X509Certificate cert(X509Certificate c) throws Exception {
		return Natives.certificate(c.getCert());
	}

	static BigInteger modulus(byte[] pkcs8) throws Exception {
		return ((RSAKey) Natives.privateKey(pkcs8)).getModulus();
	}

	@Test
	public void certIssueStepwiseCarriedByTheCaller() throws Exception {
		CertIssue issue = new CertIssue();
		issue.setVIDInfo(IDN, new X509Certificate(ca.caCert().getEncoded()));
		byte[] genp = Cmp.exchange(HOST, cmp.port(), issue.generateGenm("1001", "AUTHCODE"));
		byte[] ip = Cmp.exchange(HOST, cmp.port(), issue.procGenpAndGenIr(genp));
		Cmp.exchange(HOST, cmp.port(), issue.procIpAndGenConf(ip));
		java.security.cert.X509Certificate sign = cert(issue.getSignCert()), km = cert(issue.getKmCert());
		assertEquals(DN, Names.text(sign.getSubjectX500Principal().getEncoded()));
		assertEquals(DN, Names.text(km.getSubjectX500Principal().getEncoded()));
		assertTrue(sign.getKeyUsage()[0] && !km.getKeyUsage()[0] && km.getKeyUsage()[2]);
		assertEquals(((RSAKey) sign.getPublicKey()).getModulus(), modulus(issue.getSignPriKey().getKey()));
		assertEquals(((RSAKey) km.getPublicKey()).getModulus(), modulus(issue.getKmPriKey().getKey()));
		assertEquals("2048", issue.getSignPriKey().getKeyLen());
		byte[] random = Vid.random(issue.getSignPriKey().getKey());
		assertArrayEquals(StandInCA.virtualID("SHA256", IDN, random),
				ASN1OctetString.getInstance(Vid.vid(sign).getObjectAt(1)).getOctets());
	}

	@Test
	public void certIssueRefusedForWrongCodeOrUnknownReference() throws Exception {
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
		StandInCA.User user = ca.issueUser(DN, "홍길동", null, "pw");
		CertUpdate update = new CertUpdate();
		update.setCAInfo(HOST, cmp.port());
		update.setHashAlg("SHA256");
		update.update(new X509Certificate(user.signCert), new PrivateKey("RSA", "2048", user.signPkcs8),
				new X509Certificate(user.kmCert), new PrivateKey("RSA", "2048", user.kmPkcs8));
		java.security.cert.X509Certificate old = Natives.certificate(user.signCert), sign = cert(update.getSignCert());
		assertEquals(old.getSubjectX500Principal(), sign.getSubjectX500Principal());
		assertNotEquals(old.getSerialNumber(), sign.getSerialNumber());
		assertNotEquals(old.getPublicKey(), sign.getPublicKey());
		assertTrue(cert(update.getKmCert()).getKeyUsage()[2]);

		CertUpdate step = new CertUpdate();
		step.setKeyUpdate(false);
		byte[] genp = Cmp.exchange(HOST, cmp.port(), step.generateGenm(update.getSignCert(), update.getSignPriKey()));
		byte[] kup = Cmp.exchange(HOST, cmp.port(), step.procGenpAndGenKur(genp));
		Cmp.exchange(HOST, cmp.port(), step.procKupAndGenConf(kup));
		assertEquals(sign.getPublicKey(), cert(step.getSignCert()).getPublicKey());
		assertNotEquals(sign.getSerialNumber(), cert(step.getSignCert()).getSerialNumber());
		assertEquals(null, step.getKmCert());
	}

	@Test
	public void certRevokeStepwiseAndOneStepThenRevokedKeyRefused() throws Exception {
		StandInCA.User user = ca.issueUser(DN, "홍길동", null, "pw");
		X509Certificate sign = new X509Certificate(user.signCert), km = new X509Certificate(user.kmCert);
		PrivateKey signKey = new PrivateKey("RSA", "2048", user.signPkcs8);
		CertRevoke step = new CertRevoke();
		step.setReasonCode(CertRevoke.REASON_CODE_KEY_COMPROMISE);
		step.setHashAlg("SHA1");
		step.processRp(Cmp.exchange(HOST, cmp.port(), step.generateRr(sign, signKey)));
		assertTrue(ca.isRevoked(cert(sign).getSerialNumber()));

		CertRevoke revoke = new CertRevoke();
		revoke.setCAInfo(HOST, cmp.port());
		revoke.setReasonCode(CertRevoke.REASON_CODE_SUPERSEDED);
		revoke.setHashAlg("SHA256");
		revoke.revoke(km, new PrivateKey("RSA", "2048", user.kmPkcs8));
		assertTrue(ca.isRevoked(cert(km).getSerialNumber()));

		CertUpdate update = new CertUpdate();
		update.setCAInfo(HOST, cmp.port());
		try {
			update.update(sign, signKey);
			fail("a revoked certificate is renewed");
		} catch (DSToolkitException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("revoked"));
		}
	}
}

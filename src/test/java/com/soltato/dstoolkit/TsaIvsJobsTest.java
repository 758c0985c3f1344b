package com.soltato.dstoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.ivs.IdentifyUser;
import com.soltato.dstoolkit.tsa.TimeStamp;
import com.soltato.dstoolkit.tsa.TimeStampToken;
import com.soltato.magicxsign.MagicXSign;
import com.soltato.standin.ca.StandInCA;
import com.soltato.standin.ivs.StandInIVS;
import com.soltato.standin.tsa.StandInTSA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Date;

/** Jobs 34 and 35: time stamps from the TSA, identity verification by the IVS. */
@RunWith(RobolectricTestRunner.class)
public class TsaIvsJobsTest {

	/**
	 * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000. The L makes the whole product long
	 * arithmetic.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * The validity runs from one DAY before now to one DAY after. The certificate is therefore
	 * valid at the moment of use even with small clock differences. Callers re-encode the JCA
	 * certificate into the toolkit's X509Certificate.
	 */
	private static java.security.cert.X509Certificate userCert(StandInCA ca, KeyPair keys, String cn) throws Exception {
		long now = System.currentTimeMillis();
		return ca.certify("cn=" + cn + ",ou=personal,o=" + ca.organization + ",c=kr", keys.getPublic(),
				StandInCA.SIGN_USAGE, cn, null, new Date(now - DAY), new Date(now + DAY));
	}

	@Test
	public void timeStampWithPolicyPlainAndSigned() throws Exception {
		StandInCA ca = new StandInCA("KISA", StandInCA.freePort());
		StandInTSA tsa = new StandInTSA(ca);
		// Every request below takes its port from tsa.port(), not from a fixed number.
		tsa.start(0);
		try {
			byte[] message = "계약서 본문".getBytes(StandardCharsets.UTF_8);
			TimeStamp ts = new TimeStamp("SHA256");
			ts.setMessage(message);
			ts.setPolicy("1.2.410.200004.99.2.7");
			TimeStampToken token = ts.reqTimeStampToken("127.0.0.1", tsa.port());
			assertEquals("1.2.410.200004.99.2.7", token.getPolicy());
			assertEquals("SHA256", token.getHashAlgorithm());
			// The imprint must equal SHA-256 over the raw message bytes, so the client hashes the
			// message before sending it.
			assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(message), token.getMessageImprint());
			long age = System.currentTimeMillis() - token.getGeneratedTime().getTime();
			// The token time must not lie ahead of the test clock and must be under 5 * 60000 =
			// 300,000 ms old.
			assertTrue("age " + age, age >= 0 && age < 5 * 60000);
			assertArrayEquals(tsa.cert().getEncoded(), token.getTSACert().getCert());
			assertNotNull(token.getNonce());
			token.verify(message);
			try {
				// A different message must fail verification with an error message that begins
				// with code 5009.
				token.verify("다른 문서".getBytes(StandardCharsets.UTF_8));
				fail("another message verifies");
			} catch (DSToolkitException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("5009"));
			}

			// MD5, one of the toolkit's hashes
			TimeStamp md5 = new TimeStamp("md5");
			md5.setMessage(message);
			TimeStampToken token3 = md5.reqTimeStampToken("127.0.0.1", tsa.port());
			// The lower-case name given to the constructor comes back as "MD5".
			assertEquals("MD5", token3.getHashAlgorithm());
			token3.verify(message);

			// a signed request (SHA1 by default, no policy: the TSA's own)
			KeyPair keys = StandInCA.newKeyPair();
			X509Certificate cert = new X509Certificate(userCert(ca, keys, "홍길동").getEncoded());
			// With no algorithm given, the request hashes with SHA1, and with no policy set the
			// token carries StandInTSA.POLICY.
			TimeStamp signed = new TimeStamp();
			signed.setMessage(message);
			signed.setMyCert(cert, new PrivateKey("RSA", "2048", keys.getPrivate().getEncoded()));
			TimeStampToken token2 = signed.reqTimeStampToken("127.0.0.1", tsa.port());
			assertEquals(StandInTSA.POLICY.getId(), token2.getPolicy());
			assertEquals("SHA1", token2.getHashAlgorithm());
			token2.verify(message);

			// signed with a key the certificate does not hold: not granted
			signed.setMyCert(cert, new PrivateKey("RSA", "2048", ca.caKeys().getPrivate().getEncoded()));
			try {
				signed.reqTimeStampToken("127.0.0.1", tsa.port());
				fail("a wrongly signed request is granted");
			} catch (DSToolkitException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("signature does not check"));
			}
		} finally {
			tsa.stop();
		}
	}

	@Test
	public void identifyOnlyCaIssuedUnrevokedRequesters() throws Exception {
		StandInCA ca = new StandInCA("KISA", StandInCA.freePort());
		StandInIVS ivs = new StandInIVS(ca);
		// The IVS has to listen on this fixed port rather than a free one.
		ivs.start(8783); // the port that the app's conf, which MagicXSign copies, names
		try {
			MagicXSign sign = new MagicXSign();
			sign.Init(RuntimeEnvironment.getApplication(), 0);
			// Only this CA's root is added as trusted, so a certificate from the "Other" CA below
			// fails with 1517.
			sign.CERT_AddTrustedCertEX(ca.rootCert().getEncoded());
			// The conf file is read from the app's dstkconf directory after Init has run.
			File conf = new File(RuntimeEnvironment.getApplication().getDir("dstkconf", 0), "DSToolkitV30.conf");
			X509Certificate ivsCert = new X509Certificate(ivs.cert().getEncoded());
			KeyPair keys = StandInCA.newKeyPair();
			byte[] reqData = "본인확인 요청".getBytes(StandardCharsets.UTF_8);

			X509Certificate issued = new X509Certificate(userCert(ca, keys, "user1").getEncoded());
			IdentifyUser user = new IdentifyUser(conf.getPath());
			user.setMyCert(issued);
			// A certificate from the trusted CA that is not revoked identifies without an
			// exception.
			user.identify("1", reqData, ivsCert);

			java.security.cert.X509Certificate revoked = userCert(ca, keys, "user2");
			// The certificate is revoked after it is issued, with the same keys as user1. Only the
			// revocation state tells it apart.
			ca.revoke(revoked.getSerialNumber());
			StandInCA other = new StandInCA("Other", StandInCA.freePort());
			// Each row pairs a certificate with the code prefix that identify must throw: 1525 for
			// the revoked one, 1517 for one from the untrusted CA.
			Object[][] cases = { { revoked, "1525" }, { userCert(other, keys, "user3"), "1517" } };
			for (Object[] c : cases) {
				user.setMyCert(new X509Certificate(((java.security.cert.X509Certificate) c[0]).getEncoded()));
				try {
					user.identify("1", reqData, ivsCert);
					fail("identified: " + c[1]);
				} catch (DSToolkitException e) {
					assertTrue(e.getMessage(), e.getMessage().startsWith((String) c[1]));
				}
			}
			// The constructor accepts a path that does not exist. The failure, code 1545, comes
			// only when identify is called.
			IdentifyUser noConf = new IdentifyUser(conf.getPath() + ".missing");
			noConf.setMyCert(issued);
			try {
				noConf.identify("1", reqData, ivsCert);
				fail("identified without a conf file");
			} catch (DSToolkitException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("1545"));
			}
		} finally {
			ivs.stop();
		}
	}
}

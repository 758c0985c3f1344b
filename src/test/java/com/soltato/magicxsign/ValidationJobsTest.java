/*
 * Checks certificate validation: path checks through MagicXSign's CERT calls and the toolkit's
 * CertPathValidator, revocation through CRL and ARL, online status through VerifyCert, and
 * fetching CA data by URL over HTTP and LDAP. Two CAs are created once, each with an HTTP service,
 * plus an LDAP service for the first. Every test certificate certifies one shared public key, so
 * only issuer, subject, usage and validity differ. MagicXSign runs at log level 1, where a failed
 * check returns false, and the failure helpers turn exceptions into strings whose leading code is
 * compared. Revocations stay in the shared CAs for the rest of the class.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltato.dstoolkit.cert.CertPathValidator;
import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.ivs.VerifyCert;
import com.soltato.dstoolkit.util.Utility;
import com.soltato.standin.ca.CaHttpService;
import com.soltato.standin.ca.CaLdapService;
import com.soltato.standin.ca.StandInCA;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Date;

/** Jobs 15-18: path check, check with settings and revocation, OCSP, fetch by URL. */
@RunWith(RobolectricTestRunner.class)
public class ValidationJobsTest {

	/**
	 * ca is the CA the tests trust. other issues certificates that ca's root does not anchor.
	 */
	private static StandInCA ca, other;
	private static CaHttpService http, otherHttp;
	private static CaLdapService ldap;
	/**
	 * One key pair is certified in every test certificate.
	 */
	private static KeyPair keys;

	@BeforeClass
	public static void startServices() throws Exception {
		ca = new StandInCA("Valid", StandInCA.freePort());
		other = new StandInCA("Other", StandInCA.freePort());
		http = new CaHttpService(ca);
		otherHttp = new CaHttpService(other);
		ldap = new CaLdapService(ca, 0);
		keys = StandInCA.newKeyPair();
	}

	@AfterClass
	public static void stopServices() {
		http.close();
		otherHttp.close();
		ldap.close();
	}

	/** A certificate of the CA for cn, valid from fromDays to toDays from now. */
	private static byte[] cert(StandInCA from, String cn, int usage, int fromDays, int toDays) throws Exception {
		// day is a long, so the products stay exact: 30 days is 2,592,000,000 ms, more than an int
		// holds.
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		return from.certify("cn=" + cn + ",ou=people,o=" + from.organization + ",c=kr", keys.getPublic(), usage, cn,
				null, new Date(now + fromDays * day), new Date(now + toDays * day)).getEncoded();
	}

	private static byte[] cert(StandInCA from, String cn) throws Exception {
		// Default certificate: sign usage, valid from one day ago to 30 days ahead.
		return cert(from, cn, StandInCA.SIGN_USAGE, -1, 30);
	}

	/** Log level 1: a failed check gives false. */
	private static MagicXSign magicXSign() throws Exception {
		MagicXSign sign = new MagicXSign();
		sign.Init(RuntimeEnvironment.getApplication(), 1);
		return sign;
	}

	/** null when validate passes, else the exception's class name and message. */
	private static String failure(CertPathValidator v, int usage, byte[] cert) {
		try {
			if (usage == 0)
				v.validate(new X509Certificate(cert));
			else
				v.validate(usage, new X509Certificate(cert));
			return null;
		} catch (Exception e) {
			return e.getClass().getSimpleName() + " " + e.getMessage();
		}
	}

	/**
	 * Parsed with the JDK, so the serial can be passed to revoke.
	 */
	private static BigInteger serial(byte[] cert) throws Exception {
		return ((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert))).getSerialNumber();
	}

	private static X509CRL crl(byte[] der) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
	}

	@Test
	public void pathCheckWithTrustedCaCertsAndRoot() throws Exception {
		MagicXSign sign = magicXSign();
		// Both the root and the CA certificate are trusted, so the full path of ca's certificates
		// resolves locally. The expired and the foreign certificate give false.
		assertTrue(sign.CERT_AddTrustedCert(ca.rootCert().getEncoded()));
		assertTrue(sign.CERT_AddTrustedCert(ca.caCert().getEncoded()));
		byte[] valid = cert(ca, "valid"), stranger = cert(other, "stranger"), expired = cert(ca, "expired",
				StandInCA.SIGN_USAGE, -30, -1);
		int full = CertPathValidator.CERT_VERIFY_FULL_PATH;
		assertTrue(sign.CERT_VerifyCert(full, valid));
		assertFalse(sign.CERT_VerifyCert(full, stranger));
		assertFalse(sign.CERT_VerifyCert(full, expired));
		// the range limits the checks: the signature alone, or the certificate itself
		assertTrue(sign.CERT_VerifyCert(CertPathValidator.CERT_VERIFY_SIGNATURE, expired));
		assertTrue(sign.CERT_VerifyCert(CertPathValidator.CERT_VERIFY_ONLY_USER, valid));
		assertFalse(sign.CERT_VerifyCert(CertPathValidator.CERT_VERIFY_ONLY_USER, stranger));
		// at level 0 an error throws: an expired certificate gets the toolkit's code and message
		sign.Init(RuntimeEnvironment.getApplication(), MagicXSign_Type.XSIGN_DEBUG_LEVEL_0);
		try {
			sign.CERT_VerifyCert(full, expired);
			throw new AssertionError("expired certificate accepted");
		} catch (MagicXSign_Exception e) {
			// The message carries a leading space before its text.
			assertEquals(MagicXSign_Err.ERR_PATH_VALIDATION_VALIDITY, e.getErrorCode());
			assertTrue(e.getErrorMessage(), e.getErrorMessage().startsWith(" The certificate"));
		}
		// the user-only bit with another flag needs no CA certificate either
		assertNull(failure(new CertPathValidator(CertPathValidator.CERT_VERIFY_ONLY_USER | CertPathValidator.CERT_VERIFY_VALIDITY), 0, valid));

		CertPathValidator v = new CertPathValidator();
		v.addCACert(new X509Certificate(ca.caCert().getEncoded()));
		// With only the CA certificate, the path lacks a root and fails with 1544. After the root
		// is added, the path completes, and the expired certificate stops at its validity with
		// 1518.
		String noRoot = failure(v, 0, valid);
		assertTrue(noRoot, noRoot.startsWith("DSToolkitException 1544"));
		v.addCACert(new X509Certificate(ca.rootCert().getEncoded()));
		String expiry = failure(v, 0, expired);
		assertTrue(expiry, expiry.startsWith("CertificateExpiredException 1518"));

		// a trusted root: the CA certificate comes from the AIA URL; another CA's root isn't trusted
		MagicXSign rooted = magicXSign();
		assertTrue(rooted.CERT_AddTrustedRootCert(ca.rootCert().getEncoded()));
		assertTrue(rooted.CERT_VerifyCertEX(CertPathValidator.CERT_SIGN, CertPathValidator.REVOKE_CHECK_NONE, valid));
		assertFalse(rooted.CERT_VerifyCertEX(CertPathValidator.CERT_SIGN, CertPathValidator.REVOKE_CHECK_NONE, stranger));
	}

	@Test
	public void verifyCertEXWithRevocationAndUsage() throws Exception {
		MagicXSign sign = magicXSign();
		// Only the root is trusted here. A sign certificate checked for KM usage gives false.
		assertTrue(sign.CERT_AddTrustedCertEX(ca.rootCert().getEncoded()));
		byte[] cert = cert(ca, "revoked"), km = cert(ca, "km", StandInCA.KM_USAGE, -1, 30);
		int crlCheck = CertPathValidator.REVOKE_CHECK_CRL;
		assertTrue(sign.CERT_VerifyCertEX(CertPathValidator.CERT_SIGN, crlCheck, cert));
		assertFalse(sign.CERT_VerifyCertEX(CertPathValidator.CERT_KM, crlCheck, cert));

		// the conf constructor checks both the CRL and the ARL
		CertPathValidator v = new CertPathValidator(
				new File(RuntimeEnvironment.getApplication().getDir("dstkconf", 0), "DSToolkitV30.conf").getPath());
		v.addTrustedRootCert(new X509Certificate(ca.rootCert().getEncoded()));
		// The KM certificate passes a KM check, fails a sign check with 1519, and an expired
		// certificate fails with 1518.
		assertNull(failure(v, CertPathValidator.CERT_KM, km));
		String usage = failure(v, CertPathValidator.CERT_SIGN, km);
		assertTrue(usage, usage.startsWith("DSToolkitException 1519"));
		String expiry = failure(v, CertPathValidator.CERT_SIGN, cert(ca, "expired", StandInCA.SIGN_USAGE, -30, -1));
		assertTrue(expiry, expiry.startsWith("CertificateExpiredException 1518"));

		// After revoke, MagicXSign and the validator both fail, the validator with
		// RevokedCertException 1525.
		ca.revoke(serial(cert));
		assertFalse(sign.CERT_VerifyCertEX(CertPathValidator.CERT_SIGN, crlCheck, cert));
		String revoked = failure(v, CertPathValidator.CERT_SIGN, cert);
		assertTrue(revoked, revoked.startsWith("RevokedCertException 1525"));

		// a revoked CA certificate shows in the ARL only
		CertPathValidator o = new CertPathValidator();
		o.addTrustedRootCert(new X509Certificate(other.rootCert().getEncoded()));
		o.setRevokationCheck(CertPathValidator.REVOKE_CHECK_ARL);
		byte[] user = cert(other, "user");
		assertNull(failure(o, CertPathValidator.CERT_SIGN, user));
		// other revokes its own CA certificate. The ARL check reports 1525, and switching back to
		// the CRL check passes, because the CRL lists only user certificates.
		other.revoke(other.caCert().getSerialNumber());
		String arl = failure(o, CertPathValidator.CERT_SIGN, user);
		assertTrue(arl, arl.startsWith("RevokedCertException 1525"));
		o.setRevokationCheck(CertPathValidator.REVOKE_CHECK_CRL);
		assertNull(failure(o, CertPathValidator.CERT_SIGN, user));
	}

	@Test
	public void onlineStatusByOcsp() throws Exception {
		// the app's conf, which MagicXSign copies, names the OCSP responder on the CA stand-in's default port
		StandInCA local = new StandInCA("Local", 8780);
		assertTrue(magicXSign().CERT_AddTrustedCertEX(local.rootCert().getEncoded()));
		// try-with-resources closes the responder's service when the block ends, even if an
		// assertion fails.
		try (CaHttpService localHttp = new CaHttpService(local)) {
			VerifyCert vc = new VerifyCert(
					new File(RuntimeEnvironment.getApplication().getDir("dstkconf", 0), "DSToolkitV30.conf").getPath());
			// The requestor certificate comes from the same CA as the certificate being checked.
			vc.setMyCert(new X509Certificate(cert(local, "requestor")));
			byte[] cert = cert(local, "ocsp");
			vc.verify(new X509Certificate(cert));
			local.revoke(serial(cert));
			// The first four characters hold the code. A passing check returns "passed", whose
			// first four characters never equal a code.
			assertEquals("1525", failure(vc, cert).substring(0, 4));
			// another CA's certificate: the named responder is not its issuer, so the answer is refused
			assertEquals("1517", failure(vc, cert(other, "stranger")).substring(0, 4));
		}
	}

	/**
	 * Returns "passed" or the toolkit message. Any other exception propagates.
	 */
	private static String failure(VerifyCert vc, byte[] cert) throws Exception {
		try {
			vc.verify(new X509Certificate(cert));
			return "passed";
		} catch (com.soltato.dstoolkit.exception.DSToolkitException e) {
			return e.getMessage();
		}
	}

	@Test
	public void getDataByUrlOverHttpAndLdap() throws Exception {
		// The data-type argument tells getDataByURL which entry attribute or resource to return.
		// The same calls work for http URLs and for the LDAP service's entries.
		Utility u = new Utility();
		byte[] caCert = ca.caCert().getEncoded();
		String caEntry = ldap.url("cn=Valid CA,ou=AccreditedCA,o=Valid,c=kr");
		assertArrayEquals(caCert, u.getDataByURL(ca.baseUrl + "/ca.der", Utility.DATA_CA_CERT));
		assertArrayEquals(caCert, u.getDataByURL(caEntry, Utility.DATA_CA_CERT));
		BigInteger serial = BigInteger.valueOf(7);
		// The serial is revoked first, so the CRLs fetched over both transports must list it and
		// must verify under the CA certificate's public key.
		ca.revoke(serial);
		for (byte[] der : new byte[][] { u.getDataByURL(ca.baseUrl + "/crl", Utility.DATA_CRL),
				u.getDataByURL(caEntry, Utility.DATA_CRL) }) {
			X509CRL crl = crl(der);
			crl.verify(ca.caCert().getPublicKey());
			assertNotNull(crl.getRevokedCertificate(serial));
		}
		assertNotNull(crl(u.getDataByURL(ldap.url("cn=Valid Root CA,o=Valid,c=kr"), Utility.DATA_ARL)));
		byte[] user = cert(ca, "published"), km = cert(ca, "published", StandInCA.KM_USAGE, -1, 30);
		// Both certificates sit under one subject. DATA_SIGN_CERT and DATA_KM_CERT pick between
		// them.
		ldap.addUser(user);
		ldap.addUser(km);
		String entry = ldap.url("cn=published,ou=people,o=Valid,c=kr");
		assertArrayEquals(user, u.getDataByURL(entry, Utility.DATA_SIGN_CERT));
		assertArrayEquals(km, u.getDataByURL(entry, Utility.DATA_KM_CERT));

		// A missing HTTP path and a nonexistent LDAP entry both fail with 2500.
		for (String[] bad : new String[][] { { ca.baseUrl + "/none", "2500" }, { caEntry + "x", "2500" } }) {
			try {
				u.getDataByURL(bad[0], Utility.DATA_ARL);
				throw new AssertionError(bad[0] + " gives data");
			} catch (com.soltato.dstoolkit.exception.DSToolkitException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(bad[1]));
			}
		}
	}
}

package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.pkcs.Pkcs5;
import com.soltato.standin.Natives;
import com.soltato.standin.ca.StandInCA;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.util.PBKDF2Config;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;

/** Jobs 6-8: certificate fields, private key decryption and encryption, VID check and random. */
@RunWith(RobolectricTestRunner.class)
public class CertsJobsTest {

	/**
	 * Attribute type 6 returns this subject exactly as written, and the CMP tests compare against
	 * their own DN in the same way.
	 */
	private static final String DN = "cn=홍길동()0001234567,ou=개인,o=SoltatoCA,c=kr";
	private static final String IDN = "8001011234567";
	private static final String PW = "pass1234";
	/**
	 * Static, so the CA and user are built once and shared by the separate test instances.
	 */
	private static StandInCA ca;
	private static StandInCA.User user;

	/**
	 * The CA is created lazily on the first call. Every call runs Init with the requested log
	 * level.
	 */
	private static MagicXSign sign(int logLevel) throws Exception {
		if (ca == null) {
			ca = new StandInCA("SoltatoCA", StandInCA.freePort());
			user = ca.issueUser(DN, "홍길동", IDN, PW);
		}
		MagicXSign sign = new MagicXSign();
		sign.Init(RuntimeEnvironment.getApplication(), logLevel);
		return sign;
	}

	/**
	 * Each byte becomes two upper-case hex digits followed by sep, including the last byte. {0x0A,
	 * 0xFF} with " " gives "0A FF ", and with "" gives "0AFF".
	 */
	private static String hex(byte[] b, String sep) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x)).append(sep);
		return s.toString();
	}

	private static java.security.cert.X509Certificate jca(byte[] der) throws Exception {
		return (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(der));
	}

	/** The RSAPublicKey DER inside the certificate's SubjectPublicKeyInfo. */
	private static byte[] rsaKey(java.security.cert.X509Certificate c) {
		// getPublicKeyData strips the algorithm identifier and leaves the RSAPublicKey DER
		// (modulus and exponent). This is the input hashed for every key id in these tests.
		return SubjectPublicKeyInfo.getInstance(c.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
	}

	private interface Call {
		Object run() throws Exception;
	}

	/** The error code that call throws with. */
	private static int code(Call call) throws Exception {
		// code() runs the call and returns the error code from the MagicXSign_Exception it throws.
		// A normal return fails the test.
		try {
			call.run();
		} catch (MagicXSign_Exception e) {
			return e.getErrorCode();
		}
		fail("no MagicXSign_Exception");
		// Never reached after fail, but the method still needs a return statement to compile.
		return 0;
	}

	@Test
	public void certAttributes() throws Exception {
		MagicXSign sign = sign(0);
		java.security.cert.X509Certificate c = jca(user.signCert);
		byte[] rsaKey = rsaKey(c);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Indexed by attribute type, 1 to 19, with slot 0 unused. Type 2 expects hex of
		// toByteArray, which keeps any leading 00 sign byte. Type 19 expects the same serial in
		// decimal. Types 10 and 11 expect SHA-1 of the CA's key and of the user's key, joined with
		// no separator.
		String[] expected = { null, "V3", hex(c.getSerialNumber().toByteArray(), " "),
				"cn=SoltatoCA CA,ou=AccreditedCA,o=SoltatoCA,c=kr", date.format(c.getNotBefore()),
				date.format(c.getNotAfter()), DN, "RSA(2048)", hex(rsaKey, " "),
				ca.baseUrl + "/ca.der, " + ca.baseUrl + "/ocsp",
				// The CA makes key ids as SHA-1 of the public key bits (RFC 5280 method 1).
				hex(sha1.digest(rsaKey(ca.caCert())), ""), hex(sha1.digest(rsaKey), ""),
				"digitalSignature, nonRepudiation", ca.baseUrl + "/cps.html, " + StandInCA.NOTICE,
				StandInCA.POLICY.getId(), "홍길동", ca.baseUrl + "/crl", "홍길동", "sha256WithRSAEncryption",
				c.getSerialNumber().toString() };
		// The third argument is true only for type 1.
		for (int type = 1; type <= 19; type++)
			assertEquals("type " + type, expected[type], sign.CERT_GetAttribute(user.signCert, type, type == 1));
		// The KM certificate carries a different key usage from the signing one.
		assertEquals("keyEncipherment", sign.CERT_GetAttribute(user.kmCert, 12, true));
		// The validity dates show the hour of the day, 0-23.
		byte[] afternoon = ca.certify(DN, c.getPublicKey(), StandInCA.SIGN_USAGE, null, null,
				date.parse("2026-03-02 15:09:26"), date.parse("2027-03-02 23:45:10")).getEncoded();
		// 15 and 23 would print as 3 and 11 on a 12-hour clock, so these two checks prove a 0-23
		// hour format.
		assertEquals("2026-03-02 15:09:26", sign.CERT_GetAttribute(afternoon, 4, true));
		assertEquals("2027-03-02 23:45:10", sign.CERT_GetAttribute(afternoon, 5, true));
		// A SubjectAltName with another otherName (a UPN) and a dNSName, and no identify data
		GeneralNames upnAndDns = new GeneralNames(new GeneralName[] { new GeneralName(GeneralName.otherName,
				new OtherName(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new DERUTF8String("hong@example.com"))),
				new GeneralName(GeneralName.dNSName, "www.example.com") });
		byte[] upn = ca.certify(DN, c.getPublicKey(), StandInCA.SIGN_USAGE, new Extension(Extension.subjectAlternativeName,
				false, upnAndDns.getEncoded()), c.getNotBefore(), c.getNotAfter()).getEncoded();
		// The otherName's value only has to appear somewhere in the output. The dNSName must come
		// last, after ", ".
		String san = sign.CERT_GetAttribute(upn, 15, true);
		assertTrue(san, san.contains("hong@example.com") && san.endsWith(", www.example.com"));
	}

	@Test
	public void certKeyIdAndSubjectKeyId() throws Exception {
		MagicXSign sign = sign(0);
		// The expected key id is SHA-1 over the RSAPublicKey DER from rsaKey.
		byte[] keyId = MessageDigest.getInstance("SHA-1").digest(rsaKey(jca(user.signCert)));
		// CERT_GetKeyID hashes with the toolkit's MessageDigest (job 10).
		assertArrayEquals(keyId, sign.CERT_GetKeyID(user.signCert));
		// The CA's SKI is the same SHA-1 (RFC 5280 method 1), as upper-case hex.
		assertEquals(hex(keyId, ""), new String(sign.CERT_GetSubjectKeyID(user.signCert), "US-ASCII"));
	}

	@Test
	public void certAttributeRefusals() throws Exception {
		MagicXSign sign = sign(0);
		try {
			// 20 is one past the accepted range 1 to 19.
			sign.CERT_GetAttribute(user.signCert, 20, true);
			fail("type 20 accepted");
		} catch (MagicXSign_Exception e) {
			assertTrue(e.getErrorMessage().contains("Attribute Type"));
			// the code given with the message, not the type number in it
			assertEquals(1013, e.getErrorCode());
		}
		// The root has neither policies nor a SubjectAltName: 1502.
		byte[] root = ca.rootCert().getEncoded();
		// The root lacks the extensions that types 13 and 17 read, and both cases give 1502.
		assertEquals(1502, code(() -> sign.CERT_GetAttribute(root, 13, true)));
		assertEquals(1502, code(() -> sign.CERT_GetAttribute(root, 17, true)));
		// Three arbitrary bytes do not parse as a certificate, which gives 1501.
		assertEquals(1501, code(() -> sign.CERT_GetAttribute(new byte[] { 1, 2, 3 }, 6, true)));
		// Any other level neither logs nor throws: the caller gets null.
		assertEquals(null, sign(1).CERT_GetAttribute(root, 15, true));
	}

	@Test
	public void priKeyDecryptAndPkcs5() throws Exception {
		MagicXSign sign = sign(0);
		assertArrayEquals(user.signPkcs8, sign.PRIKEY_Decrypt(user.signKey, PW));
		assertArrayEquals(user.kmPkcs8, sign.PRIKEY_Decrypt(user.kmKey, PW));
		// With log level 0 a failure throws with the toolkit's code, its text without the code.
		try {
			sign.PRIKEY_Decrypt(user.signKey, "wrong");
			fail("wrong password accepted");
		} catch (MagicXSign_Exception e) {
			assertEquals(2004, e.getErrorCode());
			// The message keeps the space that separated it from the code in the toolkit's "<code>
			// <text>" form.
			assertEquals(" The password is wrong.", e.getErrorMessage());
		}
		// PBES2 whose PBKDF2 PRF is HMAC-SHA256, as OpenSSL 3 writes it
		byte[] sha256Prf = new PKCS8EncryptedPrivateKeyInfoBuilder(user.kmPkcs8).build(new JcePKCSPBEOutputEncryptorBuilder(
				NISTObjectIdentifiers.id_aes256_CBC).setPRF(PBKDF2Config.PRF_SHA256).setProvider(Natives.BC)
				.build(PW.toCharArray())).getEncoded();
		// The key is rebuilt with BouncyCastle as PBES2 over AES-256-CBC with an HMAC-SHA256 PRF,
		// and it must still decrypt to the same PKCS#8.
		assertArrayEquals(user.kmPkcs8, sign.PRIKEY_Decrypt(sha256Prf, PW));

		Pkcs5 pkcs5 = new Pkcs5();
		PrivateKey key = new PrivateKey("RSA", "2048", user.kmPkcs8);
		// ciphers and oids are parallel arrays: encrypting with ciphers[i] must record oids[i] as
		// the PBES2 encryption scheme.
		String[] ciphers = { "SEED", "AES256" };
		Object[] oids = { KISAObjectIdentifiers.id_seedCBC, NISTObjectIdentifiers.id_aes256_CBC };
		for (int i = 0; i < ciphers.length; i++) {
			byte[] enc = pkcs5.encrypt(key, "새비밀번호", ciphers[i]);
			PBES2Parameters params = PBES2Parameters
					.getInstance(EncryptedPrivateKeyInfo.getInstance(enc).getEncryptionAlgorithm().getParameters());
			assertEquals(oids[i], params.getEncryptionScheme().getAlgorithm());
			PrivateKey dec = pkcs5.decrypt(enc, "새비밀번호");
			assertEquals("RSA", dec.getKeyAlg());
			assertEquals("2048", dec.getKeyLen());
			// The round trip keeps the key algorithm, the length string and the PKCS#8 bytes.
			assertArrayEquals(user.kmPkcs8, dec.getKey());
			try {
				pkcs5.decrypt(enc, "새비밀번호x");
				fail("wrong password accepted");
			} catch (DSToolkitException e) {
				// A wrong password gives the same code 2004 that PRIKEY_Decrypt reports.
				assertTrue(e.getMessage().startsWith("2004 "));
			}
		}
	}

	@Test
	public void vidVerifyRandomAndHashedR() throws Exception {
		MagicXSign sign = sign(0);
		assertTrue(sign.VID_Verify(user.signCert, user.signKey, PW, IDN));
		// The random comes out of the encrypted sign key and equals the one the CA used.
		assertArrayEquals(user.random, sign.VID_GetRandom(user.signKey, PW));
		// The km key carries no random (3500); another idn does not match the VID (3502).
		assertEquals(3500, code(() -> sign.VID_GetRandom(user.kmKey, PW)));
		// The identity number differs from IDN only in its last digit.
		assertEquals(3502, code(() -> sign.VID_Verify(user.signCert, user.signKey, PW, "8001011234568")));
		// At level 1 the same mismatches return false instead of throwing. So does a KM
		// certificate, which has no VID.
		MagicXSign quiet = sign(1);
		assertFalse(quiet.VID_Verify(user.signCert, user.signKey, PW, "8001011234568"));
		assertFalse(quiet.VID_Verify(user.kmCert, user.signKey, PW, IDN));

		// hashedR = SHA-256 of DER SEQUENCE { PrintableString idn, BIT STRING random }.
		byte[] content = new DERSequence(new ASN1Encodable[] { new DERPrintableString(IDN),
				new DERBitString(user.random) }).getEncoded("DER");
		X509Certificate cert = new X509Certificate(user.signCert);
		byte[] hashedR = cert.getHashedR(IDN, user.random);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(content), hashedR);
		// With the matching IDN and random, verifyVID returns normally.
		cert.verifyVID(IDN, user.random);
		try {
			// The KM certificate has no VID, which gives 3501.
			new X509Certificate(user.kmCert).getHashedR(IDN, user.random);
			fail("a certificate without VID gives a hashedR");
		} catch (DSToolkitException e) {
			assertTrue(e.getMessage().startsWith("3501 "));
		}
	}
}

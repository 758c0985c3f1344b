/*
 * Exercises the toolkit's CMS classes and MagicXSign's CMS calls end to end, using certificates
 * and keys that one StandInCA issues for the whole class in issue. alice signs and bob receives
 * the envelopes. Each test builds a structure, then opens or verifies it with a fresh object and
 * compares the message, the signer certificate or the key. fails checks an expected error by the
 * leading code of the exception message. changed builds tampered input by flipping one bit inside
 * the embedded message.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.cms.EnvelopedData;
import com.soltato.dstoolkit.cms.SignedAndEnvelopedData;
import com.soltato.dstoolkit.cms.SignedContent;
import com.soltato.dstoolkit.cms.SignedData;
import com.soltato.dstoolkit.cms.WapEnvelopedData;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.standin.ca.StandInCA;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Jobs 19-25: CMS signing (one and two steps), envelopes, signed envelopes, WAP envelopes, signed content, VID envelope. */
@RunWith(RobolectricTestRunner.class)
public class CmsJobsTest {

	/**
	 * Mixes multi-byte UTF-8 text with ASCII. changed looks for these exact bytes, so it only
	 * works on output that carries the message unencrypted.
	 */
	private static final byte[] MSG = "전자서명 원문 message".getBytes(StandardCharsets.UTF_8);
	/**
	 * Set once in issue and read by every test. The sign and KM certificates, the encrypted keys
	 * and the plain PKCS#8 keys are used as raw byte arrays.
	 */
	private static StandInCA.User alice, bob;

	@BeforeClass
	public static void issue() throws Exception {
		StandInCA ca = new StandInCA("KISA", StandInCA.freePort());
		// Only alice gets an ID number, and her password unlocks her stored key in storeAlice's
		// tests. envelopedVidOpensToIdnAndRandom passes this same number back.
		alice = ca.issueUser("cn=alice,ou=people,o=KISA,c=kr", "앨리스", "8001011234567", "alice-pw1");
		bob = ca.issueUser("cn=bob,ou=people,o=KISA,c=kr", "밥", null, "bob-pw12");
	}

	private static X509Certificate cert(byte[] der) throws Exception {
		return new X509Certificate(der);
	}

	/**
	 * The algorithm and length are fixed, so this only fits the RSA 2048 PKCS#8 keys the CA
	 * issues.
	 */
	private static PrivateKey key(byte[] pkcs8) throws Exception {
		return new PrivateKey("RSA", "2048", pkcs8);
	}

	/**
	 * fail throws an AssertionError, which is an Error and not an Exception, so a call that
	 * wrongly succeeds escapes the catch and fails the test. The message is trimmed before the
	 * prefix check, so leading spaces do not matter.
	 */
	private static void fails(String code, Call call) {
		try {
			call.run();
			fail("expected failure " + code);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().trim().startsWith(code));
		}
	}

	/** A copy of data with a byte of the message in it changed. */
	private static byte[] changed(byte[] data) {
		// ISO-8859-1 maps each byte to exactly one char, so a string index is also a byte index.
		// If MSG starts at byte 40 of the encoding, indexOf gives 40 and copy[40] gets its low bit
		// flipped. Data without the plain message gives -1 and an index exception.
		String s = new String(data, StandardCharsets.ISO_8859_1);
		byte[] copy = data.clone();
		copy[s.indexOf(new String(MSG, StandardCharsets.ISO_8859_1))] ^= 1;
		return copy;
	}

	/**
	 * Lets the lambdas throw checked exceptions, which Runnable does not allow.
	 */
	interface Call {
		void run() throws Exception;
	}

	@Test
	public void signedDataGenerateVerifyDetachedAndTampered() throws Exception {
		// Taken before signing, so each signing time must fall within 60000 ms (one minute) of it.
		long now = System.currentTimeMillis();
		int[] options = { SignedData.OPT_USE_PKCS7 | SignedData.OPT_USE_CONTNET_INFO, SignedData.OPT_USE_PKCS7,
				SignedData.OPT_USE_PKCS7 | SignedData.OPT_USE_RSAV20 };
		// After the loop this holds the last option's output, which is attached and serves as the
		// tamper input below.
		byte[] signed = null;
		for (int option : options) {
			SignedData sd = new SignedData(option);
			sd.setMessage(MSG);
			signed = sd.generate(cert(alice.signCert), key(alice.signPkcs8), "SHA256");
			// A fresh object verifies, so the message, the signer count, the certificate and the
			// time all come from parsing the signed bytes.
			SignedData v = new SignedData();
			v.verify(signed);
			assertArrayEquals(MSG, v.getMessage());
			assertEquals(1, v.getSignerCnt());
			assertArrayEquals(alice.signCert, v.getSignerCert(0).getCert());
			assertTrue(Math.abs(v.getSigningTime(0).getTime() - now) < 60000);
		}
		// This signature is verified twice: with no message it fails with 3003, and after
		// setMessage supplies the content it verifies.
		SignedData detached = new SignedData(SignedData.OPT_USE_PKCS7 | SignedData.OPT_NO_CONTENT);
		detached.setMessage(MSG);
		final byte[] sig = detached.generate(cert(alice.signCert), key(alice.signPkcs8));
		fails("3003", () -> new SignedData().verify(sig));
		SignedData v = new SignedData();
		v.setMessage(MSG);
		v.verify(sig);
		assertEquals(1, v.getSignerCnt());
		// One flipped message bit gives the same 3003 code as the missing detached content.
		final byte[] tampered = changed(signed);
		fails("3003", () -> new SignedData().verify(tampered));
		// Option 0 sets none of the flags used above. Its output is refused with 3005, not 3003.
		SignedData noCert = new SignedData(0);
		noCert.setMessage(MSG);
		final byte[] bare = noCert.generate(cert(alice.signCert), key(alice.signPkcs8));
		fails("3005", () -> new SignedData().verify(bare));
	}

	@Test
	public void envelopedDataRoundTripsAndWrongRecipient() throws Exception {
		// Both sides report the same content key and IV, so process recovers the exact key the
		// sender drew.
		EnvelopedData env = new EnvelopedData(EnvelopedData.OPT_USE_CONTNET_INFO, "SEED");
		env.addRecipient(cert(bob.kmCert));
		byte[] data = env.generate(MSG);
		EnvelopedData open = new EnvelopedData();
		assertArrayEquals(MSG, open.process(data, cert(bob.kmCert), key(bob.kmPkcs8)));
		assertArrayEquals(env.getSecretKey().getKey(), open.getSecretKey().getKey());
		assertArrayEquals(env.getSecretKey().getIv(), open.getSecretKey().getIv());
		// alice's KM pair is not a recipient, so opening fails with 3008.
		fails("3008", () -> new EnvelopedData().process(data, cert(alice.kmCert), key(alice.kmPkcs8)));
		// The default constructor opens this RSAV20, AES256 and SHA256 envelope without being
		// given any options.
		EnvelopedData oaep = new EnvelopedData(EnvelopedData.OPT_USE_RSAV20, "AES256", "SHA256");
		oaep.addRecipient(cert(bob.kmCert));
		byte[] data2 = oaep.generate(MSG);
		assertArrayEquals(MSG, new EnvelopedData().process(data2, cert(bob.kmCert), key(bob.kmPkcs8)));
	}

	@Test
	public void signedEnvelopesWapAndSignedContent() throws Exception {
		// The sender sets its own signing pair and a SHA1 hash, and generate takes the recipient's
		// KM certificate. The receiver sets its own KM pair. getSignerCert here returns raw bytes,
		// unlike SignedData's certificate object.
		SignedAndEnvelopedData sae = new SignedAndEnvelopedData(0, "ARIA256");
		sae.setMyCert(cert(alice.signCert), key(alice.signPkcs8), "SHA1");
		byte[] data = sae.generate(cert(bob.kmCert), MSG);
		SignedAndEnvelopedData open = new SignedAndEnvelopedData();
		open.setMyCert(cert(bob.kmCert), key(bob.kmPkcs8));
		assertArrayEquals(MSG, open.process(data));
		assertArrayEquals(alice.signCert, open.getSignerCert());
		assertEquals("ARIA256", open.getSecretKey().getKeyAlg());

		// WAP generate takes the message before the certificate, the reverse of
		// SignedAndEnvelopedData. The 3DES key comes back as 24 bytes.
		WapEnvelopedData wap = new WapEnvelopedData("3DES");
		byte[] wdata = wap.generate(MSG, cert(bob.kmCert));
		WapEnvelopedData wopen = new WapEnvelopedData();
		wopen.setMyCert(cert(bob.kmCert), key(bob.kmPkcs8));
		assertArrayEquals(MSG, wopen.process(wdata));
		assertEquals(24, wopen.getSecretKey().getKey().length);

		// One call signs, and a separate object's verify yields both the message and the signer
		// certificate.
		byte[] sc = new SignedContent().generate(MSG, cert(alice.signCert), key(alice.signPkcs8));
		SignedContent check = new SignedContent();
		check.verify(sc);
		assertArrayEquals(MSG, check.getMessage());
		assertArrayEquals(alice.signCert, check.getSignerCert().getCert());
	}

	/** A MagicXSign with alice's signing certificate and key stored in the database (KISA user slot 1, 3). */
	private static MagicXSign storeAlice() throws Exception {
		// Log level 0 makes errors throw. The key written is alice's encrypted signKey, so
		// CMS_SignData below must be given alice-pw1 to unlock it.
		MagicXSign s = new MagicXSign();
		s.Init(RuntimeEnvironment.getApplication(), 0);
		s.MEDIA_Load(1, 3, 0, 1, null);
		assertTrue(s.MEDIA_WriteCertAndPriKey(alice.signCert, alice.signKey, 1));
		return s;
	}

	@Test
	public void cmsSignDataFromStoreAndTwoStep() throws Exception {
		MagicXSign s = storeAlice();
		// Index 0 is the only stored entry, alice's, and CMS_VerifyData hands back the embedded
		// message.
		byte[] signed = s.CMS_SignData(SignedData.OPT_USE_PKCS7, 0, "alice-pw1", MSG);
		assertArrayEquals(MSG, s.CMS_VerifyData(0, signed));

		// The two-step order is Init, then GetTBSData, then an outside signature over those bytes,
		// then Compose. The default hash reported here is SHA256.
		s.CMS_Sign_Init(alice.signCert, SignedData.OPT_USE_PKCS7 | SignedData.OPT_USE_CONTNET_INFO, MSG);
		String hash = s.CMS_Sign_GetHashAlgo();
		assertEquals("SHA256", hash);
		byte[] tbs = s.CMS_Sign_GetTBSData(hash);
		byte[] composed = s.CMS_Sign_Compose(s.CRYPTO_SignData(alice.signCert, alice.signKey, "alice-pw1", tbs));
		assertArrayEquals(MSG, s.CMS_VerifyData(0, composed));

		s.CMS_Sign_Init(alice.signCert, SignedData.OPT_USE_PKCS7, MSG);
		// The to-be-signed bytes are thrown away, and the plain message is signed instead. Compose
		// still returns data, and only verification catches it with 3003.
		s.CMS_Sign_GetTBSData(null);
		byte[] wrong = s.CMS_Sign_Compose(s.CRYPTO_SignData(alice.signCert, alice.signKey, "alice-pw1", MSG));
		fails("3003", () -> s.CMS_VerifyData(0, wrong));
	}

	@Test
	public void cmsEncryptDecryptAndWrongKey() throws Exception {
		MagicXSign s = new MagicXSign();
		s.Init(RuntimeEnvironment.getApplication(), 0);
		// MagicXSign takes raw DER and the encrypted key with its password. A KM pair that is not
		// the recipient fails with 3008, as it does through EnvelopedData.
		byte[] env = s.CMS_EncryptData(EnvelopedData.OPT_USE_CONTNET_INFO, "SEED", bob.kmCert, MSG);
		assertArrayEquals(MSG, s.CMS_DecryptData(bob.kmCert, bob.kmKey, "bob-pw12", env));
		fails("3008", () -> s.CMS_DecryptData(alice.kmCert, alice.kmKey, "alice-pw1", env));
	}

	@Test
	public void envelopedVidOpensToIdnAndRandom() throws Exception {
		MagicXSign s = storeAlice();
		// As the test reads the output, the first 256 bytes (one 2048-bit RSA block, 2048/8) open
		// with bob's KM key to a 16-byte SEED key. The rest is ciphertext under that key and the
		// IV passed below.
		byte[] out = s.CMS_SF_makeEnvelopedVID(bob.kmCert, "8001011234567", "alice-pw1", 0);
		byte[] sk = s.CRYPTO_AsymDecrypt(bob.kmKey, true, "bob-pw12", Arrays.copyOf(out, 256));
		assertEquals(16, sk.length);
		s.CRYPTO_SetKeyAndIV("SEED", sk, new byte[16]);
		byte[] plain = s.CRYPTO_Decrypt(Arrays.copyOfRange(out, 256, out.length));
		// The plaintext must be a DER sequence of the ID as a PrintableString and alice's random
		// value as a bit string.
		byte[] expected = new DERSequence(new ASN1Encodable[] { new DERPrintableString("8001011234567"),
				new DERBitString(alice.random) }).getEncoded();
		assertArrayEquals(expected, plain);
		// An ID that differs from the one alice was issued with in its last digit is refused with
		// 3502.
		fails("3502", () -> s.CMS_SF_makeEnvelopedVID(bob.kmCert, "8001011234568", "alice-pw1", 0));
	}
}

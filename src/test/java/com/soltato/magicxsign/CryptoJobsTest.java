/*
 * Checks the toolkit's symmetric ciphers, hashes, HMAC, key pairs, RSA ciphers and signatures,
 * plus MagicXSign's CRYPTO calls over them, against fixed vectors and round trips. Each MagicXSign
 * comes from init at log level 0, where errors throw. expectCode accepts either kind of error: a
 * DSToolkitException whose message starts with the code, or a MagicXSign_Exception carrying it.
 * MagicXSign keeps the algorithm, key, IV and padding between calls, so every encrypt and decrypt
 * depends on the last GenKeyAndIV, SetKeyAndIV and SetPaddingType.
 */
package com.soltato.magicxsign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.dstoolkit.crypto.Cipher;
import com.soltato.dstoolkit.crypto.KeyPair;
import com.soltato.dstoolkit.crypto.KeyPairGenerator;
import com.soltato.dstoolkit.crypto.Mac;
import com.soltato.dstoolkit.crypto.MessageDigest;
import com.soltato.dstoolkit.crypto.SecretKey;
import com.soltato.dstoolkit.crypto.Signature;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.standin.ca.StandInCA;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 9-14: symmetric keys and ciphers, hashes, HMAC, key pairs, RSA encryption, raw signatures. */
@RunWith(RobolectricTestRunner.class)
public class CryptoJobsTest {

	/**
	 * The multi-byte UTF-8 text makes the length no multiple of a block, so the padded modes have
	 * work to do.
	 */
	private static final byte[] MSG = "한글 message to keep".getBytes(StandardCharsets.UTF_8);

	private static MagicXSign init() throws Exception {
		MagicXSign sign = new MagicXSign();
		sign.Init(RuntimeEnvironment.getApplication(), 0);
		return sign;
	}

	/** Throws unless the call fails with the code (toolkit message prefix or MagicXSign error code). */
	private static void expectCode(int code, Call call) throws Exception {
		try {
			call.run();
			fail("no error " + code);
		} catch (DSToolkitException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(code + " "));
		} catch (MagicXSign_Exception e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	private interface Call {
		void run() throws Exception;
	}

	@Test
	public void symmetricRoundTripsVectorAndPaddingErrors() throws Exception {
		MagicXSign sign = init();
		// Encrypting and decrypting must leave the generated key untouched. The loop ends on
		// ARIA192, whose key is 192/8 = 24 bytes, which the next assertion reads.
		for (String alg : new String[] { "SEED", "AES256", "3DES", "ARIA192" }) {
			assertTrue(alg, sign.CRYPTO_GenKeyAndIV(alg));
			byte[] key = sign.CRYPTO_GetKey();
			byte[] enc = sign.CRYPTO_Encrypt(MSG);
			assertArrayEquals(alg, MSG, sign.CRYPTO_Decrypt(enc));
			assertArrayEquals(key, sign.CRYPTO_GetKey());
		}
		assertEquals(24, sign.CRYPTO_GetKey().length); // ARIA192
		// NIST SP 800-38A F.2.1, CBC-AES128, two blocks without padding
		byte[] pt = Hex.decode("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");
		byte[] ct = Hex.decode("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2");
		// With padding off, two 16-byte plaintext blocks give exactly two cipher blocks.
		assertTrue(sign.CRYPTO_SetKeyAndIV("AES128", Hex.decode("2b7e151628aed2a6abf7158809cf4f3c"),
				Hex.decode("000102030405060708090a0b0c0d0e0f")));
		sign.CRYPTO_SetPaddingType("NONE");
		assertArrayEquals(ct, sign.CRYPTO_Encrypt(pt));
		assertArrayEquals(pt, sign.CRYPTO_Decrypt(ct));
		// 15 bytes is not a whole 16-byte block, so encrypting without padding fails with 5005.
		expectCode(5005, () -> sign.CRYPTO_Encrypt(new byte[15]));
		sign.CRYPTO_SetPaddingType("PKCS5");
		expectCode(5006, () -> sign.CRYPTO_Decrypt(ct)); // the plaintext's last byte is no PKCS5 padding
		// SSL padding: 20 bytes under SEED end in twelve bytes of value 11, where PKCS5 gives 12
		assertTrue(sign.CRYPTO_SetKeyAndIV("SEED", new byte[16], new byte[16]));
		sign.CRYPTO_SetPaddingType(MagicXSign_Type.XSIGN_CRYPTO_PADDING_SSL);
		// 20 bytes pad up to the next 16-byte boundary, 32, so 12 pad bytes are added.
		byte[] ssl = sign.CRYPTO_Encrypt(new byte[20]);
		assertArrayEquals(new byte[20], sign.CRYPTO_Decrypt(ssl));
		sign.CRYPTO_SetPaddingType("NONE");
		// With padding off, decryption returns all 32 bytes, and the pad becomes visible.
		byte[] padded = sign.CRYPTO_Decrypt(ssl);
		assertEquals(32, padded.length);
		for (int i = 20; i < 32; i++)
			assertEquals(11, padded[i]);
		// The toolkit cipher accepts a bad key or IV at init. The error comes at doFinal: 5002 for
		// an 8-byte key and 5003 for an 8-byte IV.
		Cipher seed = Cipher.getInstance("SEED/CBC/PKCS5");
		seed.init(Cipher.ENCRYPT_MODE, new SecretKey("SEED", new byte[8], new byte[16]));
		expectCode(5002, () -> seed.doFinal(MSG));
		seed.init(Cipher.ENCRYPT_MODE, new SecretKey("SEED", new byte[16], new byte[8]));
		expectCode(5003, () -> seed.doFinal(MSG));
	}

	@Test
	public void hashOneShotAndMultipart() throws Exception {
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		byte[] expected = Hex.decode("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
		// This one digest is the expected value for the one-shot call and for the split update
		// path alike.
		assertArrayEquals(expected, init().CRYPTO_Hash("SHA256", abc));
		// Algorithm names are matched without regard to case, and digest before any update throws.
		MessageDigest md = MessageDigest.getInstance("sha256");
		try {
			md.digest();
			fail("digest() without update");
		} catch (DSToolkitException e) {
			// no context yet
		}
		for (int round = 0; round < 2; round++) { // a completed digest starts a new context
			md.update("a".getBytes(StandardCharsets.US_ASCII));
			md.update("bc".getBytes(StandardCharsets.US_ASCII));
			assertArrayEquals(expected, md.digest());
		}
		// The toolkit's SHA1 must match the JDK's SHA-1, even though the two name it differently.
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(abc),
				MessageDigest.getInstance("SHA1").digest(abc));
	}

	@Test
	public void hmacOverDataAndFile() throws Exception {
		// RFC 4231 test case 2
		byte[] data = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
		byte[] expected = Hex.decode("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843");
		// verify returns nothing on a match and throws 5013 on a mismatch. The file calls hash
		// whatever the file holds when they run.
		Mac mac = Mac.getInstance("sha256hmac");
		mac.init("Jefe".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(expected, mac.generate(data));
		mac.verify(data, expected);
		expectCode(5013, () -> mac.verify("what do ya want for something?".getBytes(StandardCharsets.US_ASCII), expected));
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mac.txt");
		Files.write(file.toPath(), data);
		assertArrayEquals(expected, mac.generate_File(file.getPath()));
		mac.verify_File(file.getPath(), expected);
		Files.write(file.toPath(), MSG);
		expectCode(5013, () -> mac.verify_File(file.getPath(), expected));
		// A missing file gives 2500, the same code Disk.read uses.
		expectCode(2500, () -> mac.generate_File(file.getPath() + ".missing"));
	}

	@Test
	public void keyPairsCheckAndKcdsaRefused() throws Exception {
		// RSA without a size reports a 1024-bit key, the same size as RSA/1024. check pairs a
		// private key only with its own public key.
		KeyPair a = KeyPairGenerator.getInstance("RSA").generateKey();
		KeyPair b = KeyPairGenerator.getInstance("RSA/1024").generateKey();
		assertEquals("1024 Bits", a.getPublic().getKeyLen());
		assertTrue(KeyPair.check(a.getPrivate(), a.getPublic()));
		assertFalse(KeyPair.check(a.getPrivate(), b.getPublic()));

		KeyPair ec = KeyPairGenerator.getInstance("ECC").generateKey();
		// The ECC key reports its length as a curve name, not a bit count. A signature checked
		// with an unrelated RSA key fails with 5009.
		assertEquals("WTLS 5", ec.getPublic().getKeyLen());
		Signature s = new Signature();
		s.initSign(ec.getPrivate(), "SHA256");
		byte[] sig = s.sign(MSG);
		s.initVerify(ec.getPublic(), "SHA256");
		s.verify(MSG, sig);
		s.initVerify(a.getPublic(), "SHA256");
		expectCode(5009, () -> s.verify(MSG, sig));

		// KCDSA key generation is refused with 1013.
		expectCode(1013, () -> KeyPairGenerator.getInstance("KCDSA").generateKey());
	}

	@Test
	public void rsaOaepAndPssThroughToolkit() throws Exception {
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKey();
		// In each pair, two names decrypt each other's output, so RSAV20 alone interoperates with
		// OAEP over SHA1, and RSA with PKCS#1 v1.5.
		for (String[] names : new String[][] { { "RSA/ECB/OAEPWithSHA256AndMGF1Padding", "RSAV20/SHA256" },
				{ "RSAV20", "RSA/ECB/OAEPWithSHA1AndMGF1Padding" }, { "RSA", "RSA/ECB/PKCSV1_5PADDING" } }) {
			Cipher enc = Cipher.getInstance(names[0]);
			enc.init(Cipher.ENCRYPT_MODE, kp.getPublic());
			Cipher dec = Cipher.getInstance(names[1]);
			dec.init(Cipher.DECRYPT_MODE, kp.getPrivate());
			assertArrayEquals(names[0], MSG, dec.doFinal(enc.doFinal(MSG)));
		}
		// OAEP with a different hash on each side fails with 5006, the same code as bad symmetric
		// padding.
		Cipher wrongHash = Cipher.getInstance("RSAV20/SHA1");
		wrongHash.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		Cipher oaep256 = Cipher.getInstance("RSAV20/SHA256");
		oaep256.init(Cipher.ENCRYPT_MODE, kp.getPublic());
		expectCode(5006, () -> wrongHash.doFinal(oaep256.doFinal(MSG)));

		// A PSS signature does not pass a v1.5 verifier, which reports 5009.
		Signature pss = Signature.getInstance("sha256WithRSAandMGF1");
		pss.initSign(kp.getPrivate());
		byte[] sig = pss.sign(MSG);
		pss.initVerify(kp.getPublic());
		pss.verify(MSG, sig);
		Signature v15 = Signature.getInstance("SHA256withRSA");
		v15.initVerify(kp.getPublic());
		expectCode(5009, () -> v15.verify(MSG, sig));
	}

	@Test
	public void asymmetricAndSignaturesWithIssuedCertificate() throws Exception {
		MagicXSign sign = init();
		// A fresh CA for this test. Its user's encrypted keys open with pass1234!.
		StandInCA.User user = new StandInCA("KISA", StandInCA.freePort())
				.issueUser("cn=홍길동,ou=test,o=KISA,c=kr", "홍길동", null, "pass1234!");
		// The boolean says whether the first argument is an encrypted key opened with the password
		// (true) or a certificate (false), for which the test passes null or an empty string.
		byte[] enc = sign.CRYPTO_AsymEncrypt(user.kmCert, false, (String) null, MSG);
		assertArrayEquals(MSG, sign.CRYPTO_AsymDecrypt(user.kmKey, true, "pass1234!", enc));
		// It runs in reverse too: encrypt with the private key and decrypt with the certificate.
		byte[] byKey = sign.CRYPTO_AsymEncrypt(user.kmKey, true, "pass1234!", MSG);
		assertArrayEquals(MSG, sign.CRYPTO_AsymDecrypt(user.kmCert, false, "", byKey));
		// A wrong key password fails with 2004, the same code Pkcs5 gives.
		expectCode(2004, () -> sign.CRYPTO_AsymDecrypt(user.kmKey, true, "wrong", enc));

		// Verification also takes the key and password, next to the certificate that holds the
		// public key.
		byte[] sig = sign.CRYPTO_SignData(user.signCert, user.signKey, "pass1234!", MSG);
		assertTrue(sign.CRYPTO_VerifyData(user.signCert, user.signKey, "pass1234!", MSG, sig));
		// MagicXSign reports every failure by throwing its code, so a changed message is 5009, not false
		expectCode(5009, () -> sign.CRYPTO_VerifyData(user.signCert, user.signKey, "pass1234!", "changed".getBytes(), sig));
	}
}

// Stand-in for the native library's crypto.Cipher natives: symmetric CBC with the toolkit's
// padding types (Symmetric), and RSA with PKCS#1 v1.5 or OAEP (MGF1 with the same hash).
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.Cipher;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Cipher.class)
public class ShadowCipher {

	@RealObject
	private Cipher real;

	/** Sets errBuff from a "code text" exception and returns its code, as a failing int native does. */
	@Implementation
	protected int _encrypt(int algo, byte[] key, byte[] iv, byte[] input, boolean isSymmetric, int padType) {
		return symmetric(true, algo, key, iv, input, padType);
	}

	@Implementation
	protected int _decrypt(int algo, byte[] key, byte[] iv, byte[] input, boolean isSymmetric, int padType) {
		return symmetric(false, algo, key, iv, input, padType);
	}

	@Implementation
	protected int _encrypt(byte[] key, byte[] input, boolean bPrivate, boolean isV20, int algo) {
		return rsa(true, key, input, bPrivate, isV20, algo);
	}

	@Implementation
	protected int _decrypt(byte[] key, byte[] input, boolean bPrivate, boolean isV20, int algo) {
		return rsa(false, key, input, bPrivate, isV20, algo);
	}

	private int symmetric(boolean encrypt, int algo, byte[] key, byte[] iv, byte[] input, int padType) {
		try {
			ReflectionHelpers.setField(real, "outBuff", Symmetric.of(algo).cbc(encrypt, key, iv, input, padType));
			ReflectionHelpers.setField(real, "keyBuff", key);
			ReflectionHelpers.setField(real, "ivBuff", iv);
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	// With the private key, encrypt is PKCS#1 block type 1, which the public key's decrypt reverses.
	private int rsa(boolean encrypt, byte[] key, byte[] input, boolean bPrivate, boolean isV20, int algo) {
		try {
			java.security.Key k = bPrivate ? Natives.privateKey(key) : Natives.publicKey(key);
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(isV20
					? "RSA/NONE/OAEPWith" + Natives.hashName(algo) + "AndMGF1Padding" : "RSA/NONE/PKCS1Padding", Natives.BC);
			c.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, k);
			ReflectionHelpers.setField(real, "outBuff", c.doFinal(input));
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		} catch (Exception e) {
			return Natives.fail(real, encrypt ? 5005 : 5006, Natives.text(e));
		}
	}
}

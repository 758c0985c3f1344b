// Stand-in for the native library's pkcs.Pkcs5 natives (encrypted private keys): PKCS#8
// EncryptedPrivateKeyInfo with PBES2 (EncryptedKeys); a wrong password is 2004.
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.pkcs.Pkcs5;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;


@Implements(Pkcs5.class)
public class ShadowPkcs5 {

	@RealObject
	private Pkcs5 real;

	@Implementation
	protected int _encrypt(byte[] key, byte[] passwd, int encAlg) {
		try {
			ReflectionHelpers.setField(real, "outBuff", EncryptedKeys.encrypt(key, passwd, encAlg));
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	/** Sets strBuff to "RSA" or "ECC", strBuff2 to the key size in bits and outBuff to the PKCS#8 key. */
	@Implementation
	protected int _decrypt(byte[] pri, byte[] passwd) {
		try {
			byte[] pkcs8 = EncryptedKeys.decrypt(pri, passwd);
			String[] info = Natives.keyInfo(Natives.privateKey(pkcs8));
			ReflectionHelpers.setField(real, "strBuff", info[0]);
			ReflectionHelpers.setField(real, "strBuff2", info[1]);
			ReflectionHelpers.setField(real, "outBuff", pkcs8);
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}
}

// Stand-in for the native library's crypto.KeyGenerator natives: a random key and IV of the
// symmetric algorithm's sizes (Symmetric).
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.KeyGenerator;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(KeyGenerator.class)
public class ShadowKeyGenerator {

	@RealObject
	private KeyGenerator real;

	@Implementation
	protected int _generateKey(int algo) {
		try {
			Symmetric sym = Symmetric.of(algo);
			byte[] key = new byte[sym.keyLen];
			byte[] iv = new byte[sym.ivLen];
			ShadowRandom.RANDOM.nextBytes(key);
			ShadowRandom.RANDOM.nextBytes(iv);
			ReflectionHelpers.setField(real, "keyBuff", key);
			ReflectionHelpers.setField(real, "ivBuff", iv);
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}
}

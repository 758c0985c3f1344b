// Stand-in for the native library's crypto.KeyPairGenerator natives: RSA-1024, and ECC on the
// X9.62 curve c2pnb163v1 (the curve WTLS 5 names). KCDSA is refused with 1013: no served package
// does it.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.KeyPairGenerator;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.spec.ECGenParameterSpec;

@Implements(KeyPairGenerator.class)
public class ShadowKeyPairGenerator {

	@RealObject
	private KeyPairGenerator real;

	@Implementation
	protected void _generateKeyPair(int algID) throws DSToolkitException {
		if (algID == 32)
			throw Natives.error(1013, "KCDSA is not supported by the stand-in.");
		if (algID != 16 && algID != 48)
			throw Natives.error(5016, "The key pair algorithm id " + algID + " is not supported.");
		KeyPair pair;
		try {
			java.security.KeyPairGenerator gen = java.security.KeyPairGenerator.getInstance(algID == 16 ? "RSA" : "EC",
					Natives.BC);
			if (algID == 16)
				gen.initialize(1024, ShadowRandom.RANDOM);
			else
				gen.initialize(new ECGenParameterSpec("c2pnb163v1"), ShadowRandom.RANDOM);
			pair = gen.generateKeyPair();
		} catch (java.security.GeneralSecurityException e) {
			throw Natives.error(5018, Natives.text(e));
		}
		ReflectionHelpers.setField(real, "priKeyBuff", pair.getPrivate().getEncoded());
		ReflectionHelpers.setField(real, "pubKeyBuff", pair.getPublic().getEncoded());
	}
}

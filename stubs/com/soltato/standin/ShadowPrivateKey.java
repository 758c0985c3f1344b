// Stand-in for the native library's crypto.PrivateKey natives (VID random): the random rides in
// the PKCS#8 key as the attribute 1.2.410.200004.10.1.1.3; a key without it is 3500.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PrivateKey.class)
public class ShadowPrivateKey {

	@RealObject
	private PrivateKey real;

	@Implementation
	protected int _getRandomForVID(byte[] keyBuff) {
		try {
			ReflectionHelpers.setField(real, "random", Vid.random(keyBuff));
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}
}

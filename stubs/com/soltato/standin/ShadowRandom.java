// Stand-in for the native library's crypto.Random._random: SecureRandom bytes.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.security.SecureRandom;

@Implements(Random.class)
public class ShadowRandom {

	public static final SecureRandom RANDOM = new SecureRandom();

	@RealObject
	private Random real;

	@Implementation
	protected int _random(int length) {
		byte[] out = new byte[length];
		RANDOM.nextBytes(out);
		ReflectionHelpers.setField(real, "outBuff", out);
		return 0;
	}
}

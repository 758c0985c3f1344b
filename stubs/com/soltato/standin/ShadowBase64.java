// Stand-in for the native library's util.Base64._encode/_decode.
package com.soltato.standin;

import com.soltato.dstoolkit.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Base64.class)
public class ShadowBase64 {

	@RealObject
	private Base64 real;

	@Implementation
	protected int _encode(byte[] data) {
		ReflectionHelpers.setField(real, "strBuff", java.util.Base64.getEncoder().encodeToString(data));
		return 0;
	}

	@Implementation
	protected int _decode(String data) {
		try {
			ReflectionHelpers.setField(real, "byteBuff", java.util.Base64.getMimeDecoder().decode(data));
			return 0;
		} catch (IllegalArgumentException e) {
			return Natives.fail(real, 5501, "The data is not Base64. " + e.getMessage());
		}
	}
}

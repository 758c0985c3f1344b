// Stand-in for the native library's crypto.Mac natives: HMAC with the hash id over data or a
// file's bytes.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.Mac;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.spec.SecretKeySpec;

@Implements(Mac.class)
public class ShadowMac {

	@RealObject
	private Mac real;

	private static byte[] hmac(int algo, byte[] key, byte[] data) throws DSToolkitException {
		if (key == null)
			throw Natives.error(5012, "The MAC key is not set.");
		try {
			String name = "Hmac" + Natives.hashName(algo);
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance(name, Natives.BC);
			mac.init(new SecretKeySpec(key, name));
			return mac.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw Natives.error(5012, Natives.text(e));
		}
	}

	private static byte[] read(String path) throws DSToolkitException {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			throw Natives.error(2500, "The file can't be read. " + Natives.text(e));
		}
	}

	private int generated(int algo, byte[] key, byte[] data, byte[] expected) {
		try {
			byte[] mac = hmac(algo, key, data);
			if (expected == null)
				ReflectionHelpers.setField(real, "outBuff", mac);
			else if (!java.security.MessageDigest.isEqual(mac, expected))
				return Natives.fail(real, 5013, "The MAC does not match.");
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	@Implementation
	protected int _generate(int algo, byte[] key, byte[] data) {
		return generated(algo, key, data, null);
	}

	@Implementation
	protected int _generateFile(int algo, byte[] key, String filePath) {
		try {
			return generated(algo, key, read(filePath), null);
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	@Implementation
	protected int _verify(int algo, byte[] key, byte[] data, byte[] mac) {
		return generated(algo, key, data, mac);
	}

	@Implementation
	protected int _verifyFile(int algo, byte[] key, String filePath, byte[] mac) {
		try {
			return generated(algo, key, read(filePath), mac);
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}
}

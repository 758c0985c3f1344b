// Stand-in for the native library's crypto.MessageDigest natives: one-shot and multipart hashes;
// a multipart context is a key (in _ctx) into this class's table.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.MessageDigest;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MessageDigest.class)
public class ShadowMessageDigest {

	private static final Map<String, java.security.MessageDigest> CONTEXTS = new ConcurrentHashMap<>();

	@RealObject
	private MessageDigest real;

	private static java.security.MessageDigest digest(int algo) throws DSToolkitException {
		try {
			return java.security.MessageDigest.getInstance(Natives.hashName(algo), Natives.BC);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw Natives.error(5007, Natives.text(e));
		}
	}

	@Implementation
	protected int _digest(int algo, byte[] data) {
		try {
			ReflectionHelpers.setField(real, "outBuff", digest(algo).digest(data));
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	@Implementation
	protected int _digest_init(int algo) {
		try {
			String ctx = UUID.randomUUID().toString();
			CONTEXTS.put(ctx, digest(algo));
			ReflectionHelpers.setField(real, "_ctx", ctx);
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	@Implementation
	protected int _digest_update(String ctx, byte[] data) {
		java.security.MessageDigest md = ctx == null ? null : CONTEXTS.get(ctx);
		if (md == null)
			return Natives.fail(real, 5010, "The digest context is unknown.");
		md.update(data);
		return 0;
	}

	@Implementation
	protected int _digest_final(String ctx) {
		java.security.MessageDigest md = ctx == null ? null : CONTEXTS.remove(ctx);
		if (md == null)
			return Natives.fail(real, 5010, "The digest context is unknown.");
		ReflectionHelpers.setField(real, "outBuff", md.digest());
		return 0;
	}
}

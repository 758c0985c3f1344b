// Stand-in for the native library's cms.SignedData natives: CMS SignedData with one signer (see Cms),
// one-step and two-step (the signed attributes kept under _ctx, the signature made outside).
package com.soltato.standin;

import com.soltato.dstoolkit.cms.SignedData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(SignedData.class)
public class ShadowSignedData {

	/** The two-step contexts, by the _ctx string makeTBSData hands out. */
	private static final Map<String, Cms.Tbs> CONTEXTS = new ConcurrentHashMap<String, Cms.Tbs>();
	private static final AtomicLong NEXT = new AtomicLong();

	@RealObject
	private SignedData real;

	private static Cms.Tbs tbs(byte[] msg, byte[] cert, int hashId, int option) throws Exception {
		return Cms.tbs(msg, cert, hashId, (option & SignedData.OPT_USE_RSAV20) != 0,
				(option & SignedData.OPT_USE_PKCS7) != 0, (option & SignedData.OPT_NO_CONTENT) != 0,
				(option & SignedData.OPT_USE_CONTNET_INFO) != 0);
	}

	@Implementation
	protected int _generate(byte[] msg, byte[] outBuffer, byte[] signCert, byte[] prikey, int hashAlgCode, int option,
			boolean blCompress) {
		try {
			ReflectionHelpers.setField(real, "outBuff", Cms.sign(tbs(msg, signCert, hashAlgCode, option), prikey));
			return 0;
		} catch (Exception e) {
			return Cms.fail(real, e, 3002);
		}
	}

	@Implementation
	protected int _makeTBSData(byte[] msg, byte[] signCert, int hashAlgCode, int option) {
		try {
			Cms.Tbs t = tbs(msg, signCert, hashAlgCode, option);
			String ctx = "cms-" + NEXT.incrementAndGet();
			CONTEXTS.put(ctx, t);
			ReflectionHelpers.setField(real, "_ctx", ctx);
			ReflectionHelpers.setField(real, "outBuff", t.encoded());
			return 0;
		} catch (Exception e) {
			return Cms.fail(real, e, 3002);
		}
	}

	@Implementation
	protected int _compose(String context, byte[] signature) {
		Cms.Tbs t = context == null ? null : CONTEXTS.remove(context);
		if (t == null)
			return Natives.fail(real, 1004, "There is no signing context; call makeTBSData first.");
		try {
			ReflectionHelpers.setField(real, "outBuff", Cms.compose(t, signature));
			return 0;
		} catch (Exception e) {
			return Cms.fail(real, e, 3002);
		}
	}

	@Implementation
	protected int _verify(byte[] signedData, byte[] msg, int option) {
		try {
			Cms.Verified v = Cms.verify(signedData, msg);
			if (v.content != null)
				ReflectionHelpers.setField(real, "msgBuff", v.content);
			int n = v.certs.size();
			ReflectionHelpers.setField(real, "cntBuff", n);
			for (int i = 0; i < n; i++) {
				ReflectionHelpers.callInstanceMethod(real, "setSignerCert", ClassParameter.from(int.class, i),
						ClassParameter.from(int.class, n),
						ClassParameter.from(String.class, java.util.Base64.getEncoder().encodeToString(v.certs.get(i).getEncoded())),
						ClassParameter.from(long.class, v.times.get(i)));
			}
			return 0;
		} catch (Exception e) {
			return Cms.fail(real, e, 3003);
		}
	}
}

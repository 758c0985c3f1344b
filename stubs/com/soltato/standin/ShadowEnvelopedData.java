// Stand-in for the native library's cms.EnvelopedData natives: CMS EnvelopedData with one
// key-transport recipient (see Cms); the content key and IV go to keyBuff and ivBuff.
package com.soltato.standin;

import com.soltato.dstoolkit.cms.EnvelopedData;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(EnvelopedData.class)
public class ShadowEnvelopedData {

	@RealObject
	private EnvelopedData real;

	private void keep(Cms.Sealed s) {
		ReflectionHelpers.setField(real, "outBuff", s.data);
		ReflectionHelpers.setField(real, "keyBuff", s.key);
		ReflectionHelpers.setField(real, "ivBuff", s.iv);
	}

	@Implementation
	protected int _generate(int option, byte[] msg, byte[] cert, int algCode, int hashCode) {
		try {
			keep(Cms.envelope(CMSObjectIdentifiers.data, msg, cert, algCode, hashCode,
					(option & EnvelopedData.OPT_USE_RSAV20) != 0, (option & EnvelopedData.OPT_USE_CONTNET_INFO) != 0));
			return 0;
		} catch (Exception e) {
			return Cms.fail(real, e, 3006);
		}
	}

	@Implementation
	protected int _process(int option, byte[] envData, byte[] cert, byte[] priKey) {
		try {
			Cms.Sealed s = Cms.open(envData, cert, priKey);
			keep(s);
			ReflectionHelpers.setField(real, "algBuff", s.alg());
			return 0;
		} catch (Exception e) {
			return Cms.fail(real, e, 3007);
		}
	}
}

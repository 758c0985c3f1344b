// Stand-in for the native library's cms.WapEnvelopedData natives: a CMS EnvelopedData (ContentInfo)
// to the receiver's certificate, opened with myCert/myPriKey (see Cms).
package com.soltato.standin;

import com.soltato.dstoolkit.cms.WapEnvelopedData;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(WapEnvelopedData.class)
public class ShadowWapEnvelopedData {

	@RealObject
	private WapEnvelopedData real;

	private byte[] keep(Cms.Sealed s) {
		ReflectionHelpers.setField(real, "keyBuff", s.key);
		ReflectionHelpers.setField(real, "ivBuff", s.iv);
		ReflectionHelpers.setField(real, "algBuff", s.alg());
		return s.data;
	}

	@Implementation
	protected byte[] _generate(byte[] msg, int nKeyAlg, byte[] receiverCert, byte[] myCert, byte[] myPriKey)
			throws DSToolkitException {
		return keep(Cms.envelope(CMSObjectIdentifiers.data, msg, receiverCert, nKeyAlg, 0, false, true));
	}

	@Implementation
	protected byte[] _process(byte[] envData, byte[] myCert, byte[] myPriKey) throws DSToolkitException {
		if (myCert == null || myPriKey == null)
			throw Natives.error(1004, "setMyCert was not called.");
		return keep(Cms.open(envData, myCert, myPriKey));
	}
}

// Stand-in for the native library's cms.SignedAndEnvelopedData natives: a CMS SignedData (with the
// signer's certificate) inside an EnvelopedData to the recipient (see Cms).
package com.soltato.standin;

import com.soltato.dstoolkit.cms.SignedAndEnvelopedData;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(SignedAndEnvelopedData.class)
public class ShadowSignedAndEnvelopedData {

	@RealObject
	private SignedAndEnvelopedData real;

	private void keep(Cms.Sealed s) {
		ReflectionHelpers.setField(real, "keyBuff", s.key);
		ReflectionHelpers.setField(real, "ivBuff", s.iv);
		ReflectionHelpers.setField(real, "algBuff", s.alg());
	}

	@Implementation
	protected int _generate(int option, byte[] msg, byte[] myCert, byte[] myPrikey, int hashAlgCode, byte[] recCert,
			int symAlgCode) {
		try {
			byte[] signed = Cms.sign(Cms.tbs(msg, myCert, hashAlgCode, false, true, false, false), myPrikey);
			Cms.Sealed s = Cms.envelope(CMSObjectIdentifiers.signedData, signed, recCert, symAlgCode, hashAlgCode,
					(option & SignedAndEnvelopedData.OPT_USE_RSAV20) != 0,
					(option & SignedAndEnvelopedData.OPT_USE_CONTNET_INFO) != 0);
			keep(s);
			ReflectionHelpers.setField(real, "outBuff", s.data);
			return 0;
		} catch (Exception e) {
			return Cms.fail(real, e, 3010);
		}
	}

	@Implementation
	protected int _process(int option, byte[] signedAndEnvData, byte[] myCert, byte[] myPrikey) {
		try {
			Cms.Sealed s = Cms.open(signedAndEnvData, myCert, myPrikey);
			if (!CMSObjectIdentifiers.signedData.equals(s.type))
				return Natives.fail(real, 3011, "The envelope holds no signed data.");
			Cms.Verified v = Cms.verify(s.data, null);
			if (v.certs.isEmpty())
				return Natives.fail(real, 3005, "The signed data has no signer.");
			keep(s);
			ReflectionHelpers.setField(real, "outBuff", v.content);
			ReflectionHelpers.setField(real, "signerBuff", v.certs.get(0).getEncoded());
			return 0;
		} catch (Exception e) {
			return Cms.fail(real, e, 3011);
		}
	}
}

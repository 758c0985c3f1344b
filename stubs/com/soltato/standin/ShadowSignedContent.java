// Stand-in for the native library's cms.SignedContent natives: an attached CMS SignedData (ContentInfo)
// with the signer's certificate in it (see Cms).
package com.soltato.standin;

import com.soltato.dstoolkit.cms.SignedContent;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(SignedContent.class)
public class ShadowSignedContent {

	@RealObject
	private SignedContent real;

	@Implementation
	protected byte[] _generate(byte[] msg, byte[] signCert, byte[] key) throws DSToolkitException {
		return Cms.sign(Cms.tbs(msg, signCert, 0, false, true, false, true), key);
	}

	@Implementation
	protected void _verify(byte[] signedContent) throws DSToolkitException {
		Cms.Verified v = Cms.verify(signedContent, null);
		if (v.certs.isEmpty())
			throw Natives.error(3005, "The signed content has no signer.");
		try {
			ReflectionHelpers.setField(real, "certBuff", v.certs.get(0).getEncoded());
		} catch (java.security.cert.CertificateEncodingException e) {
			throw Natives.error(3003, Natives.text(e));
		}
		ReflectionHelpers.setField(real, "msgBuff", v.content);
	}
}

// Stand-in for the native library's crypto.Signature natives: RSA PKCS#1 v1.5 with the hash, or
// PSS (MGF1 with the same hash) when useRSAV20; ECDSA for an EC key.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.Signature;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Signature.class)
public class ShadowSignature {

	@RealObject
	private Signature real;

	private static java.security.Signature engine(int hashAlg, java.security.Key key, boolean useRSAV20)
			throws Exception {
		String alg = Natives.hashName(hashAlg) + "with"
				+ (key.getAlgorithm().startsWith("EC") ? "ECDSA" : useRSAV20 ? "RSAandMGF1" : "RSA");
		return java.security.Signature.getInstance(alg, Natives.BC);
	}

	@Implementation
	protected int _sign(int hashAlg, byte[] privKey, byte[] pubKey, byte[] data, boolean useRSAV20) {
		try {
			if (privKey == null)
				return Natives.fail(real, 5008, "The private key is not set.");
			java.security.PrivateKey key = Natives.privateKey(privKey);
			java.security.Signature s = engine(hashAlg, key, useRSAV20);
			s.initSign(key, ShadowRandom.RANDOM);
			s.update(data);
			ReflectionHelpers.setField(real, "outBuff", s.sign());
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		} catch (Exception e) {
			return Natives.fail(real, 5008, Natives.text(e));
		}
	}

	@Implementation
	protected int _verify(int hashAlg, byte[] pubKey, byte[] data, byte[] signature, boolean useRSAV20) {
		try {
			if (pubKey == null)
				return Natives.fail(real, 5009, "The public key is not set.");
			java.security.PublicKey key = Natives.publicKey(pubKey);
			java.security.Signature s = engine(hashAlg, key, useRSAV20);
			s.initVerify(key);
			s.update(data);
			if (s.verify(signature))
				return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		} catch (Exception e) {
			// a malformed signature fails the check like a wrong one
		}
		return Natives.fail(real, 5009, "The signature does not verify.");
	}
}

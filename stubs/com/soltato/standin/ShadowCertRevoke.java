// Stand-in for the native library's cmp.CertRevoke natives: RR signed with the certificate's key
// for it (and the second certificate when given) with the reason code, RP read; in one step over
// TCP or stepwise (see Cmp).
package com.soltato.standin;

import com.soltato.dstoolkit.cmp.CertRevoke;

import org.bouncycastle.asn1.cmp.PKIBody;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(CertRevoke.class)
public class ShadowCertRevoke {

	@RealObject
	private CertRevoke real;

	@Implementation
	protected int _revoke(String ip, int port, int ca, int reasonCode, int hashAlg, byte[] certificate, byte[] key,
			byte[] signCertificate, byte[] signKey) {
		return Cmp.call(real, () -> {
			Cmp.Session s = Cmp.session(real, hashAlg, PKIBody.TYPE_REVOCATION_REQ, certificate, key, signCertificate, signKey);
			Cmp.rp(s, FramedServer.exchange(ip, port, Cmp.rr(s, reasonCode)));
			return null;
		});
	}

	@Implementation
	protected int _generateRr(int ca, int reasonCode, int hashAlg, byte[] certificate, byte[] key,
			byte[] signCertificate, byte[] signKey) {
		return Cmp.call(real, () -> Cmp.rr(
				Cmp.session(real, hashAlg, PKIBody.TYPE_REVOCATION_REQ, certificate, key, signCertificate, signKey), reasonCode));
	}

	@Implementation
	protected int _processRp(String ctx, byte[] message) {
		return Cmp.call(real, () -> {
			Cmp.rp(Cmp.session(ctx), message);
			return null;
		});
	}
}

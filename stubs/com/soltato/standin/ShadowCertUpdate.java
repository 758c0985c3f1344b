// Stand-in for the native library's cmp.CertUpdate natives: the certificate (and the KM pair when
// given) renewed over CMP (GENM, KUR signed with the current key, certConf), with new key pairs when
// keyUpdate, in one step over TCP or stepwise (see Cmp).
package com.soltato.standin;

import com.soltato.dstoolkit.cmp.CertUpdate;

import org.bouncycastle.asn1.cmp.PKIBody;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(CertUpdate.class)
public class ShadowCertUpdate {

	@RealObject
	private CertUpdate real;

	@Implementation
	protected int _update(String ip, int port, int ca, int hashAlg, boolean keyUpdate, String idn, String caCertPath,
			byte[] certificate, byte[] key, byte[] signCertificate, byte[] signKey) {
		return Cmp.call(real, () -> {
			Cmp.run(real, Cmp.session(real, hashAlg, PKIBody.TYPE_KEY_UPDATE_REQ, certificate, key, signCertificate, signKey),
					ip, port, idn, caCertPath, keyUpdate);
			return null;
		});
	}

	@Implementation
	protected int _generateGenm(int ca, int hashAlg, byte[] certificate, byte[] key, byte[] signCertificate,
			byte[] signKey) {
		return Cmp.call(real, () -> Cmp.genm(
				Cmp.session(real, hashAlg, PKIBody.TYPE_KEY_UPDATE_REQ, certificate, key, signCertificate, signKey)));
	}

	@Implementation
	protected int _procGenpAndGenKur(String ctx, byte[] message, String idn, byte[] caCert, boolean keyUpdate) {
		return Cmp.call(real, () -> Cmp.request(real, Cmp.session(ctx), message, idn, caCert, keyUpdate));
	}

	@Implementation
	protected int _procKupAndGenConf(String ctx, byte[] message, byte[] random) {
		return Cmp.call(real, () -> Cmp.confirm(real, Cmp.session(ctx), message, random));
	}
}

// Stand-in for the native library's cmp.CertIssue natives: new RSA-2048 signing and KM key pairs
// certified over CMP (GENM, IR with MAC, certConf), in one step over TCP or stepwise (see Cmp).
package com.soltato.standin;

import com.soltato.dstoolkit.cmp.CertIssue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(CertIssue.class)
public class ShadowCertIssue {

	@RealObject
	private CertIssue real;

	@Implementation
	protected int _issue(String ip, int port, int ca, int hashAlg, String refNum, String authCode, String idn,
			String caCertPath) {
		return Cmp.call(real, () -> {
			Cmp.run(real, Cmp.session(real, hashAlg, refNum, authCode), ip, port, idn, caCertPath, true);
			return null;
		});
	}

	@Implementation
	protected int _generateGenm(int ca, int hashAlg, String refNum, String authCode) {
		return Cmp.call(real, () -> Cmp.genm(Cmp.session(real, hashAlg, refNum, authCode)));
	}

	@Implementation
	protected int _procGenpAndGenIr(String ctx, byte[] message, String idn, byte[] caCert) {
		return Cmp.call(real, () -> Cmp.request(real, Cmp.session(ctx), message, idn, caCert, true));
	}

	@Implementation
	protected int _procIpAndGenConf(String ctx, byte[] message, byte[] random) {
		return Cmp.call(real, () -> Cmp.confirm(real, Cmp.session(ctx), message, random));
	}
}

// Stand-in for the native library's tsa.TimeStamp natives: an RFC 3161 request to a TSA over TCP
// (FramedServer), wrapped in a CMS SignedData when the caller's certificate and key are set.
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.tsa.TimeStamp;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

@Implements(TimeStamp.class)
public class ShadowTimeStamp {

	@Implementation
	protected byte[] _reqTimeStampToken(String tsaIp, int tsaPort, int hashAlg, String policy, byte[] message,
			byte[] myCert, byte[] myPriKey) throws DSToolkitException {
		if (message == null)
			throw Natives.error(1004, "The message is empty.");
		String hash = Natives.hashName(hashAlg);
		TimeStampRequest req;
		byte[] out;
		try {
			TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
			gen.setCertReq(true);
			if (policy != null && policy.length() > 0)
				gen.setReqPolicy(policy);
			req = gen.generate(new DefaultDigestAlgorithmIdentifierFinder().find(hash), Vid.hash(hash, message),
					new BigInteger(64, ShadowRandom.RANDOM));
			out = req.getEncoded();
			if (myCert != null && myPriKey != null)
				out = signed(out, Natives.certificate(myCert), Natives.privateKey(myPriKey));
		} catch (DSToolkitException e) {
			throw e;
		} catch (Exception e) {
			throw Natives.error(1004, "The time stamp request can't be made. " + Natives.text(e));
		}
		try {
			TimeStampResponse resp = new TimeStampResponse(FramedServer.exchange(tsaIp, tsaPort, out));
			if (resp.getTimeStampToken() == null)
				throw new IllegalStateException("status " + resp.getStatus() + " " + resp.getStatusString());
			resp.validate(req); // nonce, imprint, policy
			return resp.getTimeStampToken().getEncoded();
		} catch (Exception e) {
			throw new DSToolkitException("The TSA gave no valid time stamp token. " + Natives.text(e));
		}
	}

	private static byte[] signed(byte[] req, X509Certificate cert, PrivateKey key) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		String alg = key.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA";
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(Natives.BC).build(alg, key, cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return gen.generate(new CMSProcessableByteArray(req), true).getEncoded();
	}
}

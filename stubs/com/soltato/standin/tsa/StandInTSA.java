// Stand-in for a time stamp authority: RFC 3161 over TCP (FramedServer), its certificate (extended key
// usage timeStamping) issued by the CA stand-in. Tokens carry the request's policy or POLICY, the
// request's nonce and, when certReq asks, the TSA certificate. A request that comes signed (a CMS
// SignedData around the TimeStampReq, as ShadowTimeStamp sends it) is granted only when its signature
// checks with its certificate and that certificate was issued by the CA. Message imprints may use the
// hashes that Bouncy Castle's TSP allows, and MD5.
package com.soltato.standin.tsa;

import com.soltato.standin.FramedServer;
import com.soltato.standin.Natives;
import com.soltato.standin.ShadowTimeStampToken;
import com.soltato.standin.ca.StandInCA;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

public class StandInTSA extends FramedServer {

	/** The policy of tokens whose request names none. */
	public static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.410.200004.99.1.1");
	private static final long DAY = 24L * 3600 * 1000;

	private final StandInCA ca;
	private final X509Certificate cert;
	private final TimeStampResponseGenerator responses;
	private BigInteger serial = BigInteger.ZERO;

	public StandInTSA(StandInCA ca) throws Exception {
		this.ca = ca;
		KeyPair keys = StandInCA.newKeyPair();
		long now = System.currentTimeMillis();
		Extension eku = new Extension(Extension.extendedKeyUsage, true,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded());
		cert = ca.certify("cn=" + ca.organization + " TSA,ou=TSA,o=" + ca.organization + ",c=kr", keys.getPublic(),
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation, eku, new Date(now - DAY), new Date(now + 365 * DAY));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider(Natives.BC).build("SHA256withRSA",
						keys.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().setProvider(Natives.BC).build()
						.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				POLICY);
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		tokens.setTSA(new GeneralName(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded())));
		tokens.setResolution(TimeStampTokenGenerator.R_MILLISECONDS);
		responses = new TimeStampResponseGenerator(tokens, ShadowTimeStampToken.IMPRINT_HASHES);
	}

	/** The TSA certificate. */
	public X509Certificate cert() {
		return cert;
	}

	@Override
	protected synchronized byte[] answer(byte[] request) throws Exception {
		if (ASN1Sequence.getInstance(request).getObjectAt(0) instanceof ASN1ObjectIdentifier) {
			CMSSignedData signed = new CMSSignedData(request);
			if (!signedByCaUser(signed))
				return responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badRequest,
						"The request's signature does not check.").getEncoded();
			request = (byte[]) signed.getSignedContent().getContent();
		}
		serial = serial.add(BigInteger.ONE);
		return responses.generate(new TimeStampRequest(request), serial, new Date()).getEncoded();
	}

	private boolean signedByCaUser(CMSSignedData signed) {
		try {
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates()
					.getMatches(signer.getSID()).iterator().next();
			return holder.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Natives.BC)
					.build(ca.caCert().getPublicKey()))
					&& signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Natives.BC).build(holder));
		} catch (Exception e) {
			return false;
		}
	}
}

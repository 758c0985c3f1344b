// Stand-in for the identity verification server (IVS), over TCP (FramedServer), with its own
// certificate from the CA stand-in. A request is a CMS EnvelopedData to that certificate around
// SEQUENCE { UTF8String ivsType, OCTET STRING certReqData, OCTET STRING requesterCert } (as
// ShadowIdentifyUser sends it); the answer is SEQUENCE { INTEGER code, UTF8String text }: 0 granted,
// 3007 not opened, 1517 requester certificate not issued by the CA, 1525 revoked.
package com.soltato.standin.ivs;

import com.soltato.standin.FramedServer;
import com.soltato.standin.Natives;
import com.soltato.standin.ca.StandInCA;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

public class StandInIVS extends FramedServer {

	private static final long DAY = 24L * 3600 * 1000;

	private final StandInCA ca;
	private final KeyPair keys;
	private final X509Certificate cert;

	public StandInIVS(StandInCA ca) throws Exception {
		this.ca = ca;
		keys = StandInCA.newKeyPair();
		long now = System.currentTimeMillis();
		cert = ca.certify("cn=" + ca.organization + " IVS,ou=IVS,o=" + ca.organization + ",c=kr", keys.getPublic(),
				KeyUsage.digitalSignature | KeyUsage.keyEncipherment, null, null, new Date(now - DAY),
				new Date(now + 365 * DAY));
	}

	/** The IVS certificate, to which requests are enveloped. */
	public X509Certificate cert() {
		return cert;
	}

	@Override
	protected byte[] answer(byte[] request) throws Exception {
		String text = check(request);
		int space = text.indexOf(' ');
		return new DERSequence(new ASN1Encodable[] { new ASN1Integer(Integer.parseInt(text.substring(0, space))),
				new DERUTF8String(text.substring(space + 1)) }).getEncoded();
	}

	private String check(byte[] request) {
		ASN1Sequence req;
		try {
			RecipientInformation to = new CMSEnvelopedData(request).getRecipientInfos().getRecipients().iterator().next();
			req = ASN1Sequence.getInstance(to.getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate())
					.setProvider(Natives.BC)));
		} catch (Exception e) {
			return "3007 The request can't be opened. " + Natives.text(e);
		}
		X509Certificate user;
		try {
			user = Natives.certificate(ASN1OctetString.getInstance(req.getObjectAt(2)).getOctets());
			user.verify(ca.caCert().getPublicKey(), Natives.BC);
		} catch (Exception e) {
			return "1517 The requester certificate was not issued by the CA.";
		}
		return ca.isRevoked(user.getSerialNumber()) ? "1525 The requester certificate is revoked." : "0 granted";
	}
}

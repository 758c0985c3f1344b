// Stand-in for a CA's CMP server (RFC 4210 over TCP on 127.0.0.1, FramedServer: each PKIMessage as a
// 4-byte big-endian length, then its DER), answering for a StandInCA. Users are registered out of band
// (reference number, authorization code, subject DN, real name). GENM gets GENP with the CA
// certificate; IR (MAC with the reference number as sender KID and the authorization code as secret)
// gets IP with a signing and a key-management certificate, the VID in the signing one when the
// request carries it; KUR and RR, signed with a key the CA certified, get KUP and RP (a revocation
// keeps the reason code of its RevDetails); certConf gets PKIConf. Anything refused gets an error
// body. Answers are signed with the CA's key.
package com.soltato.standin.ca;

import com.soltato.standin.Cmp;
import com.soltato.standin.FramedServer;
import com.soltato.standin.Names;
import com.soltato.standin.Natives;
import com.soltato.standin.ShadowRandom;
import com.soltato.standin.Vid;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContentBuilder;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRepMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateReqMessages;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.crmf.CertificateResponseBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CmpService extends FramedServer {

	private static final long YEAR = 365L * 24 * 3600 * 1000;
	private final StandInCA ca;
	private final X509CertificateHolder caCert;
	/** Reference number to { authorization code, subject DN, real name }. */
	private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();

	private static class Refused extends Exception {
		Refused(String text) {
			super(text);
		}
	}

	/** The service for ca; start(port) listens on 127.0.0.1. */
	public CmpService(StandInCA ca) throws Exception {
		this.ca = ca;
		caCert = new JcaX509CertificateHolder(ca.caCert());
	}

	/** Registers a user out of band: the IR with refNum and authCode gets certificates for subjectDn. */
	public void register(String refNum, String authCode, String subjectDn, String realName) {
		users.put(refNum, new String[] { authCode, subjectDn, realName });
	}

	/** The answer (PKIMessage DER) to one request. */
	@Override
	protected byte[] answer(byte[] request) throws Exception {
		PKIMessage message = PKIMessage.getInstance(request);
		PKIBody body;
		try {
			body = answer(message);
		} catch (Refused e) {
			body = new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(new PKIStatusInfo(PKIStatus.rejection,
					new PKIFreeText(e.getMessage()), new PKIFailureInfo(PKIFailureInfo.badRequest))));
		}
		PKIHeader h = message.getHeader();
		byte[] nonce = new byte[16];
		ShadowRandom.RANDOM.nextBytes(nonce);
		ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(new GeneralName(caCert.getSubject()), h.getSender())
				.setSenderNonce(nonce).setBody(body).addCMPCertificate(caCert);
		if (h.getTransactionID() != null)
			b.setTransactionID(h.getTransactionID().getOctets());
		if (h.getSenderNonce() != null)
			b.setRecipNonce(h.getSenderNonce().getOctets());
		return b.build(StandInCA.signer(ca.caKeys().getPrivate())).toASN1Structure().getEncoded();
	}

	private PKIBody answer(PKIMessage message) throws Exception {
		int type = message.getBody().getType();
		if (!new GeneralPKIMessage(message).hasProtection())
			throw new Refused("The message is not protected.");
		ProtectedPKIMessage p = new ProtectedPKIMessage(new GeneralPKIMessage(message));
		boolean mac = p.hasPasswordBasedMacProtection();
		if (type == PKIBody.TYPE_INIT_REQ ? !mac : mac && (type == PKIBody.TYPE_KEY_UPDATE_REQ || type == PKIBody.TYPE_REVOCATION_REQ))
			throw new Refused("The message's protection does not fit its type.");
		String subject, realName;
		if (mac) {
			ASN1OctetString kid = message.getHeader().getSenderKID();
			String[] user = kid == null ? null : users.get(Natives.ksc(kid.getOctets()));
			if (user == null)
				throw new Refused("The reference number is unknown.");
			if (!p.verify(new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(Natives.BC)), user[0].toCharArray()))
				throw new Refused("The authorization code is wrong.");
			subject = user[1];
			realName = user[2];
		} else {
			X509CertificateHolder[] certs = p.getCertificates();
			JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder().setProvider(Natives.BC);
			if (certs.length == 0 || !certs[0].isSignatureValid(verifiers.build(caCert)) || !p.verify(verifiers.build(certs[0])))
				throw new Refused("The signature is not of a key this CA certified.");
			if (ca.isRevoked(certs[0].getSerialNumber()))
				throw new Refused("The signer's certificate is revoked.");
			subject = Names.text(certs[0].getSubject());
			realName = realName(certs[0]);
		}
		switch (type) {
		case PKIBody.TYPE_GEN_MSG:
			return new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert,
					new CMPCertificate(caCert.toASN1Structure()))));
		case PKIBody.TYPE_INIT_REQ:
		case PKIBody.TYPE_KEY_UPDATE_REQ:
			CertificateRepMessageBuilder rep = new CertificateRepMessageBuilder(caCert);
			Date now = new Date();
			for (CertificateRequestMessage req : CertificateReqMessages.fromPKIBody(message.getBody()).getRequests()) {
				int id = req.getCertReqId().intValueExact();
				X509Certificate cert = ca.certify(subject, Natives.publicKey(req.getCertTemplate().getPublicKey().getEncoded()),
						id == 0 ? StandInCA.SIGN_USAGE : StandInCA.KM_USAGE, realName, id == 0 ? virtualID(req) : null,
						new Date(now.getTime() - 60000), new Date(now.getTime() + YEAR));
				rep.addCertificateResponse(new CertificateResponseBuilder(req.getCertReqId(), new PKIStatusInfo(PKIStatus.granted))
						.withCertificate(new JcaX509CertificateHolder(cert)).build());
			}
			return new PKIBody(type == PKIBody.TYPE_INIT_REQ ? PKIBody.TYPE_INIT_REP : PKIBody.TYPE_KEY_UPDATE_REP,
					rep.build().toASN1Structure());
		case PKIBody.TYPE_REVOCATION_REQ:
			RevRepContentBuilder rp = new RevRepContentBuilder();
			for (RevDetails details : RevReqContent.getInstance(message.getBody().getContent()).toRevDetailsArray()) {
				BigInteger serial = details.getCertDetails().getSerialNumber().getValue();
				Extension reason = details.getCrlEntryDetails() == null ? null
						: details.getCrlEntryDetails().getExtension(Extension.reasonCode);
				if (reason == null)
					ca.revoke(serial);
				else
					ca.revoke(serial, CRLReason.getInstance(reason.getParsedValue()).getValue().intValue());
				rp.add(new PKIStatusInfo(PKIStatus.granted));
			}
			return new PKIBody(PKIBody.TYPE_REVOCATION_REP, rp.build());
		case PKIBody.TYPE_CERT_CONFIRM:
			return new PKIBody(PKIBody.TYPE_CONFIRM, DERNull.INSTANCE);
		default:
			throw new Refused("The message type is not served.");
		}
	}

	/** H(H(HashContent)) of the VID data the request carries encrypted to the CA certificate, or null. */
	private byte[] virtualID(CertificateRequestMessage req) throws Exception {
		AttributeTypeAndValue[] regInfo = req.toASN1Structure().getRegInfo();
		for (int i = 0; regInfo != null && i < regInfo.length; i++) {
			if (!Cmp.ENCRYPTED_VID.equals(regInfo[i].getType()))
				continue;
			byte[] content;
			try {
				content = new CMSEnvelopedData(ContentInfo.getInstance(regInfo[i].getValue())).getRecipientInfos().iterator().next()
						.getContent(new JceKeyTransEnvelopedRecipient(ca.caKeys().getPrivate()).setProvider(Natives.BC));
			} catch (Exception e) {
				throw new Refused("The VID data is not encrypted to this CA's certificate.");
			}
			return Vid.hash("SHA256", Vid.hash("SHA256", content));
		}
		return null;
	}

	/** The real name in a certificate's identify data, or null. */
	private static String realName(X509CertificateHolder cert) throws Exception {
		try {
			return Vid.identifyData(new JcaX509CertificateConverter().setProvider(Natives.BC).getCertificate(cert))
					.getObjectAt(0).toString();
		} catch (com.soltato.dstoolkit.exception.DSToolkitException e) {
			return null;
		}
	}
}

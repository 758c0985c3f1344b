// Stand-in for the native library's CMP client (the natives of cmp.CertIssue, CertUpdate and
// CertRevoke): builds and reads PKIMessages with Bouncy Castle, carries them over TCP (FramedServer:
// a 4-byte big-endian length, then the DER), and keeps the stepwise calls' state under a _ctx key.
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.util.Utility;
import com.soltato.standin.ca.StandInCA;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContent;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertTemplateBuilder;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.CertificateConfirmationContentBuilder;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRepMessage;
import org.bouncycastle.cert.crmf.CertificateReqMessagesBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateResponse;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Cmp {

	/** The stand-in's regInfo type for the VID: CMS EnvelopedData (SEED) of HashContent to the CA certificate. */
	public static final ASN1ObjectIdentifier ENCRYPTED_VID = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.2");
	/** CertRevoke's reason codes 1 to 7 as CRLReason values. */
	private static final int[] REASONS = { -1, CRLReason.unspecified, CRLReason.keyCompromise, CRLReason.affiliationChanged,
			CRLReason.superseded, CRLReason.cessationOfOperation, CRLReason.certificateHold, CRLReason.privilegeWithdrawn };
	private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<String, Session>();

	/** One transaction: MAC protection (refNum, authCode) or signature (cert, key), and what it asks for. */
	static class Session {
		String ctx = UUID.randomUUID().toString();
		byte[] txId = random(16);
		int hashId, type;
		String refNum, authCode;
		X509CertificateHolder cert, caCert;
		PrivateKey key;
		/** The certificates to renew or revoke and their PKCS#8 keys; new keys after the request. */
		X509CertificateHolder[] old;
		byte[][] keys;
	}

	interface Step {
		byte[] run() throws Exception;
	}

	private Cmp() {
	}

	/** Runs a native's work: its message (when it gives one) into _buff and 0, or errBuff and 1. */
	static int call(Object real, Step step) {
		try {
			byte[] out = step.run();
			if (out != null)
				ReflectionHelpers.setField(real, "_buff", out);
			return 0;
		} catch (DSToolkitException e) {
			ReflectionHelpers.setField(real, "errBuff", Natives.ksc(e.getMessage()));
		} catch (Exception e) {
			ReflectionHelpers.setField(real, "errBuff", Natives.ksc("CMP failed. " + Natives.text(e)));
		}
		return 1;
	}

	/** A new MAC-protected session (issue), its key set in real's _ctx. */
	static Session session(Object real, int hashId, String refNum, String authCode) {
		Session s = new Session();
		s.hashId = hashId;
		s.refNum = refNum;
		s.authCode = authCode;
		s.type = PKIBody.TYPE_INIT_REQ;
		return keep(real, s);
	}

	/** A new session signed with key (update, revoke) for cert and, when given, the second pair. */
	static Session session(Object real, int hashId, int type, byte[] cert, byte[] key, byte[] cert2, byte[] key2)
			throws Exception {
		Session s = new Session();
		s.hashId = hashId;
		s.type = type;
		s.cert = new X509CertificateHolder(cert);
		s.key = Natives.privateKey(key);
		s.old = cert2 == null ? new X509CertificateHolder[] { s.cert } : new X509CertificateHolder[] { s.cert, new X509CertificateHolder(cert2) };
		s.keys = cert2 == null ? new byte[][] { key } : new byte[][] { key, key2 };
		return keep(real, s);
	}

	private static Session keep(Object real, Session s) {
		SESSIONS.put(s.ctx, s);
		ReflectionHelpers.setField(real, "_ctx", s.ctx);
		return s;
	}

	static Session session(String ctx) throws DSToolkitException {
		Session s = ctx == null ? null : SESSIONS.get(ctx);
		if (s == null)
			throw new DSToolkitException("The CMP context is unknown or finished.");
		return s;
	}

	/** Issue or update in one step over TCP: GENM, IR or KUR, certConf, and the CA's PKIConf. */
	static void run(Object real, Session s, String ip, int port, String idn, String caCertPath, boolean newKeys)
			throws Exception {
		byte[] genp = FramedServer.exchange(ip, port, genm(s));
		byte[] caCert = idn == null ? null : fetch(caCertPath);
		byte[] rep = FramedServer.exchange(ip, port, request(real, s, genp, idn, caCert, newKeys));
		byte[] conf = confirm(real, s, rep, (byte[]) ReflectionHelpers.getField(real, "_random"));
		read(FramedServer.exchange(ip, port, conf), PKIBody.TYPE_CONFIRM);
	}

	/** GENM asking for the CA's certificate. */
	static byte[] genm(Session s) throws Exception {
		return protect(s, new PKIBody(PKIBody.TYPE_GEN_MSG, new GenMsgContent(new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert))));
	}

	/** Reads GENP and builds IR or KUR for new key pairs (or the old keys), the VID data to caCert when idn is set. */
	static byte[] request(Object real, Session s, byte[] genp, String idn, byte[] caCert, boolean newKeys) throws Exception {
		InfoTypeAndValue info = GenRepContent.getInstance(read(genp, PKIBody.TYPE_GEN_REP).getContent()).toInfoTypeAndValueArray()[0];
		s.caCert = new X509CertificateHolder(CMPCertificate.getInstance(info.getInfoValue()).getX509v3PKCert());
		int n = s.old == null ? 2 : s.old.length;
		byte[][] keys = new byte[n][];
		CertificateReqMessagesBuilder msgs = new CertificateReqMessagesBuilder();
		byte[] random = null;
		for (int i = 0; i < n; i++) {
			SubjectPublicKeyInfo spki;
			if (newKeys) {
				KeyPair pair = StandInCA.newKeyPair();
				keys[i] = pair.getPrivate().getEncoded();
				spki = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());
			} else {
				keys[i] = s.keys[i].clone();
				spki = s.old[i].getSubjectPublicKeyInfo();
			}
			CertificateRequestMessageBuilder b = new CertificateRequestMessageBuilder(BigInteger.valueOf(i)).setPublicKey(spki)
					.setProofOfPossessionSigningKeySigner(signer(s.hashId, Natives.privateKey(keys[i])));
			if (s.cert == null)
				b.setAuthInfoPKMAC(pkmac(), s.authCode.toCharArray());
			else
				b.setSubject(s.old[i].getSubject());
			if (i == 0 && idn != null) {
				random = random(20);
				CMSEnvelopedDataGenerator env = new CMSEnvelopedDataGenerator();
				env.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(Natives.certificate(caCert)).setProvider(Natives.BC));
				byte[] content = Vid.hashContent(idn.getBytes(StandardCharsets.US_ASCII), random);
				b.setRegInfo(new AttributeTypeAndValue[] { new AttributeTypeAndValue(ENCRYPTED_VID, env.generate(new CMSProcessableByteArray(content),
						new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC).setProvider(Natives.BC).build()).toASN1Structure()) });
			}
			msgs.addRequest(b.build());
		}
		s.keys = keys;
		ReflectionHelpers.setField(real, "_random", random);
		return protect(s, new PKIBody(s.type, msgs.build().toASN1Structure()));
	}

	/** Reads IP or KUP into real's result fields (the random into the signing key) and builds certConf. */
	static byte[] confirm(Object real, Session s, byte[] rep, byte[] random) throws Exception {
		CertificateRepMessage msg = CertificateRepMessage.fromPKIBody(read(rep,
				s.type == PKIBody.TYPE_INIT_REQ ? PKIBody.TYPE_INIT_REP : PKIBody.TYPE_KEY_UPDATE_REP));
		CertificateConfirmationContentBuilder conf = new CertificateConfirmationContentBuilder();
		for (CertificateResponse r : msg.getResponses()) {
			CertResponse asn = r.toASN1Structure();
			check(asn.getStatus());
			X509CertificateHolder cert = new X509CertificateHolder(r.getCertificate().getX509v3PKCert());
			int id = asn.getCertReqId().intValueExact();
			String name = id == 0 ? "_sign" : "_km";
			ReflectionHelpers.setField(real, name + "Cert", cert.getEncoded());
			ReflectionHelpers.setField(real, name + "PriKey", id == 0 && random != null ? Vid.withRandom(s.keys[0], random) : s.keys[id]);
			ReflectionHelpers.setField(real, name + "KeyAlg", "RSA");
			ReflectionHelpers.setField(real, name + "KeyLen", String.valueOf(org.bouncycastle.asn1.pkcs.RSAPublicKey
					.getInstance(cert.getSubjectPublicKeyInfo().parsePublicKey()).getModulus().bitLength()));
			conf.addAcceptedCertificate(cert, asn.getCertReqId());
		}
		if (msg.getX509Certificates().length > 0)
			ReflectionHelpers.setField(real, "_capubs", msg.getX509Certificates()[0].getEncoded());
		SESSIONS.remove(s.ctx);
		return protect(s, new PKIBody(PKIBody.TYPE_CERT_CONFIRM,
				conf.build(new JcaDigestCalculatorProviderBuilder().setProvider(Natives.BC).build()).toASN1Structure()));
	}

	/** RR for the session's certificates with CertRevoke's reason code. */
	static byte[] rr(Session s, int reason) throws Exception {
		if (reason < 1 || reason >= REASONS.length)
			throw Natives.error(1004, "The reason code " + reason + " is not supported.");
		RevDetails[] details = new RevDetails[s.old.length];
		for (int i = 0; i < details.length; i++)
			details[i] = new RevDetails(new CertTemplateBuilder().setSerialNumber(new ASN1Integer(s.old[i].getSerialNumber()))
					.setIssuer(s.old[i].getIssuer()).build(),
					new Extensions(new Extension(Extension.reasonCode, false, CRLReason.lookup(REASONS[reason]).getEncoded())));
		return protect(s, new PKIBody(PKIBody.TYPE_REVOCATION_REQ, new RevReqContent(details)));
	}

	static void rp(Session s, byte[] message) throws Exception {
		for (PKIStatusInfo status : RevRepContent.getInstance(read(message, PKIBody.TYPE_REVOCATION_REP).getContent()).getStatus())
			check(status);
		SESSIONS.remove(s.ctx);
	}

	private static byte[] protect(Session s, PKIBody body) throws Exception {
		X500Name none = new X500Name(new RDN[0]);
		ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(new GeneralName(s.cert == null ? none : s.cert.getSubject()),
				new GeneralName(s.caCert == null ? none : s.caCert.getSubject())).setTransactionID(s.txId).setSenderNonce(random(16))
				.setBody(body);
		if (s.cert == null)
			return b.setSenderKID(Natives.ksc(s.refNum)).build(pkmac().build(s.authCode.toCharArray())).toASN1Structure().getEncoded();
		return b.addCMPCertificate(s.cert).build(signer(s.hashId, s.key)).toASN1Structure().getEncoded();
	}

	private static PKMACBuilder pkmac() {
		return new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(Natives.BC));
	}

	private static ContentSigner signer(int hashId, PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder(Natives.hashName(hashId) + "withRSA").setProvider(Natives.BC).build(key);
	}

	/** The body of the CA's answer, which must be of the given type; an error body is the CA's refusal. */
	private static PKIBody read(byte[] message, int type) throws DSToolkitException {
		PKIBody body = PKIMessage.getInstance(message).getBody();
		if (body.getType() == PKIBody.TYPE_ERROR)
			check(ErrorMsgContent.getInstance(body.getContent()).getPKIStatusInfo());
		if (body.getType() != type)
			throw new DSToolkitException("The CA's answer is not the expected CMP message.");
		return body;
	}

	private static void check(PKIStatusInfo status) throws DSToolkitException {
		if (status.getStatus().intValue() > PKIStatus.GRANTED_WITH_MODS || status.getFailInfo() != null)
			throw new DSToolkitException("The CA refused the request: "
					+ (status.getStatusString() == null ? "" : status.getStatusString().getStringAtUTF8(0).getString()));
	}

	private static byte[] random(int n) {
		byte[] out = new byte[n];
		ShadowRandom.RANDOM.nextBytes(out);
		return out;
	}

	/** The CA certificate for the VID: a file path, or a URL fetched as Utility does. */
	static byte[] fetch(String path) throws Exception {
		return path.indexOf("://") < 0 ? Files.readAllBytes(Paths.get(path)) : ShadowUtility.fetch(path, Utility.DATA_CA_CERT);
	}
}

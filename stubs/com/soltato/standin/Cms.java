// Stand-in for the native library's CMS engine (RFC 5652 SignedData and EnvelopedData), shared by the
// cms.* shadows: signing with content type, message digest and signing time as signed attributes,
// verifying, and envelopes with one key-transport recipient, done with Bouncy Castle CMS.
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.InputDecryptor;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Cms {

	private Cms() {
	}

	/** What a signer signs: the message, its certificate, the signature algorithm and the signed attributes. */
	public static final class Tbs {
		byte[] msg;
		X509Certificate cert;
		String sigAlg;
		AttributeTable attrs;
		boolean withCert, detached, wrap;

		/** The DER of the signed attributes, the bytes the signature covers. */
		public byte[] encoded() throws DSToolkitException {
			try {
				return new DERSet(attrs.toASN1EncodableVector()).getEncoded(ASN1Encoding.DER);
			} catch (java.io.IOException e) {
				throw Natives.error(3002, Natives.text(e));
			}
		}
	}

	/** A verified SignedData: its content (null when detached), each signer's certificate and signing time. */
	public static final class Verified {
		public byte[] content;
		public final List<X509Certificate> certs = new ArrayList<X509Certificate>();
		public final List<Long> times = new ArrayList<Long>();
	}

	/** An envelope and what made it or was found in it. */
	public static final class Sealed {
		public byte[] data, key, iv;
		public Symmetric cipher;
		public ASN1ObjectIdentifier type;

		/** The cipher's name as SecretKey and Algorithm take it, e.g. "SEED", "AES256". */
		public String alg() {
			return cipher.toolkitName().replace("/CBC", "");
		}
	}

	/** The signed attributes of msg for the signer certificate; hash id 0: the certificate's hash. */
	public static Tbs tbs(byte[] msg, byte[] certDer, int hashId, boolean pss, boolean withCert, boolean detached,
			boolean wrap) throws DSToolkitException {
		if (msg == null)
			throw Natives.error(1004, "There is no message to sign.");
		Tbs t = new Tbs();
		t.msg = msg;
		t.cert = Natives.certificate(certDer);
		String hash = hashId != 0 ? Natives.hashName(hashId)
				: t.cert.getSigAlgName().toUpperCase().contains("SHA1") ? "SHA1" : "SHA256";
		String key = t.cert.getPublicKey().getAlgorithm();
		t.sigAlg = hash + (key.startsWith("EC") ? "withECDSA" : pss ? "withRSAandMGF1" : "withRSA");
		t.withCert = withCert;
		t.detached = detached;
		t.wrap = wrap;
		try {
			byte[] digest = MessageDigest.getInstance(hash, Natives.BC).digest(msg);
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
			v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
			v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
			t.attrs = new AttributeTable(v);
		} catch (Exception e) {
			throw Natives.error(3002, Natives.text(e));
		}
		return t;
	}

	/** The SignedData signed with the PKCS#8 key. */
	public static byte[] sign(Tbs t, byte[] pkcs8) throws DSToolkitException {
		try {
			return compose(t, new JcaContentSignerBuilder(t.sigAlg).setProvider(Natives.BC).build(Natives.privateKey(pkcs8)));
		} catch (DSToolkitException e) {
			throw e;
		} catch (Exception e) {
			throw Natives.error(3002, Natives.text(e));
		}
	}

	/** The SignedData with a signature over t.encoded() made elsewhere. */
	public static byte[] compose(final Tbs t, final byte[] signature) throws DSToolkitException {
		return compose(t, new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return new DefaultSignatureAlgorithmIdentifierFinder().find(t.sigAlg);
			}

			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}

			public byte[] getSignature() {
				return signature;
			}
		});
	}

	private static byte[] compose(Tbs t, ContentSigner signer) throws DSToolkitException {
		try {
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
					.setProvider(Natives.BC).build()).setSignedAttributeGenerator(new SimpleAttributeTableGenerator(t.attrs))
					.build(signer, t.cert));
			if (t.withCert)
				g.addCertificate(new JcaX509CertificateHolder(t.cert));
			return encode(g.generate(new CMSProcessableByteArray(t.msg), !t.detached).toASN1Structure(), t.wrap);
		} catch (Exception e) {
			throw Natives.error(3002, Natives.text(e));
		}
	}

	/** Checks every signer of a SignedData (ContentInfo or bare); msg is the content when it is detached. */
	public static Verified verify(byte[] der, byte[] msg) throws DSToolkitException {
		CMSSignedData sd;
		try {
			ContentInfo ci = contentInfo(der, CMSObjectIdentifiers.signedData);
			sd = new CMSSignedData(ci);
			if (sd.getSignedContent() == null) {
				if (msg == null)
					throw Natives.error(3003, "The content is not in the signed data; set the message.");
				sd = new CMSSignedData(new CMSProcessableByteArray(msg), ci);
			}
		} catch (DSToolkitException e) {
			throw e;
		} catch (Exception e) {
			throw Natives.error(3003, "The signed data can't be decoded. " + Natives.text(e));
		}
		Verified v = new Verified();
		v.content = (byte[]) sd.getSignedContent().getContent();
		for (SignerInformation signer : sd.getSignerInfos().getSigners()) {
			@SuppressWarnings("unchecked")
			java.util.Collection<X509CertificateHolder> found = sd.getCertificates().getMatches(signer.getSID());
			if (found.isEmpty())
				throw Natives.error(3005, "The signer's certificate is not in the signed data.");
			try {
				X509CertificateHolder holder = found.iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Natives.BC).build(holder)))
					throw new CMSException("the signature does not match");
				v.certs.add(Natives.certificate(holder.getEncoded()));
				Attribute time = signer.getSignedAttributes() == null ? null
						: signer.getSignedAttributes().get(CMSAttributes.signingTime);
				v.times.add(time == null ? 0L : Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate().getTime() / 1000);
			} catch (Exception e) {
				throw Natives.error(3003, "The signature is wrong. " + Natives.text(e));
			}
		}
		return v;
	}

	/** An EnvelopedData of content to the certificate's key (OAEP with the hash when oaep, else PKCS#1 v1.5). */
	public static Sealed envelope(ASN1ObjectIdentifier type, byte[] content, byte[] certDer, int symId, int hashId,
			boolean oaep, boolean wrap) throws DSToolkitException {
		if (certDer == null)
			throw Natives.error(1004, "There is no recipient certificate.");
		final Sealed s = new Sealed();
		s.cipher = Symmetric.of(symId);
		s.key = new byte[s.cipher.keyLen];
		s.iv = new byte[s.cipher.ivLen];
		ShadowRandom.RANDOM.nextBytes(s.key);
		ShadowRandom.RANDOM.nextBytes(s.iv);
		s.type = type;
		X509Certificate cert = Natives.certificate(certDer);
		try {
			CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
			if (oaep) {
				AlgorithmIdentifier hash = new DefaultDigestAlgorithmIdentifierFinder().find(Natives.hashName(hashId));
				AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, new RSAESOAEPparams(hash,
						new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hash), RSAESOAEPparams.DEFAULT_P_SOURCE_ALGORITHM));
				g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert, alg).setProvider(Natives.BC));
			} else {
				g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(Natives.BC));
			}
			final Cipher c = cipher(s, Cipher.ENCRYPT_MODE);
			final AlgorithmIdentifier algId = new AlgorithmIdentifier(s.cipher.oid, new DEROctetString(s.iv));
			CMSEnvelopedData ed = g.generate(new CMSProcessableByteArray(type, content), new OutputEncryptor() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return algId;
				}

				public OutputStream getOutputStream(OutputStream out) {
					return new CipherOutputStream(out, c);
				}

				public GenericKey getKey() {
					return new GenericKey(algId, s.key);
				}
			});
			s.data = encode(ed.toASN1Structure(), wrap);
			return s;
		} catch (DSToolkitException e) {
			throw e;
		} catch (Exception e) {
			throw Natives.error(3006, Natives.text(e));
		}
	}

	/** Opens an EnvelopedData (ContentInfo or bare) with the recipient's certificate and PKCS#8 key; 3008 not for it. */
	public static Sealed open(byte[] der, byte[] certDer, byte[] pkcs8) throws DSToolkitException {
		X509Certificate cert = Natives.certificate(certDer);
		java.security.PrivateKey key = Natives.privateKey(pkcs8);
		CMSEnvelopedData ed;
		RecipientInformation r;
		try {
			ed = new CMSEnvelopedData(contentInfo(der, CMSObjectIdentifiers.envelopedData));
			r = ed.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
		} catch (Exception e) {
			throw Natives.error(3007, "The enveloped data can't be decoded. " + Natives.text(e));
		}
		if (r == null)
			throw Natives.error(3008, "The enveloped data is not for this recipient.");
		final Sealed s = new Sealed();
		s.type = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(ed.toASN1Structure().getContent())
				.getEncryptedContentInfo().getContentType();
		try {
			s.data = r.getContent(new JceKeyTransRecipient(key) {
				public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyAlg, final AlgorithmIdentifier contentAlg,
						byte[] encryptedKey) throws CMSException {
					s.key = extractSecretKey(keyAlg, contentAlg, encryptedKey).getEncoded();
					s.iv = ASN1OctetString.getInstance(contentAlg.getParameters()).getOctets();
					s.cipher = Symmetric.of(contentAlg.getAlgorithm());
					if (s.cipher == null)
						throw new CMSException("The content cipher " + contentAlg.getAlgorithm() + " is not supported.");
					final Cipher c;
					try {
						c = cipher(s, Cipher.DECRYPT_MODE);
					} catch (Exception e) {
						throw new CMSException(e.getMessage(), e);
					}
					return new RecipientOperator(new InputDecryptor() {
						public AlgorithmIdentifier getAlgorithmIdentifier() {
							return contentAlg;
						}

						public InputStream getInputStream(InputStream in) {
							return new CipherInputStream(in, c);
						}
					});
				}
			}.setProvider(Natives.BC));
			return s;
		} catch (Exception e) {
			throw Natives.error(3013, "The enveloped data can't be decrypted. " + Natives.text(e));
		}
	}

	private static Cipher cipher(Sealed s, int mode) throws Exception {
		Cipher c = Cipher.getInstance(s.cipher.name + "/CBC/PKCS5Padding", Natives.BC);
		c.init(mode, new SecretKeySpec(s.key, s.cipher.name), new IvParameterSpec(s.iv));
		return c;
	}

	/** The ContentInfo of a DER ContentInfo, or of the bare structure of the given type. */
	private static ContentInfo contentInfo(byte[] der, ASN1ObjectIdentifier type) {
		ASN1Sequence seq = ASN1Sequence.getInstance(der);
		if (seq.getObjectAt(0) instanceof ASN1ObjectIdentifier)
			return ContentInfo.getInstance(seq);
		return new ContentInfo(type, seq);
	}

	private static byte[] encode(ContentInfo ci, boolean wrap) throws java.io.IOException {
		ASN1Encodable e = wrap ? ci : ci.getContent();
		return e.toASN1Primitive().getEncoded(ASN1Encoding.DER);
	}

	/** Sets errBuff from a failure and returns its code (a stand-in DSToolkitException's leading number, else code). */
	public static int fail(Object real, Exception e, int code) {
		if (e instanceof DSToolkitException)
			return Natives.fail(real, (DSToolkitException) e);
		return Natives.fail(real, code, Natives.text(e));
	}

	/** The exception of a failure for a byte[] or void native. */
	public static DSToolkitException error(Exception e, int code) {
		return e instanceof DSToolkitException ? (DSToolkitException) e : Natives.error(code, Natives.text(e));
	}
}

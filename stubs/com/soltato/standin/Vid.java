// Stand-in for the native library's VID (Korean identification scheme, standin.md): the identify
// data in a certificate's SubjectAltName, the VID random in a private key, and the VID hashes.
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

public final class Vid {

	/** otherName type of the identify data: SEQUENCE { realName UTF8String, SET OF userInfo }. */
	public static final ASN1ObjectIdentifier IDENTIFY_DATA = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
	/** userInfo type of a VID: SEQUENCE { hashAlg AlgorithmIdentifier, virtualID OCTET STRING }. */
	public static final ASN1ObjectIdentifier VID = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.1");
	/** PKCS#8 attribute holding the VID random (BIT STRING). */
	public static final ASN1ObjectIdentifier RANDOM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

	private Vid() {
	}

	/** DER SEQUENCE { PrintableString idn, BIT STRING random }. */
	public static byte[] hashContent(byte[] idn, byte[] random) throws DSToolkitException {
		try {
			return new DERSequence(new ASN1Encodable[] { new DERPrintableString(new String(idn, "US-ASCII")),
					new DERBitString(random) }).getEncoded(ASN1Encoding.DER);
		} catch (java.io.IOException e) {
			throw Natives.error(1004, Natives.text(e));
		}
	}

	public static byte[] hash(String hashName, byte[] data) throws DSToolkitException {
		try {
			return MessageDigest.getInstance(hashName, Natives.BC).digest(data);
		} catch (Exception e) {
			throw Natives.error(5010, Natives.text(e));
		}
	}

	/** H(HashContent), which getHashedR gives. */
	public static byte[] hashedR(String hashName, byte[] idn, byte[] random) throws DSToolkitException {
		return hash(hashName, hashContent(idn, random));
	}

	/** The SubjectAltName extension with the real name and, when virtualID is set, the VID. */
	public static Extension subjectAltName(String realName, String hashName, byte[] virtualID) throws java.io.IOException {
		ASN1EncodableVector infos = new ASN1EncodableVector();
		if (virtualID != null) {
			AlgorithmIdentifier alg = new DefaultDigestAlgorithmIdentifierFinder().find(hashName);
			infos.add(new DERSequence(new ASN1Encodable[] { VID,
					new DERSequence(new ASN1Encodable[] { alg, new DEROctetString(virtualID) }) }));
		}
		DERSequence data = new DERSequence(new ASN1Encodable[] { new DERUTF8String(realName), new DERSet(infos) });
		GeneralNames names = new GeneralNames(new GeneralName(GeneralName.otherName, new OtherName(IDENTIFY_DATA, data)));
		return new Extension(Extension.subjectAlternativeName, false, names.getEncoded(ASN1Encoding.DER));
	}

	/** The identify data of a certificate: SEQUENCE { realName, SET OF userInfo }; 1502 when it has none. */
	public static ASN1Sequence identifyData(X509Certificate cert) throws DSToolkitException {
		byte[] ext = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
		if (ext != null) {
			GeneralNames names = GeneralNames.getInstance(ASN1OctetString.getInstance(ext).getOctets());
			for (GeneralName name : names.getNames()) {
				if (name.getTagNo() != GeneralName.otherName)
					continue;
				ASN1Sequence other = ASN1Sequence.getInstance(name.getName());
				if (IDENTIFY_DATA.equals(other.getObjectAt(0))) {
					ASN1Encodable value = other.getObjectAt(1);
					if (value instanceof ASN1TaggedObject)
						value = ((ASN1TaggedObject) value).getExplicitBaseObject();
					return ASN1Sequence.getInstance(value);
				}
			}
		}
		throw Natives.error(1502, "The certificate has no identify data.");
	}

	/** The VID of a certificate: SEQUENCE { hashAlg, virtualID }; 3501 when it has none. */
	public static ASN1Sequence vid(X509Certificate cert) throws DSToolkitException {
		ASN1Sequence data;
		try {
			data = identifyData(cert);
		} catch (DSToolkitException e) {
			throw Natives.error(3501, "The certificate has no VID.");
		}
		if (data.size() > 1) {
			for (ASN1Encodable info : ASN1Set.getInstance(data.getObjectAt(1))) {
				ASN1Sequence seq = ASN1Sequence.getInstance(info);
				if (VID.equals(seq.getObjectAt(0)))
					return ASN1Sequence.getInstance(seq.getObjectAt(1));
			}
		}
		throw Natives.error(3501, "The certificate has no VID.");
	}

	/** Java's hash name of the VID's hash algorithm. */
	public static String hashName(ASN1Sequence vid) {
		return Natives.hashName(AlgorithmIdentifier.getInstance(vid.getObjectAt(0)));
	}

	/** A PKCS#8 key with the VID random added as an attribute. */
	public static byte[] withRandom(byte[] pkcs8, byte[] random) throws java.io.IOException {
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(pkcs8);
		Attribute attr = new Attribute(RANDOM, new DERSet(new DERBitString(random)));
		return new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey(), new DERSet(attr))
				.getEncoded(ASN1Encoding.DER);
	}

	/** The VID random of a PKCS#8 key; 3500 when it has none. */
	public static byte[] random(byte[] pkcs8) throws DSToolkitException {
		ASN1Set attrs;
		try {
			attrs = PrivateKeyInfo.getInstance(pkcs8).getAttributes();
		} catch (RuntimeException e) {
			throw Natives.error(2000, "The private key can't be decoded. " + Natives.text(e));
		}
		if (attrs != null) {
			for (ASN1Encodable a : attrs) {
				Attribute attr = Attribute.getInstance(a);
				if (RANDOM.equals(attr.getAttrType()))
					return DERBitString.getInstance(attr.getAttrValues().getObjectAt(0)).getBytes();
			}
		}
		throw Natives.error(3500, "The private key has no random for the VID.");
	}
}

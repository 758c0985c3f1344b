// Stand-in for the native library's cert.X509Certificate natives (certificate fields, VID): each
// native reads the certificate with Bouncy Castle and leaves its result in the field its getter
// reads, in the text forms of standin.md. A field the certificate lacks is 1502.
package com.soltato.standin;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.exception.DSToolkitException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(X509Certificate.class)
public class ShadowX509Certificate {

	private static final String[] USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "crlSign", "encipherOnly", "decipherOnly" };

	private static final String[][] SIG_ALGS = { { "1.2.840.113549.1.1.5", "sha1WithRSAEncryption" },
			{ "1.2.840.113549.1.1.11", "sha256WithRSAEncryption" }, { "1.2.840.113549.1.1.12", "sha384WithRSAEncryption" },
			{ "1.2.840.113549.1.1.13", "sha512WithRSAEncryption" } };

	@RealObject
	private X509Certificate real;

	private interface Body {
		void run(java.security.cert.X509Certificate c) throws Exception;
	}

	/** Runs body on the decoded certificate: 0, or the code of its DSToolkitException (1501 for others). */
	private int with(byte[] der, Body body) {
		try {
			body.run(Natives.certificate(der));
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		} catch (Exception e) {
			return Natives.fail(real, 1501, "The certificate can't be read. " + Natives.text(e));
		}
	}

	private void set(String field, Object value) {
		ReflectionHelpers.setField(real, field, value);
	}

	private void text(String value) {
		set("binBuff", Natives.ksc(value));
	}

	/** The parsed value of an extension; 1502 when the certificate lacks it. */
	private static ASN1Encodable ext(java.security.cert.X509Certificate c, ASN1ObjectIdentifier oid, String what)
			throws DSToolkitException {
		byte[] value = c.getExtensionValue(oid.getId());
		if (value == null)
			throw Natives.error(1502, "The certificate has no " + what + ".");
		try {
			return ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(value).getOctets());
		} catch (java.io.IOException e) {
			throw Natives.error(1501, "The " + what + " can't be decoded.");
		}
	}

	private static String uri(GeneralName name) {
		return name.getName() instanceof ASN1String ? ((ASN1String) name.getName()).getString() : name.getName().toString();
	}

	@Implementation
	protected int _getHashedR(byte[] cert, byte[] idn, byte[] random) {
		return with(cert, c -> set("binBuff", Vid.hashedR(Vid.hashName(Vid.vid(c)), idn, random)));
	}

	@Implementation
	protected int _verifyVID(byte[] cert, byte[] idn, byte[] random) {
		return with(cert, c -> {
			ASN1Sequence vid = Vid.vid(c);
			String hash = Vid.hashName(vid);
			byte[] expected = ASN1OctetString.getInstance(vid.getObjectAt(1)).getOctets();
			if (!Arrays.equals(expected, Vid.hash(hash, Vid.hashedR(hash, idn, random))))
				throw Natives.error(3502, "The VID does not match the identity and random.");
		});
	}

	@Implementation
	protected int _getVersion(byte[] cert) {
		return with(cert, c -> set("intBuff", c.getVersion()));
	}

	@Implementation
	protected int _getSerialNumber(byte[] cert) {
		return with(cert, c -> set("binBuff", c.getSerialNumber().toByteArray()));
	}

	@Implementation
	protected int _getSigAlgName(byte[] cert) {
		return with(cert, c -> {
			String name = c.getSigAlgName();
			for (String[] alg : SIG_ALGS)
				if (alg[0].equals(c.getSigAlgOID()))
					name = alg[1];
			set("strBuff", name);
		});
	}

	@Implementation
	protected int _getIssuerDN(byte[] cert) {
		return with(cert, c -> text(Names.text(c.getIssuerX500Principal().getEncoded())));
	}

	@Implementation
	protected int _getNotBefore(byte[] cert) {
		return with(cert, c -> set("longBuff", c.getNotBefore().getTime() / 1000));
	}

	@Implementation
	protected int _getNotAfter(byte[] cert) {
		return with(cert, c -> set("longBuff", c.getNotAfter().getTime() / 1000));
	}

	@Implementation
	protected int _getSubjectDN(byte[] cert) {
		return with(cert, c -> text(Names.text(c.getSubjectX500Principal().getEncoded())));
	}

	@Implementation
	protected int _getSubjectPublicKeyInfo(byte[] cert) {
		return with(cert, c -> {
			String[] info = Natives.keyInfo(c.getPublicKey());
			set("strBuff", info[0]);
			set("strBuff2", info[1]);
			set("binBuff", SubjectPublicKeyInfo.getInstance(c.getPublicKey().getEncoded()).getEncoded("DER"));
		});
	}

	@Implementation
	protected int _getKeyUsage(byte[] cert) {
		return with(cert, c -> {
			boolean[] bits = c.getKeyUsage();
			if (bits == null)
				throw Natives.error(1502, "The certificate has no key usage.");
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < bits.length && i < USAGES.length; i++)
				if (bits[i])
					names.add(USAGES[i]);
			set("strBuff", String.join(", ", names));
		});
	}

	@Implementation
	protected int _getCertPolicy(byte[] cert, boolean isTransBinToOIDStr) {
		return with(cert, c -> {
			List<String> out = new ArrayList<String>();
			for (PolicyInformation p : CertificatePolicies.getInstance(ext(c, Extension.certificatePolicies,
					"certificate policies")).getPolicyInformation()) {
				if (isTransBinToOIDStr)
					out.add(p.getPolicyIdentifier().getId());
				else if (p.getPolicyQualifiers() != null)
					for (ASN1Encodable q : p.getPolicyQualifiers()) {
						PolicyQualifierInfo info = PolicyQualifierInfo.getInstance(q);
						out.add(PolicyQualifierId.id_qt_unotice.equals(info.getPolicyQualifierId())
								? UserNotice.getInstance(info.getQualifier()).getExplicitText().getString()
								: ((ASN1String) info.getQualifier()).getString());
					}
			}
			text(String.join(", ", out));
		});
	}

	@Implementation
	protected int _getSubjectAltName(byte[] cert) {
		return with(cert, c -> {
			List<String> out = new ArrayList<String>();
			for (GeneralName n : GeneralNames.getInstance(ext(c, Extension.subjectAlternativeName,
					"subject alternative name")).getNames())
				out.add(n.getTagNo() == GeneralName.otherName
						&& Vid.IDENTIFY_DATA.equals(ASN1Sequence.getInstance(n.getName()).getObjectAt(0)) ? realName(c) : uri(n));
			text(String.join(", ", out));
		});
	}

	private static String realName(java.security.cert.X509Certificate c) throws DSToolkitException {
		return ((ASN1String) Vid.identifyData(c).getObjectAt(0)).getString();
	}

	@Implementation
	protected int _getSubjectAltName_IdentifyData_RealName(byte[] cert) {
		return with(cert, c -> text(realName(c)));
	}

	@Implementation
	protected int _getAuthorityKeyID(byte[] cert) {
		return with(cert, c -> {
			byte[] id = AuthorityKeyIdentifier.getInstance(ext(c, Extension.authorityKeyIdentifier,
					"authority key identifier")).getKeyIdentifierOctets();
			if (id == null)
				throw Natives.error(1502, "The certificate has no authority key identifier.");
			set("strBuff", Hex.toHexString(id).toUpperCase());
		});
	}

	@Implementation
	protected int _getSubjectKeyID(byte[] cert) {
		return with(cert, c -> set("strBuff", Hex.toHexString(SubjectKeyIdentifier.getInstance(
				ext(c, Extension.subjectKeyIdentifier, "subject key identifier")).getKeyIdentifier()).toUpperCase()));
	}

	@Implementation
	protected int _getCRLDP(byte[] cert) {
		return with(cert, c -> {
			List<String> out = new ArrayList<String>();
			for (DistributionPoint p : CRLDistPoint.getInstance(ext(c, Extension.cRLDistributionPoints,
					"CRL distribution points")).getDistributionPoints()) {
				DistributionPointName name = p.getDistributionPoint();
				if (name != null && name.getType() == DistributionPointName.FULL_NAME)
					for (GeneralName n : GeneralNames.getInstance(name.getName()).getNames())
						out.add(uri(n));
			}
			text(String.join(", ", out));
		});
	}

	@Implementation
	protected int _getAIA(byte[] cert) {
		return with(cert, c -> {
			List<String> out = new ArrayList<String>();
			for (AccessDescription d : AuthorityInformationAccess.getInstance(ext(c, Extension.authorityInfoAccess,
					"authority information access")).getAccessDescriptions())
				out.add(uri(d.getAccessLocation()));
			text(String.join(", ", out));
		});
	}
}

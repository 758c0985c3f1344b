// Stand-in for a certification authority (no CA can be had here): its own RSA root and an
// intermediate CA under it, issuing users' signing and key-management certificates with the
// extensions a Korean PKI certificate carries, and keeping the revocation list. Its services (HTTP,
// OCSP, LDAP, CMP) are in the classes beside it. Tests call this API to have certificates made.
package com.soltato.standin.ca;

import com.soltato.standin.EncryptedKeys;
import com.soltato.standin.Names;
import com.soltato.standin.Natives;
import com.soltato.standin.ShadowRandom;
import com.soltato.standin.Vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInCA {

	public static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.410.200004.5.1.1.5");
	public static final String NOTICE = "이 인증서는 시험용 인증서입니다";
	public static final int SIGN_USAGE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
	public static final int KM_USAGE = KeyUsage.keyEncipherment;
	private static final long DAY = 24L * 3600 * 1000;

	/** A user's two certificates (DER) and keys: encrypted (Pkcs5's format) and plain PKCS#8. */
	public static class User {
		public byte[] signCert, signKey, signPkcs8, kmCert, kmKey, kmPkcs8, random;
	}

	public final String organization;
	/** "http://127.0.0.1:port": the CRLDP, AIA and OCSP URLs of the certificates point here. */
	public final String baseUrl;
	private final KeyPair rootKeys;
	private final KeyPair caKeys;
	private final X509Certificate rootCert;
	private final X509Certificate caCert;
	private BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
	private final Map<BigInteger, Date> revoked = new LinkedHashMap<BigInteger, Date>();
	/** The CRLReason value of each revoked serial number. */
	private final Map<BigInteger, Integer> reasons = new LinkedHashMap<BigInteger, Integer>();

	/** A CA whose root and intermediate carry o=organization, its URLs on 127.0.0.1:httpPort. */
	public StandInCA(String organization, int httpPort) throws Exception {
		this.organization = organization;
		this.baseUrl = "http://127.0.0.1:" + httpPort;
		rootKeys = newKeyPair();
		caKeys = newKeyPair();
		Date now = new Date();
		String rootDn = "cn=" + organization + " Root CA,o=" + organization + ",c=kr";
		rootCert = build(Names.parse(rootDn), rootKeys.getPublic(), Names.parse(rootDn), rootKeys, null,
				KeyUsage.keyCertSign | KeyUsage.cRLSign, true, null, new Date(now.getTime() - DAY),
				new Date(now.getTime() + 3650 * DAY), null);
		caCert = build(Names.parse("cn=" + organization + " CA,ou=AccreditedCA,o=" + organization + ",c=kr"),
				caKeys.getPublic(), Names.parse(rootDn), rootKeys, rootCert, KeyUsage.keyCertSign | KeyUsage.cRLSign,
				true, "/arl", new Date(now.getTime() - DAY), new Date(now.getTime() + 1825 * DAY), null);
	}

	/** A free TCP port of this machine, for a service the test starts afterwards. */
	public static int freePort() throws java.io.IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", Natives.BC);
		gen.initialize(2048, ShadowRandom.RANDOM);
		return gen.generateKeyPair();
	}

	public X509Certificate rootCert() {
		return rootCert;
	}

	public X509Certificate caCert() {
		return caCert;
	}

	public KeyPair rootKeys() {
		return rootKeys;
	}

	public KeyPair caKeys() {
		return caKeys;
	}

	/**
	 * A user's signing and key-management certificates for subjectDn ("cn=...,ou=...,o=...,c=kr"), with
	 * the real name, the VID when idn is set, and the keys encrypted under password (SEED).
	 */
	public User issueUser(String subjectDn, String realName, String idn, String password) throws Exception {
		User user = new User();
		KeyPair sign = newKeyPair();
		KeyPair km = newKeyPair();
		byte[] vid = null;
		user.signPkcs8 = sign.getPrivate().getEncoded();
		if (idn != null) {
			user.random = new byte[20];
			ShadowRandom.RANDOM.nextBytes(user.random);
			vid = virtualID("SHA256", idn, user.random);
			user.signPkcs8 = Vid.withRandom(user.signPkcs8, user.random);
		}
		Date now = new Date();
		Date from = new Date(now.getTime() - DAY);
		Date to = new Date(now.getTime() + 365 * DAY);
		user.signCert = certify(subjectDn, sign.getPublic(), SIGN_USAGE, realName, vid, from, to).getEncoded();
		user.kmCert = certify(subjectDn, km.getPublic(), KM_USAGE, realName, null, from, to).getEncoded();
		user.kmPkcs8 = km.getPrivate().getEncoded();
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		user.signKey = EncryptedKeys.encrypt(user.signPkcs8, pw, 48);
		user.kmKey = EncryptedKeys.encrypt(user.kmPkcs8, pw, 48);
		return user;
	}

	/** virtualID = H(H(HashContent)) of idn and random. */
	public static byte[] virtualID(String hashName, String idn, byte[] random) throws Exception {
		return Vid.hash(hashName, Vid.hashedR(hashName, idn.getBytes(StandardCharsets.US_ASCII), random));
	}

	/**
	 * A user certificate from the intermediate CA for the key, with the key usage bits, the real name
	 * (SubjectAltName, with the SHA-256 VID when virtualID is set), valid from notBefore to notAfter.
	 */
	public synchronized X509Certificate certify(String subjectDn, PublicKey key, int keyUsage, String realName,
			byte[] virtualID, Date notBefore, Date notAfter) throws Exception {
		Extension san = realName == null ? null : Vid.subjectAltName(realName, "SHA256", virtualID);
		return build(Names.parse(subjectDn), key, X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
				caKeys, caCert, keyUsage, false, "/crl", notBefore, notAfter, san);
	}

	/** A certificate from the intermediate CA for the key, with one more extension (e.g. a TSA's extended key usage). */
	public X509Certificate certify(String subjectDn, PublicKey key, int keyUsage, Extension extra, Date notBefore,
			Date notAfter) throws Exception {
		return build(Names.parse(subjectDn), key, X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
				caKeys, caCert, keyUsage, false, "/crl", notBefore, notAfter, extra);
	}

	private synchronized X509Certificate build(X500Name subject, PublicKey key, X500Name issuer, KeyPair issuerKeys,
			X509Certificate issuerCert, int keyUsage, boolean ca, String crlPath, Date notBefore, Date notAfter,
			Extension san) throws Exception {
		serial = serial.add(BigInteger.ONE);
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, key);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
		b.addExtension(Extension.authorityKeyIdentifier, false,
				utils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		if (ca)
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		if (issuerCert != null) {
			PolicyQualifierInfo cps = new PolicyQualifierInfo(baseUrl + "/cps.html");
			PolicyQualifierInfo notice = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice,
					new UserNotice((NoticeReference) null, new DisplayText(DisplayText.CONTENT_TYPE_BMPSTRING, NOTICE)));
			b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(
					new PolicyInformation(POLICY, new DERSequence(new ASN1Encodable[] { cps, notice }))));
			GeneralName crlUri = new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + crlPath);
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(crlUri)), null, null) }));
			String issuerFile = issuerCert == rootCert ? "/root.der" : "/ca.der";
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
					new AccessDescription(AccessDescription.id_ad_caIssuers,
							new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(baseUrl + issuerFile))),
					new AccessDescription(AccessDescription.id_ad_ocsp,
							new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(baseUrl + "/ocsp"))) }));
		}
		if (san != null)
			b.addExtension(san);
		return new JcaX509CertificateConverter().setProvider(Natives.BC)
				.getCertificate(b.build(signer(issuerKeys.getPrivate())));
	}

	public static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").setProvider(Natives.BC).build(key);
	}

	/** Revokes a serial number for keyCompromise: it shows in the CRL (user certificates) or ARL (CA certificates) and OCSP. */
	public synchronized void revoke(BigInteger serialNumber) {
		revoke(serialNumber, CRLReason.keyCompromise);
	}

	/** Revokes a serial number with a CRLReason value, which its CRL or ARL entry and OCSP status show. */
	public synchronized void revoke(BigInteger serialNumber, int reason) {
		revoked.put(serialNumber, new Date());
		reasons.put(serialNumber, reason);
	}

	/** The CRLReason value of a revoked serial number. */
	public synchronized int reason(BigInteger serialNumber) {
		return reasons.get(serialNumber);
	}

	public synchronized boolean isRevoked(BigInteger serialNumber) {
		return revoked.containsKey(serialNumber);
	}

	/** The intermediate CA's CRL of revoked user certificates (DER). */
	public byte[] crl() throws Exception {
		return revocationList(caCert, caKeys);
	}

	/** The root's ARL of revoked CA certificates (DER). */
	public byte[] arl() throws Exception {
		return revocationList(rootCert, rootKeys);
	}

	private synchronized byte[] revocationList(X509Certificate issuer, KeyPair keys) throws Exception {
		Date now = new Date();
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), now);
		b.setNextUpdate(new Date(now.getTime() + DAY));
		for (Map.Entry<BigInteger, Date> e : revoked.entrySet())
			b.addCRLEntry(e.getKey(), e.getValue(), reasons.get(e.getKey()));
		b.addExtension(Extension.authorityKeyIdentifier, false,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(keys.getPublic()));
		X509CRLHolder crl = b.build(signer(keys.getPrivate()));
		return crl.getEncoded();
	}
}

// Stand-in for the native library's cert.CertPathValidator natives: path building (given CA
// certificates, trusted roots, CA certificates fetched from AIA URLs), signature, validity, CA
// constraint and key usage checks, and revocation by the CRL (users) and ARL (CA certificates)
// fetched from the CRLDP. Codes: 1518 validity ("expired"), 1519 usage, 1525 revoked, 1544 no root,
// 1503 no CRLDP, 1517 any other failure.
package com.soltato.standin;

import com.soltato.dstoolkit.cert.CertPathValidator;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.util.Utility;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(CertPathValidator.class)
public class ShadowCertPathValidator {

	/** CA certificates fetched from AIA URLs, kept for later calls when useCache is on. */
	private static final Map<String, X509Certificate> CACHE = new ConcurrentHashMap<String, X509Certificate>();

	@RealObject
	private CertPathValidator real;

	@Implementation
	protected int _simpleVerify(int verifyRange, String[] caCerts, int caCertCnt, byte[] cert) {
		try {
			List<X509Certificate> pool = decode(caCerts, caCertCnt);
			List<X509Certificate> path = path(Natives.certificate(cert), pool, false, false);
			if ((verifyRange & CertPathValidator.CERT_VERIFY_ONLY_USER) == 0 && !selfSigned(path.get(path.size() - 1)))
				throw Natives.error(1544, "No self-signed CA certificate ends the path of " + name(path.get(0)) + ".");
			check(verifyRange, path, !pool.isEmpty());
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	@Implementation
	protected int _verify(String confFilePath, String[] rootCerts, int rootCertCnt, int verifyRange, boolean useCache,
			int revokationCheck, int certUsage, byte[] cert) {
		try {
			List<X509Certificate> roots = decode(rootCerts, rootCertCnt);
			List<X509Certificate> path = path(Natives.certificate(cert), roots, true, useCache);
			if ((verifyRange & CertPathValidator.CERT_VERIFY_ONLY_USER) == 0 && !roots.contains(path.get(path.size() - 1)))
				throw Natives.error(1544, "No trusted root ends the path of " + name(path.get(0)) + ".");
			check(verifyRange, path, true);
			boolean[] ku = path.get(0).getKeyUsage();
			if (ku != null && (certUsage == CertPathValidator.CERT_SIGN && !ku[0] && !ku[1]
					|| certUsage == CertPathValidator.CERT_KM && !ku[2]))
				throw Natives.error(1519, "The key usage of " + name(path.get(0)) + " doesn't allow this use.");
			if ((revokationCheck & CertPathValidator.REVOKE_CHECK_CRL) != 0 && path.size() > 1)
				revocation(path.get(0), path.get(1), Utility.DATA_CRL);
			for (int i = 1; (revokationCheck & CertPathValidator.REVOKE_CHECK_ARL) != 0 && i < path.size() - 1; i++)
				revocation(path.get(i), path.get(i + 1), Utility.DATA_ARL);
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	private static List<X509Certificate> decode(String[] base64, int count) throws DSToolkitException {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (int i = 0; i < count; i++)
			certs.add(Natives.certificate(java.util.Base64.getMimeDecoder().decode(base64[i])));
		return certs;
	}

	static String name(X509Certificate c) {
		return Names.text(c.getSubjectX500Principal().getEncoded());
	}

	private static boolean signs(X509Certificate issuer, X509Certificate c) {
		try {
			c.verify(issuer.getPublicKey(), Natives.BC);
			return issuer.getSubjectX500Principal().equals(c.getIssuerX500Principal());
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean selfSigned(X509Certificate c) {
		return signs(c, c);
	}

	/**
	 * cert, its issuer, ... up to a self-signed certificate or one whose issuer is neither in the pool
	 * nor (when aia) at its AIA URL. An issuer of the right name that doesn't sign is taken
	 * only when none does, so that the signature check reports it.
	 */
	private static List<X509Certificate> path(X509Certificate cert, List<X509Certificate> pool, boolean aia,
			boolean useCache)
			throws DSToolkitException {
		List<X509Certificate> path = new ArrayList<X509Certificate>();
		for (X509Certificate c = cert; c != null && path.size() < 10; ) {
			path.add(c);
			if (selfSigned(c))
				break;
			X509Certificate named = null, issuer = null;
			for (X509Certificate p : pool) {
				if (signs(p, c))
					issuer = p;
				else if (p.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
					named = p;
			}
			c = issuer != null ? issuer : named != null ? named : aia ? issuerByAia(c, useCache) : null;
		}
		return path;
	}

	/** The issuer of c from its AIA caIssuers URL (or the cache), null when it has none. */
	public static X509Certificate issuerByAia(X509Certificate c, boolean useCache) throws DSToolkitException {
		byte[] ext = c.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (ext == null)
			return null;
		for (AccessDescription ad : AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(ext).getOctets())
				.getAccessDescriptions()) {
			if (!ad.getAccessMethod().equals(AccessDescription.id_ad_caIssuers)
					|| ad.getAccessLocation().getTagNo() != GeneralName.uniformResourceIdentifier)
				continue;
			String url = ad.getAccessLocation().getName().toString();
			X509Certificate issuer = useCache ? CACHE.get(url) : null;
			if (issuer == null || !signs(issuer, c)) {
				try {
					issuer = Natives.certificate(ShadowUtility.fetch(url, Utility.DATA_CA_CERT));
				} catch (DSToolkitException e) {
					throw Natives.error(1544, "The issuer of " + name(c) + " can't be fetched: " + e.getMessage());
				}
				if (useCache)
					CACHE.put(url, issuer);
			}
			return issuer;
		}
		return null;
	}

	/**
	 * Validity and signature (or one of them, as the range's SIGNATURE and VALIDITY bits say) and the
	 * CA constraints along the path; with ONLY_USER the certificate alone. The signature of a
	 * certificate whose issuer isn't there is an error when CA certificates were given.
	 */
	private static void check(int range, List<X509Certificate> path, boolean issuerExpected) throws DSToolkitException {
		boolean sig = (range & CertPathValidator.CERT_VERIFY_SIGNATURE) != 0 || (range & CertPathValidator.CERT_VERIFY_VALIDITY) == 0;
		boolean validity = (range & CertPathValidator.CERT_VERIFY_VALIDITY) != 0 || (range & CertPathValidator.CERT_VERIFY_SIGNATURE) == 0;
		boolean onlyUser = (range & CertPathValidator.CERT_VERIFY_ONLY_USER) != 0;
		Date now = new Date();
		for (int i = 0; i < (onlyUser ? 1 : path.size()); i++) {
			X509Certificate c = path.get(i);
			if (validity) {
				try {
					c.checkValidity(now);
				} catch (CertificateExpiredException e) {
					throw Natives.error(1518, "The certificate " + name(c) + " expired on " + c.getNotAfter() + ".");
				} catch (CertificateNotYetValidException e) {
					throw Natives.error(1518, "The certificate " + name(c) + " is not valid before " + c.getNotBefore() + ".");
				}
			}
			X509Certificate issuer = i + 1 < path.size() ? path.get(i + 1) : selfSigned(c) ? c : null;
			if (sig && (issuer == null ? issuerExpected : !signs(issuer, c)))
				throw Natives.error(1517, "The signature of " + name(c) + " doesn't verify with its issuer's key.");
			boolean[] ku = c.getKeyUsage();
			if (i > 0 && (c.getBasicConstraints() < i - 1 || ku != null && !ku[5]))
				throw Natives.error(1517, "The certificate " + name(c) + " may not issue the certificates below it.");
		}
	}

	/** 1525 when the CRL (or ARL) at c's CRLDP, signed by issuer, lists c. */
	private static void revocation(X509Certificate c, X509Certificate issuer, int dataType) throws DSToolkitException {
		byte[] ext = c.getExtensionValue(Extension.cRLDistributionPoints.getId());
		String url = null;
		for (DistributionPoint dp : ext == null ? new DistributionPoint[0]
				: CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getDistributionPoints()) {
			if (dp.getDistributionPoint() != null && dp.getDistributionPoint().getType() == 0)
				for (GeneralName g : GeneralNames.getInstance(dp.getDistributionPoint().getName()).getNames())
					if (url == null && g.getTagNo() == GeneralName.uniformResourceIdentifier)
						url = g.getName().toString();
		}
		if (url == null)
			throw Natives.error(1503, "The certificate " + name(c) + " has no CRL distribution point.");
		X509CRLEntry entry;
		try {
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", Natives.BC)
					.generateCRL(new ByteArrayInputStream(ShadowUtility.fetch(url, dataType)));
			crl.verify(issuer.getPublicKey(), Natives.BC);
			entry = crl.getRevokedCertificate(c);
		} catch (Exception e) {
			throw Natives.error(1517, "The revocation list at " + url + " can't be used. " + Natives.text(e));
		}
		if (entry != null)
			throw Natives.error(1525, "The certificate " + name(c) + " was revoked on " + entry.getRevocationDate() + ".");
	}
}

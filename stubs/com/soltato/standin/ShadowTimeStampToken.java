// Stand-in for the native library's tsa.TimeStampToken natives: an RFC 3161 token (CMS SignedData
// ContentInfo DER) read into the fields the getters return, and checked against data (MD5 imprints too).
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.tsa.TimeStampToken;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@Implements(TimeStampToken.class)
public class ShadowTimeStampToken {

	/** The message imprint hashes a token may use: those Bouncy Castle's TSP allows, and MD5, which the toolkit offers. */
	public static final Set<ASN1ObjectIdentifier> IMPRINT_HASHES = new HashSet<ASN1ObjectIdentifier>(TSPAlgorithms.ALLOWED);

	static {
		IMPRINT_HASHES.add(TSPAlgorithms.MD5);
	}

	@RealObject
	private TimeStampToken real;

	@Implementation
	protected void _getInfo(byte[] tst) throws DSToolkitException {
		org.bouncycastle.tsp.TimeStampToken token = token(tst);
		TimeStampTokenInfo info = token.getTimeStampInfo();
		X509CertificateHolder cert = tsaCert(token);
		X500Name tsa = cert != null ? cert.getSubject()
				: info.getTsa() == null ? null : X500Name.getInstance(info.getTsa().getName());
		if (tsa != null) {
			RDN[] cn = tsa.getRDNs(BCStyle.CN);
			set("cnBuff", cn.length == 0 ? "" : IETFUtils.valueToString(cn[0].getFirst().getValue()));
			set("dnBuff", Names.text(tsa));
		}
		set("policyBuff", info.getPolicy().getId());
		set("hashAlgBuff", Natives.hashName(info.getHashAlgorithm()));
		long millis = info.getGenTime().getTime();
		set("genTimeBuff", millis / 1000);
		set("genTime_microBuff", millis % 1000 * 1000);
		set("serialNumBuff", info.getSerialNumber().toByteArray());
		set("nonceBuff", info.getNonce() == null ? null : info.getNonce().toByteArray());
		set("msgImprintBuff", info.getMessageImprintDigest());
		try {
			set("tsaCertBuff", cert == null ? null : cert.getEncoded());
		} catch (java.io.IOException e) {
			throw Natives.error(1501, Natives.text(e));
		}
	}

	@Implementation
	protected void _verify(byte[] data, byte[] tst) throws DSToolkitException {
		if (data == null)
			throw Natives.error(1004, "The data is empty.");
		org.bouncycastle.tsp.TimeStampToken token = token(tst);
		X509CertificateHolder cert = tsaCert(token);
		if (cert == null)
			throw Natives.error(3005, "The time stamp token holds no TSA certificate.");
		try {
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Natives.BC).build(cert), IMPRINT_HASHES);
		} catch (Exception e) {
			throw Natives.error(5009, "The time stamp token's signature does not check. " + Natives.text(e));
		}
		TimeStampTokenInfo info = token.getTimeStampInfo();
		if (!Arrays.equals(Vid.hash(Natives.hashName(info.getHashAlgorithm()), data), info.getMessageImprintDigest()))
			throw Natives.error(5009, "The data's hash differs from the time stamp token's message imprint.");
	}

	private void set(String field, Object value) {
		ReflectionHelpers.setField(real, field, value);
	}

	private static org.bouncycastle.tsp.TimeStampToken token(byte[] tst) throws DSToolkitException {
		try {
			return new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(tst));
		} catch (Exception e) {
			throw Natives.error(3003, "The time stamp token can't be decoded. " + Natives.text(e));
		}
	}

	private static X509CertificateHolder tsaCert(org.bouncycastle.tsp.TimeStampToken token) {
		Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
		return certs.isEmpty() ? null : certs.iterator().next();
	}
}

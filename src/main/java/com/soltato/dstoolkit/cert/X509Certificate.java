/*
 * Wraps an encoded certificate held as bytes and reads its fields, or checks an identity against
 * it, through native methods. Most public methods pass the stored bytes to a matching native call
 * that returns an int code. After a failure, the message is read from errBuff and thrown as
 * DSToolkitException. Otherwise the method reads its result from one of the shared fields intBuff,
 * longBuff, binBuff, strBuff or strBuff2, so each result must be read right after its own call.
 * Byte results that become text are decoded as KSC5601, with the platform default charset as
 * fallback.
 */
package com.soltato.dstoolkit.cert;

import com.soltato.dstoolkit.crypto.PublicKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

public class X509Certificate {
	/**
	 * Holds the caller's array itself, not a copy, so later changes by the caller reach every
	 * native call and getCert.
	 */
	private byte[] cert = null;

	/**
	 * intBuff is read only by getVersion; longBuff holds seconds and is read by both date getters.
	 */
	private int intBuff = 0;

	private long longBuff = 0;

	/**
	 * binBuff carries byte results: the hashed random, serial number bytes, key bytes and the
	 * encoded DN and extension text.
	 */
	private byte[] binBuff = null;

	/**
	 * strBuff serves the algorithm, key usage and key ID getters; strBuff2 is read only together
	 * with strBuff to build a PublicKey.
	 */
	private String strBuff = "";

	private String strBuff2 = "";

	/**
	 * 인증서 바이트로 객체를 생성한다.
	 * 
	 * @param cert
	 * @throws DSToolkitException
	 */
	public X509Certificate(byte[] cert) throws DSToolkitException {
		// Rejecting null and zero-length input here means every native call later receives a
		// non-empty array.
		if (cert == null || cert.length == 0)
			throw new DSToolkitException(
					"The cert is empty. You must input a value for it.");

		this.cert = cert;
	}

	/**
	 * 인증서를 생성한다.
	 * 
	 * @param cert
	 * @return 인증서
	 * @throws DSToolkitException
	 */
	public static X509Certificate getInstance(byte[] cert)
			throws DSToolkitException {
		return new X509Certificate(cert);
	}

	/**
	 * byte[] 형태로 저장된 인증서를 반환한다.
	 * 
	 * @return 인증서 바이트
	 */
	public byte[] getCert() {
		return cert;
	}

	/**
	 * 주어진 Identity와 Random을 이용하여 HashedRandom값을 산출한다.
	 * 
	 * @param idn
	 *            Identity
	 * @param random
	 *            Random(VID 생성시 사용한 Random)
	 * @return 해쉬된 난수
	 * @throws DSToolkitException
	 */
	public byte[] getHashedR(byte[] idn, byte[] random)
			throws DSToolkitException {
		if (idn == null || idn.length == 0)
			throw new DSToolkitException(
					"The idn is empty. You must input a value for it.");

		if (random == null || random.length == 0)
			throw new DSToolkitException(
					"The random is empty. You must input a value for it.");

		if (_getHashedR(cert, idn, random) > 0)
			throw new DSToolkitException(errBuff2String());

		// The hashed value comes back in binBuff, the same field several other getters read.
		return binBuff;
	}

	/**
	 * 주어진 Identity와 Random을 이용하여 HashedRandom값을 산출한다.
	 * 
	 * @param idn
	 *            Identity이름
	 * @param random
	 *            Random(VID 생성시 사용한 Random)
	 * @return 해쉬된 난수
	 * @throws DSToolkitException
	 */
	public byte[] getHashedR(String idn, byte[] random)
			throws DSToolkitException {
		// getBytes uses the platform default charset, so the identity bytes depend on it. A null
		// idn throws NullPointerException here. An empty idn yields an empty array, which the byte
		// overload rejects.
		return getHashedR(idn.getBytes(), random);
	}

	/**
	 * identity가 없는 VID의 검증을 수행한다.
	 * 
	 * @param random
	 *            Random(VID 생성시 사용한 Random)
	 * @throws DSToolkitException
	 */
	public void verifyVID(byte[] random) throws DSToolkitException {
		// Passes a zero-length identity array and does no Java-side check of random.
		if (_verifyVID(cert, "".getBytes(), random) > 0)
			throw new DSToolkitException(errBuff2String());
	}

	/**
	 * 주어진 Identity와 Random을 이용하여 VID의 검증을 수행한다.
	 * 
	 * @param idn
	 *            Identity
	 * @param random
	 *            Random(VID 생성시 사용한 Random)
	 * @throws DSToolkitException
	 */
	public void verifyVID(byte[] idn, byte[] random) throws DSToolkitException {
		if (idn == null || idn.length == 0)
			throw new DSToolkitException(
					"The idn is empty. You must input a value for it.");

		if (random == null || random.length == 0)
			throw new DSToolkitException(
					"The random is empty. You must input a value for it.");

		if (_verifyVID(cert, idn, random) > 0)
			throw new DSToolkitException(errBuff2String());
	}

	/**
	 * 주어진 Identity와 Random을 이용하여 VID의 검증을 수행한다.
	 * 
	 * @param idn
	 *            Identity이름
	 * @param random
	 *            Random(VID 생성시 사용한 Random)
	 * @throws DSToolkitException
	 */
	public void verifyVID(String idn, byte[] random) throws DSToolkitException {
		// The same charset and null rules apply as in the String form of getHashedR.
		verifyVID(idn.getBytes(), random);
	}

	public int getVersion() throws DSToolkitException {
		// Only a positive code raises the exception; zero or below counts as success.
		if (_getVersion(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		return intBuff;
	}

	public java.math.BigInteger getSerialNumber() throws DSToolkitException {
		if (_getSerialNumber(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		// BigInteger reads binBuff as big-endian two's complement. For example, bytes 0x01 0x00
		// give 256, and a first byte of 0x80 or more gives a negative value.
		return new java.math.BigInteger(binBuff);
	}

	public String getSigAlgName() throws DSToolkitException {
		if (_getSigAlgName(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		return strBuff;
	}

	public String getIssuerDN() throws DSToolkitException {
		if (_getIssuerDN(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		try {
			// The KSC5601 decode with default-charset fallback recurs in each text getter below.
			return new String(binBuff, "KSC5601");
		} catch (UnsupportedEncodingException exp) {
			return new String(binBuff);
		}
	}

	public java.util.Date getNotBefore() throws DSToolkitException {
		if (_getNotBefore(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		// Seconds are scaled to milliseconds, so 1000000000 becomes 1000000000000 ms since the
		// epoch.
		return new java.util.Date(longBuff * 1000);
	}

	public java.util.Date getNotAfter() throws DSToolkitException {
		if (_getNotAfter(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		// This reads the same longBuff as getNotBefore, so each date must come from its own call.
		return new java.util.Date(longBuff * 1000);
	}

	public String getSubjectDN() throws DSToolkitException {
		if (_getSubjectDN(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		try {
			return new String(binBuff, "KSC5601");
		} catch (UnsupportedEncodingException exp) {
			return new String(binBuff);
		}
	}

	public PublicKey getSubjectPublicKeyInfo() throws DSToolkitException {
		if (_getSubjectPublicKeyInfo(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		// The key is built from three buffers at once, passed in the order strBuff, strBuff2,
		// binBuff.
		return new PublicKey(strBuff, strBuff2, binBuff);
	}

	public String getKeyUsage() throws DSToolkitException {
		if (_getKeyUsage(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		return strBuff;
	}

	public String getCertPolicy(boolean isTransBinToOIDStr)
			throws DSToolkitException {
		// The flag goes straight to the native call; the result is decoded the same way either
		// way.
		if (_getCertPolicy(cert, isTransBinToOIDStr) > 0)
			throw new DSToolkitException(errBuff2String());

		try {
			return new String(binBuff, "KSC5601");
		} catch (UnsupportedEncodingException exp) {
			return new String(binBuff);
		}
	}

	public String getSubjectAltName() throws DSToolkitException {
		if (_getSubjectAltName(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		try {
			return new String(binBuff, "KSC5601");
		} catch (UnsupportedEncodingException exp) {
			return new String(binBuff);
		}
	}

	public String getRealName() throws DSToolkitException {
		if (_getSubjectAltName_IdentifyData_RealName(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		try {
			return new String(binBuff, "KSC5601");
		} catch (UnsupportedEncodingException exp) {
			return new String(binBuff);
		}
	}

	public String getAuthorityKeyID() throws DSToolkitException {
		if (_getAuthorityKeyID(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		return strBuff;
	}

	public String getSubjectKeyID() throws DSToolkitException {
		if (_getSubjectKeyID(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		return strBuff;
	}

	public String getCRLDP() throws DSToolkitException {
		if (_getCRLDP(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		try {
			return new String(binBuff, "KSC5601");
		} catch (UnsupportedEncodingException exp) {
			return new String(binBuff);
		}
	}

	public String getAIA() throws DSToolkitException {
		if (_getAIA(cert) > 0)
			throw new DSToolkitException(errBuff2String());

		try {
			return new String(binBuff, "KSC5601");
		} catch (UnsupportedEncodingException exp) {
			return new String(binBuff);
		}
	}

	private native int _getHashedR(byte[] cert, byte[] idn, byte[] random);

	private native int _verifyVID(byte[] cert, byte[] idn, byte[] random);

	private native int _getVersion(byte[] cert);

	private native int _getSerialNumber(byte[] cert);

	private native int _getSigAlgName(byte[] cert);

	private native int _getIssuerDN(byte[] cert);

	private native int _getNotBefore(byte[] cert);

	private native int _getNotAfter(byte[] cert);

	private native int _getSubjectDN(byte[] cert);

	private native int _getSubjectPublicKeyInfo(byte[] cert);

	private native int _getKeyUsage(byte[] cert);

	private native int _getCertPolicy(byte[] cert, boolean isTransBinToOIDStr);

	private native int _getSubjectAltName(byte[] cert);

	private native int _getSubjectAltName_IdentifyData_RealName(byte[] cert);

	private native int _getAuthorityKeyID(byte[] cert);

	private native int _getSubjectKeyID(byte[] cert);

	private native int _getCRLDP(byte[] cert);

	private native int _getAIA(byte[] cert);

	private byte[] errBuff;

	private String errBuff2String() {
		try {
			// Decodes the native failure message, falling back to the platform default charset.
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException exp) {
			return new String(errBuff);
		}
	}
}

package com.soltato.dstoolkit.cert;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.exception.RevokedCertException;
import com.soltato.dstoolkit.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

/**
 * Settings are kept in fields and handed to native verification on every validate call. Root and
 * CA lists only grow; no entry can be removed.
 */
public class CertPathValidator {
	/**
	 * 인증서의 사용 용도가 서명(sign)임을 지정한다.
	 */
	public static final int CERT_SIGN = 1;

	/**
	 * 인증서의 사용 용도가 키교환(Key Management)임을 지정한다.
	 */
	public static final int CERT_KM = 2;

	/**
	 * 사용자 인증서에 대한 완전 인증경로 검증을 지정한다. <br>
	 * 즉, 신뢰하는 루트 인증기관까지 검증한다.
	 * 
	 * @see #CertPathValidator(int verifyRange)
	 * @see #setVerifyRange(int verifyRange)
	 * 
	 */
	public static final int CERT_VERIFY_FULL_PATH = 1;

	/**
	 * 사용자 인증서에 대한 자신 검증만을 지정한다.
	 * 
	 * @see #CertPathValidator(int verifyRange)
	 * @see #setVerifyRange(int verifyRange)
	 */
	public static final int CERT_VERIFY_ONLY_USER = 4;

	/**
	 * 서명 검증을 지정한다.
	 * 
	 * @see #CertPathValidator(int verifyRange)
	 * @see #setVerifyRange(int verifyRange)
	 */
	public static final int CERT_VERIFY_SIGNATURE = 0x100;

	/**
	 * 시간 유효성 검증을 지정한다.
	 * 
	 * @see #CertPathValidator(int verifyRange)
	 * @see #setVerifyRange(int verifyRange)
	 */
	public static final int CERT_VERIFY_VALIDITY = 0x200;

	/**
	 * 폐지 확인을 하지 않는다.
	 * 
	 * @see #setRevokationCheck(int revokationCheck)
	 */
	public static final int REVOKE_CHECK_NONE = 0;

	/**
	 * ARL을 통해 폐지 확인을 한다.
	 * 
	 * @see #setRevokationCheck(int revokationCheck)
	 */
	public static final int REVOKE_CHECK_ARL = 1;

	/**
	 * CRL을 통해 폐지 확인을 한다.
	 * 
	 * @see #setRevokationCheck(int revokationCheck)
	 */
	public static final int REVOKE_CHECK_CRL = 2;

	/**
	 * The range values are distinct bits (1, 4, 0x100, 0x200), so they can be combined, e.g. 1 |
	 * 0x200 = 0x201. Every constructor assigns this field.
	 */
	private int verifyRange = 0;

	/**
	 * 0 is REVOKE_CHECK_NONE, so only the confFilePath constructor turns revocation checking on by
	 * default.
	 */
	private int revokationCheck = 0;

	private boolean useCache = true;

	/**
	 * Allocated on the first addTrustedRootCert. Slots past rootCertCnt stay null, and the count
	 * is passed to native code alongside the array.
	 */
	private String rootCerts[] = null;

	private int rootCertCnt = 0;

	private String caCerts[];

	private int caCertCnt;

	/**
	 * Empty unless the String constructor sets it; validate passes it to native code as is.
	 */
	private String confFilePath = "";

	/**
	 * CertPathValidator를 초기화한다. 초기화 시 기본적인 검증범위는 CERT_VERIFY_FULL_PATH (신뢰하는
	 * 루트 인증기관까지 전체검증) 이다.
	 * 
	 * @see #CertPathValidator(int verifyRange)
	 * @see #validate(int certUsage, X509Certificate certificate)
	 */
	public CertPathValidator() {
		verifyRange = CERT_VERIFY_FULL_PATH;
	}

	/**
	 * 설정 파일 경로를 지정하는 CertPathValidator 생성자이다.<br>
	 * 검증범위는 CERT_VERIFY_FULL_PATH, 폐지 확인은 ARL과 CRL 모두로 설정된다.
	 * 
	 * @param confFilePath
	 *            설정 파일 경로를 지정한다.
	 * @throws DSToolkitException
	 *             경로가 비었을 때.
	 */
	public CertPathValidator(String confFilePath) throws DSToolkitException {
		if (confFilePath == null || confFilePath.length() == 0)
			throw new DSToolkitException(
					"The confFilePath is empty. You must input a value for it.");

		this.confFilePath = confFilePath;

		// 자동 설정
		verifyRange = CertPathValidator.CERT_VERIFY_FULL_PATH;
		// ARL | CRL = 1 | 2 = 3, so both checks are requested.
		revokationCheck = CertPathValidator.REVOKE_CHECK_ARL
				| CertPathValidator.REVOKE_CHECK_CRL;
	}

	/**
	 * CertPathValidator를 verifyRange [인증서의 검증범위]로 초기화한다.
	 * 
	 * @param verifyRange
	 *            인증서의 검증범위를 지정한다.
	 *            <p>
	 *            <blockquote><i>CertPathValidator.CERT_VERIFY_FULL_PATH</i>
	 *            <br>
	 *            사용자 인증서에 대한 완전 인증경로 검증을 지정한다.
	 *            <p>
	 *            <i>CertPathValidator.CERT_VERIFY_ONLY_USER</i><br>
	 *            사용자 인증서에 대한 자신 검증만을 지정한다.
	 *            <p>
	 *            <i>CertPathValidator.CERT_VERIFY_SIGNATURE</i><br>
	 *            서명 검증을 지정한다.
	 *            </blockquote>
	 * 
	 * @see #setVerifyRange(int verifyRange)
	 * @see #setRevokationCheck(int revokationCheck)
	 */
	public CertPathValidator(int verifyRange) {
		this.verifyRange = verifyRange;
	}

	/**
	 * 인증서에 대한 검증범위를 설정한다.
	 * 
	 * @param verifyRange
	 *            인증서의 검증범위를 지정한다.
	 *            <p>
	 *            <blockquote><i>CertPathValidator.CERT_VERIFY_FULL_PATH</i>
	 *            <br>
	 *            사용자 인증서에 대한 완전 인증경로 검증을 지정한다.
	 *            <p>
	 *            <i>CertPathValidator.CERT_VERIFY_ONLY_USER</i><br>
	 *            사용자 인증서에 대한 자신 검증만을 지정한다.
	 *            <p>
	 *            <i>CertPathValidator.CERT_VERIFY_SIGNATURE</i><br>
	 *            서명 검증을 지정한다.
	 *            </blockquote>
	 * 
	 * @see #CertPathValidator(int verifyRange)
	 */
	public void setVerifyRange(int verifyRange) {
		this.verifyRange = verifyRange;
	}

	/**
	 * 인증서에 대한 폐지목록 적용방법을 설정한다.
	 * 
	 * @param revokationCheck
	 *            <p>
	 *            <blockquote><i>CertPathValidator.REVOKE_CHECK_NONE</i> :
	 *            폐지목록 검증 수행 안함.</blockquote>
	 *            <p>
	 *            <blockquote><i>CertPathValidator.REVOKE_CHECK_ARL</i>
	 *            :ARL을 사용하여 폐지목록을 검증한다.</blockquote>
	 *            <p>
	 *            <blockquote><i>CertPathValidator.REVOKE_CHECK_CRL</i>
	 *            :CRL을 사용하여 폐지목록을 검증한다.</blockquote>
	 * @see #setVerifyRange(int verifyRange)
	 */
	public void setRevokationCheck(int revokationCheck) {
		this.revokationCheck = revokationCheck;
	}

	/**
	 * 캐시 사용 여부를 설정한다.
	 * 
	 * @param useCache
	 *            - true or false
	 */
	public void useCache(boolean useCache) {
		this.useCache = useCache;
	}

	/**
	 * 신뢰하는 루트 인증서를 추가한다. 최대 10개까지 추가할 수 있다.
	 * 
	 * @param cert
	 * @throws DSToolkitException
	 */
	public void addTrustedRootCert(X509Certificate cert)
			throws DSToolkitException {
		if (cert == null)
			throw new DSToolkitException(
					"The rootCert is empty. You must input a value for it.");

		// Sized to 10; the 11th call throws before anything is stored.
		if (rootCerts == null) {
			rootCerts = new String[10];
			rootCertCnt = 0;
		}

		if (rootCertCnt == rootCerts.length)
			throw new DSToolkitException(
					"Can not appoint trusted root certification authority more than "
							+ rootCerts.length);

		Base64 b64 = new Base64();
		// Stored as Base64 text of the raw certificate bytes, not as the object.
		rootCerts[rootCertCnt++] = b64.encode(cert.getCert());
	}

	/**
	 * CA 인증서를 추가한다. 최대 20개까지 추가할 수 있다.
	 * 
	 * @param cert
	 * @throws DSToolkitException
	 */
	public void addCACert(X509Certificate cert) throws DSToolkitException {
		if (cert == null)
			throw new DSToolkitException(
					"The caCert is empty. You must input a value for it.");

		// Sized to 20; the 21st call throws before anything is stored.
		if (caCerts == null) {
			caCerts = new String[20];
			caCertCnt = 0;
		}

		if (caCertCnt == caCerts.length)
			throw new DSToolkitException(
					"Can not appoint trusted root certification authority more than "
							+ caCerts.length);

		Base64 b64 = new Base64();
		caCerts[caCertCnt++] = b64.encode(cert.getCert());
	}

	/**
	 * 설정한 정보를 적용하여 인증서 검증을 수행한다.
	 * 
	 * @param certUsage
	 *            <p>
	 *            <i>CertPathValidator.CERT_SIGN</i> 검증에 사용할 인증서가 사인 인증서임을
	 *            지정한다.</ br>
	 *            </p>
	 *            <p>
	 *            <i>CertPathValidator.CERT_KM</i> 검증에 사용할 인증서가 암호화 인증서임을 지정한다.
	 *            </p>
	 * @param cert
	 *            - 검증할 인증서
	 * @throws DSToolkitException
	 * @throws RevokedCertException
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public void validate(int certUsage, X509Certificate cert)
			throws DSToolkitException, RevokedCertException,
			CertificateExpiredException, CertificateNotYetValidException {
		if (cert == null)
			throw new DSToolkitException(
					"The cert is null. You must input a value for it.");

		// Without at least one trusted root the native call is never made.
		if (rootCertCnt == 0)
			throw new DSToolkitException("You must set trust root cert.");

		int errCode = _verify(confFilePath, rootCerts, rootCertCnt,
				verifyRange, useCache, revokationCheck, certUsage,
				cert.getCert());

		// Only positive codes are errors; 0 and negative values return normally.
		if (errCode > 0) {
			switch (errCode) {
			case 1518:
				// 1518 is split by message text. A match on the encoded marker or on "expired"
				// (any case) gives CertificateExpiredException; anything else gives
				// CertificateNotYetValidException.
				int expiredPos = -1;

				byte[] t_str = { (byte) 0xb8, (byte) 0xb8, (byte) 0xb7,
						(byte) 0xe1 };

				// If KSC5601 is unavailable the marker search is skipped and only the English word
				// decides.
				try {
					expiredPos = errBuff2String()
							.indexOf(new String(t_str, "KSC5601"));
				} catch (UnsupportedEncodingException exp) {
				}

				if (expiredPos == -1) {
					expiredPos = errBuff2String().toLowerCase().indexOf("expired");
				}

				if (expiredPos >= 0)
					throw new CertificateExpiredException(errBuff2String());
				else
					throw new CertificateNotYetValidException(errBuff2String());
			// 1525 maps to RevokedCertException. Every other positive code maps to
			// DSToolkitException with the native message.
			case 1525:
				throw new RevokedCertException(errBuff2String());
			default:
				throw new DSToolkitException(errBuff2String());
			}
		}
	}

	/**
	 * 설정한 CA 인증서를 적용하여 인증서 검증을 수행한다.
	 * 
	 * @param cert
	 *            - 검증할 인증서
	 * @throws DSToolkitException
	 * @throws RevokedCertException
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	public void validate(X509Certificate cert) throws DSToolkitException,
			RevokedCertException, CertificateExpiredException,
			CertificateNotYetValidException {
		if (cert == null)
			throw new DSToolkitException(
					"The cert is null. You must input a value for it.");

		// With the CERT_VERIFY_ONLY_USER bit set, alone or with other flags, no CA certificate is
		// required, and caCerts may then be null when passed on.
		if ((verifyRange & CERT_VERIFY_ONLY_USER) == 0 && caCertCnt == 0)
			throw new DSToolkitException("You must set ca cert.");

		int errCode = _simpleVerify(verifyRange, caCerts, caCertCnt,
				cert.getCert());

		if (errCode > 0) {
			switch (errCode) {
			// Same code mapping as validate(int, X509Certificate).
			case 1518:
				int expiredPos = -1;

				byte[] t_str = { (byte) 0xb8, (byte) 0xb8, (byte) 0xb7,
						(byte) 0xe1 };

				try {
					expiredPos = errBuff2String()
							.indexOf(new String(t_str, "KSC5601"));
				} catch (UnsupportedEncodingException exp) {
				}

				if (expiredPos == -1) {
					expiredPos = errBuff2String().toLowerCase().indexOf("expired");
				}

				if (expiredPos >= 0)
					throw new CertificateExpiredException(errBuff2String());
				else
					throw new CertificateNotYetValidException(errBuff2String());
			case 1525:
				throw new RevokedCertException(errBuff2String());
			default:
				throw new DSToolkitException(errBuff2String());
			}
		}
	}

	private native int _verify(String confFilePath, String rootCerts[],
			int rootCertCnt, int verifyRange, boolean useCache,
			int revokationCheck, int certUsage, byte[] cert);

	/**
	 * Never assigned in Java; it is read only after a native call reports an error.
	 */
	private byte[] errBuff;

	/**
	 * Decodes as KSC5601, falling back to the platform charset if that encoding is not supported.
	 */
	private String errBuff2String() {
		try {
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException exp) {
			return new String(errBuff);
		}
	}

	private native int _simpleVerify(int verifyRange, String caCerts[],
			int caCertCnt, byte[] cert);
}

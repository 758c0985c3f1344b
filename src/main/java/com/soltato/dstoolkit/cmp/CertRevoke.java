package com.soltato.dstoolkit.cmp;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/**
 * Revokes certificates over CMP, either in one step with revoke() or by generating an RR message
 * and then processing the RP reply.
 */
public class CertRevoke {
	String _ip;
	int _port;
	
	int _ca;
	int _reasonCode;
	int _hashAlg;
	String _ctx;
	byte[] _buff;
	byte[] errBuff;
	
	/**
	 * Reason values for setReasonCode. 0 is not among them and means no reason was set.
	 */
	public static int REASON_CODE_UNUSED = 1;
	public static int REASON_CODE_KEY_COMPROMISE = 2;
	public static int REASON_CODE_AFFILIATION_CHANGED = 3;
	public static int REASON_CODE_SUPERSEDED = 4;
	public static int REASON_CODE_CESSATION_OF_OPERATION = 5;
	public static int REASON_CODE_CERTIFICATE_HOLD = 6;
	public static int REASON_CODE_PRIVILEGE_WITHDRAWN = 7;
	
	public CertRevoke() {		
	}
	
	public CertRevoke(CA ca) {
		_ca = ca.toInt();
	}

	/**
	 * ra info를 설정한다.
	 * @param ip ip
	 * @param port port
	 */
	public void setCAInfo(String ip, int port) {
		_ip = ip;
		_port = port;
	}

	/**
	 * ca, ra info를 설정한다.
	 * @param ca ca 구분자
	 * @param ip ip
	 * @param port port
	 */
	public void setCAInfo(CA ca, String ip, int port) {
		_ca = ca.toInt();
		_ip = ip;
		_port = port;
	}

	/**
	 * hash algorithm을 설정한다.
	 * @param hashAlg 알고리즘(@see com.soltato.dstoolkit.crypto.Algorithm)
	 * @throws DSToolkitException Algorithm에 존재하지 않는 알고리즘일 경우
	 */
	public void setHashAlg(String hashAlg) throws DSToolkitException {
		_hashAlg = Algorithm.getHashAlg(hashAlg);
		if(_hashAlg == 0)
			throw new DSToolkitException("Unknown algorithm. (input :" + hashAlg + ")");
	}
	
	/**
	 * reasonCode를 설정한다.
	 * @param reasonCode reasonCode(CertRevoke.REASON_CODE_XXX)
	 */
	public void setReasonCode(int reasonCode) {
		// Any int is stored without checking; only 0 is rejected later.
		_reasonCode = reasonCode;
	}

	/**
	 * CMP를 이용하여 인증서를 폐지한다.
	 * @param certificate 폐지될 인증서
	 * @param key 폐지될 인증서의 개인키
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public void revoke(X509Certificate certificate, PrivateKey key) throws DSToolkitException {
		// The CA address is checked first, then the reason code. A nonzero reason outside 1 to 7
		// is still passed on.
		if(_ip == null || _ip.length() == 0 || _port == 0)
			throw new DSToolkitException("The ca info is not setted. You must set a value for it.");
		else if(_reasonCode == 0)
			throw new DSToolkitException("The reasonCode is not setted. You must set a value for it.");
		
		// Without a requester certificate, null is passed for both signCertificate and signKey.
		if(_revoke(_ip, _port, _ca, _reasonCode, Algorithm.code2id(_hashAlg),
				certificate.getCert(), key.getKey(), null, null) > 0)
			throw new DSToolkitException(errBuff2String());
	}

	/**
	 * CMP를 이용하여 인증서를 폐지한다.
	 * @param certificate 폐지될 인증서
	 * @param key 폐지될 인증서의 개인키
	 * @param signCertificate CMP신청자 인증서
	 * @param signKey CMP신청자 인증서의 개인키
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public void revoke(X509Certificate certificate, PrivateKey key, 
			X509Certificate signCertificate, PrivateKey signKey) throws DSToolkitException {
		if(_ip == null || _ip.length() == 0 || _port == 0)
			throw new DSToolkitException("The ca info is not setted. You must set a value for it.");
		else if(_reasonCode == 0)
			throw new DSToolkitException("The reasonCode is not setted. You must set a value for it.");
		
		if(_revoke(_ip, _port, _ca, _reasonCode, Algorithm.code2id(_hashAlg),
				certificate.getCert(), key.getKey(), 
				signCertificate.getCert(), signKey.getKey()) > 0)
			throw new DSToolkitException(errBuff2String());
	}

	/**
	 * CMP RR 메시지를 생성한다.
	 * @param certificate 폐지될 인증서
	 * @param key 폐지될 인증서의 개인키
	 * @param signCertificate CMP신청자 인증서
	 * @param signKey CMP신청자 인증서의 개인키
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public byte[] generateRr(X509Certificate certificate, PrivateKey key, 
			X509Certificate signCertificate, PrivateKey signKey) throws DSToolkitException {
		// Only the reason code is checked here, because _generateRr takes no address or port.
		if(_reasonCode == 0)
			throw new DSToolkitException("The reasonCode is not setted. You must set a value for it.");
		
		if(_generateRr(_ca, _reasonCode, Algorithm.code2id(_hashAlg),
				certificate.getCert(), key.getKey(), 
				signCertificate.getCert(), signKey.getKey()) > 0)
			throw new DSToolkitException(errBuff2String());

		// Returns the field itself, not a copy, so the caller shares the array with this object.
		return _buff;
	}
	
	/**
	 * CMP RR 메시지를 생성한다.
	 * @param certificate 폐지될 인증서
	 * @param key 폐지될 인증서의 개인키
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public byte[] generateRr(X509Certificate certificate, PrivateKey key) throws DSToolkitException {
		if(_reasonCode == 0)
			throw new DSToolkitException("The reasonCode is not setted. You must set a value for it.");
		
		if(_generateRr(_ca, _reasonCode, Algorithm.code2id(_hashAlg),
				certificate.getCert(), key.getKey(), null, null) > 0)
			throw new DSToolkitException(errBuff2String());

		return _buff;
	}

	/**
	 * CMP RP메시지를 처리한다.
	 * @param message RP 메시지
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public void processRp(byte[] message) throws DSToolkitException {
		// There is no result value; success is only the absence of an exception.
		if(_processRp(_ctx, message) > 0)
			throw new DSToolkitException(errBuff2String());
	}
	
	private String errBuff2String() {
		try {
			// Falls back to the platform default charset when KSC5601 is not supported.
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException e) {
			return new String(errBuff);
		}
	}	
	
	/* JNI functions */	
	native int _revoke(String ip, int port, int ca, int reasonCode, int hashAlg,
			byte[] certificate, byte[] key,
			byte[] signCertificate, byte[] signKey);
	native int _generateRr(int ca, int reasonCode, int hashAlg,
			byte[] certificate, byte[] key,
			byte[] signCertificate, byte[] signKey);
	native int _processRp(String ctx, byte[] message);
}

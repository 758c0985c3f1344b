package com.soltato.dstoolkit.cmp;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/**
 * Requests certificates over CMP through native calls. issue() does it in one step; generateGenm,
 * procGenpAndGenIr and procIpAndGenConf do it stepwise. The getters wrap the byte fields
 * _signCert, _signPriKey, _kmCert and _kmPriKey as they stand.
 */
public class CertIssue {
	String _ip;
	int _port;
	
	int _ca;
	/**
	 * 0 means no hash algorithm was chosen. A failed setHashAlg also leaves 0 here before it
	 * throws.
	 */
	int _hashAlg = 0;
	String _ctx;
	String _idn;
	String _caCertPath;
	byte[] _caCert;
	byte[] _buff;
	byte[] _random;
	byte[] _signCert;
	byte[] _signPriKey;
	String _signKeyAlg;
	String _signKeyLen;
	byte[] _kmCert;
	byte[] _kmPriKey;
	String _kmKeyAlg;
	String _kmKeyLen;
	byte[] _capubs;
	
	byte[] errBuff;
	
	public CertIssue() {		
	}
	
	public CertIssue(CA ca) {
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
	 * VID info를 설정한다.
     * @param idn VID에 사용될 DN
	 * @param caCertPath ac서버 인증서 경로
	 */
	public void setVIDInfo(String idn, String caCertPath) {
		_idn = idn;
		_caCertPath = caCertPath;
	}

	/**
	 * VID info를 설정한다.
     * @param idn VID에 사용될 DN
	 * @param certificate ac서버 인증서
	 */
	public void setVIDInfo(String idn, X509Certificate certificate) {
		_idn = idn;
		_caCert = certificate.getCert();
	}
	
	/**
	 * hash algorithm을 설정한다.
	 * @param hashAlg 알고리즘(@see com.soltato.dstoolkit.crypto.Algorithm)
	 * @throws DSToolkitException Algorithm에 존재하지 않는 알고리즘일 경우
	 */
	public void setHashAlg(String hashAlg) throws DSToolkitException {
		_hashAlg = Algorithm.getHashAlg(hashAlg);
		// Algorithm.getHashAlg gives 0 for a name it does not know, and the field keeps that 0
		// after the throw.
		if(_hashAlg == 0)
			throw new DSToolkitException("Unknown algorithm. (input :" + hashAlg + ")");
	}

	/**
	 * CMP를 이용하여 인증서를 발급받는다.
	 * @param refNum 참조번호
	 * @param authCode 승인코드
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public void issue(String refNum, String authCode) throws DSToolkitException {
		// Checks run in this order, so an empty refNum or authCode is reported before missing VID
		// or CA settings.
		if(refNum.length() == 0 || authCode.length() == 0)
			throw new DSToolkitException("The refNum or authCode is empty. You must set a value for it.");
		else if(_idn != null &&	_caCertPath == null)
			throw new DSToolkitException("The ca certificate path is not setted.");
		else if(_ip == null || _ip.length() == 0 || _port == 0)
			throw new DSToolkitException("The ca info is not setted. You must set a value for it.");
		
		// A positive return from a native call means failure, and the exception message is taken
		// from errBuff.
		if(_issue(_ip, _port, _ca, Algorithm.code2id(_hashAlg), refNum, authCode,
				_idn, _caCertPath) > 0)
			throw new DSToolkitException(errBuff2String());
	}

	/**
	 * CMP GENM 메시지를 생성한다.
	 * @param refNum 참조번호
	 * @param authCode 승인코드
	 * @return generate된 메시지
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public byte[] generateGenm(String refNum, String authCode) throws DSToolkitException {
		if(refNum.length() == 0 || authCode.length() == 0)
			throw new DSToolkitException("The refNum or authCode is empty. You must set a value for it.");

		if(_generateGenm(_ca, Algorithm.code2id(_hashAlg), refNum, authCode) > 0)
			throw new DSToolkitException(errBuff2String());

		// Returns the field itself, not a copy, so the caller shares the array with this object.
		return _buff;
	}

	/**
	 * CMP GENP메시지를 처리하고, GenIr 메시지를 생성한다.
	 * @param message GENP 메시지
	 * @return generate된 처리된 GENP 메시지
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public byte[] procGenpAndGenIr(byte[] message) throws DSToolkitException {
		// The stepwise path needs the certificate overload of setVIDInfo, because the path
		// overload leaves _caCert null.
		if(_idn != null && _caCert == null)
			throw new DSToolkitException("The ca certificate is not setted.");

		if(_procGenpAndGenIr(_ctx, message, _idn, _caCert) > 0)
			throw new DSToolkitException(errBuff2String());

		return _buff;
	}

	/**
	 * CMP IP 메시지를 처리하고, GenConf 메시지를 생성한다.
	 * @param message IP 메시지
	 * @return generate된 처리된 IP 메시지
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public byte[] procIpAndGenConf(byte[] message) throws DSToolkitException {
		if(_procIpAndGenConf(_ctx, message, _random) > 0)
			throw new DSToolkitException(errBuff2String());
	
		return _buff;
	}

	/**
	 * 서명용 인증서를 반환한다.
	 * @return 서명용 인증서
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public X509Certificate getSignCert() throws DSToolkitException {
		return new X509Certificate(_signCert);
	}

	/**
	 * 서명용 개인키를 반환한다.
	 * @return 서명용 키쌍
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public PrivateKey getSignPriKey() throws DSToolkitException {
		return new PrivateKey(_signKeyAlg, _signKeyLen, _signPriKey);
	}

	/**
	 * 키관리용 인증서를 반환한다.
	 * @return 키관리용 인증서
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public X509Certificate getKmCert() throws DSToolkitException {
		// Without a key-management certificate this gives null rather than an exception.
		if(_kmCert == null)
			return null;
		
		return new X509Certificate(_kmCert);
	}

	/**
	 * 키관리용 개인키를 반환한다.
	 * @return 키관리용 키쌍
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public PrivateKey getKmPriKey() throws DSToolkitException {
		if(_kmPriKey == null)
			return null;
		
	    return new PrivateKey(_kmKeyAlg, _kmKeyLen, _kmPriKey);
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
	native int _issue(String ip, int port, int ca, int hashAlg, String refNum, String authCode,
			String idn, String caCertPath);
	native int _generateGenm(int ca, int hashAlg, String refNum, String authCode);
	native int _procGenpAndGenIr(String ctx, byte[] message, String idn, byte[] caCert);
	native int _procIpAndGenConf(String ctx, byte[] message, byte[] random);
}

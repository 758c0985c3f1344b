package com.soltato.dstoolkit.cmp;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/**
 * Renews certificates over CMP, either in one step with update() or stepwise through GENM,
 * GENP/KUR and KUP/confirm messages. Unlike CertIssue, it is driven by the existing certificate
 * and its private key rather than by refNum and authCode.
 */
public class CertUpdate {
	String _ip;
	int _port;
	
	int _ca;
	int _hashAlg;
	String _ctx;
	String _idn;
	String _caCertPath;
	byte[] _caCert;
	byte[] _buff;
	byte[] _random;
	/**
	 * Both constructors set this to true. It is passed both to the one-step update and to
	 * procGenpAndGenKur.
	 */
	boolean _keyUpdate;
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
	
	public CertUpdate() {	
		_keyUpdate = true;
	}
	
	public CertUpdate(CA ca) {
		_keyUpdate = true;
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
		if(_hashAlg == 0)
			throw new DSToolkitException("Unknown algorithm. (input :" + hashAlg + ")");
	}
	
	/**
	 * keyUpdate의 여부를 설정한다.
	 * 기본 설정값은 true이다.
	 * @param keyUpdate keyUpdate 여부
	 */
	public void setKeyUpdate(boolean keyUpdate) {
		// Must be called before update() or procGenpAndGenKur to take effect, since both read the
		// field at call time.
		_keyUpdate = keyUpdate;
	}

	/**
	 * CMP를 이용하여 인증서를 갱신한다.
	 * @param certificate 갱신될 인증서
	 * @param key 갱신될 인증서의 개인키
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public void update(X509Certificate certificate, PrivateKey key) throws DSToolkitException {
		if(_ip == null || _ip.length() == 0 || _port == 0)
			throw new DSToolkitException("The ca info is not setted. You must set a value for it.");
		else if(_idn != null &&	_caCertPath == null)
			throw new DSToolkitException("The ca certificate path is not setted.");
		
		if(_update(_ip, _port, _ca, Algorithm.code2id(_hashAlg), _keyUpdate, _idn, _caCertPath,
				certificate.getCert(), key.getKey(),	null, null) > 0)
			throw new DSToolkitException(errBuff2String());
	}
	
	/**
	 * CMP를 이용하여 인증서를 갱신한다.
	 * @param certificate 갱신될 인증서
	 * @param key 갱신될 인증서의 개인키
	 * @param signCertificate CMP신청자 인증서
	 * @param signKey CMP신청자 인증서의 개인키
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public void update(X509Certificate certificate, PrivateKey key, 
			X509Certificate signCertificate, PrivateKey signKey) throws DSToolkitException {
		if(_ip == null || _ip.length() == 0 || _port == 0)
			throw new DSToolkitException("The ca info is not setted. You must set a value for it.");
		else if(_idn != null &&	_caCertPath == null)
			throw new DSToolkitException("The ca certificate path is not setted.");
		
		if(_update(_ip, _port, _ca, Algorithm.code2id(_hashAlg), _keyUpdate, _idn, _caCertPath,
				certificate.getCert(), key.getKey(), 
				signCertificate.getCert(), signKey.getKey()) > 0)
			throw new DSToolkitException(errBuff2String());
	}
	
	/**
	 * CMP GENM 메시지를 생성한다.
	 * @param certificate 갱신될 인증서
	 * @param key 갱신될 인증서의 개인키
	 * @return generate된 메시지
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public byte[] generateGenm(X509Certificate certificate, PrivateKey key) throws DSToolkitException {
		// No CA address or VID check here, because _generateGenm takes only the CA id, hash and
		// key material.
		if(_generateGenm(_ca, Algorithm.code2id(_hashAlg), 
				certificate.getCert(), key.getKey(), null, null) > 0)
			throw new DSToolkitException(errBuff2String());

		return _buff;
	}

	/**
	 * CMP GENM 메시지를 생성한다.
	 * @param certificate 갱신될 인증서
	 * @param key 갱신될 인증서의 개인키
	 * @param signCertificate CMP신청자 인증서
	 * @param signKey CMP신청자 인증서의 개인키
	 * @return generate된 메시지
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public byte[] generateGenm(X509Certificate certificate, PrivateKey key, 
			X509Certificate signCertificate, PrivateKey signKey) throws DSToolkitException {
		if(_generateGenm(_ca, Algorithm.code2id(_hashAlg), 
				certificate.getCert(), key.getKey(), 
				signCertificate.getCert(), signKey.getKey()) > 0)
			throw new DSToolkitException(errBuff2String());

		return _buff;
	}

	/**
	 * CMP GENP메시지를 처리하고, GenKur 메시지를 생성한다.
	 * @param message GENP 메시지
	 * @return generate된 처리된 GENP 메시지
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public byte[] procGenpAndGenKur(byte[] message) throws DSToolkitException {
		// The stepwise path needs the certificate overload of setVIDInfo, because the path
		// overload leaves _caCert null.
		if(_idn != null && _caCert == null)
			throw new DSToolkitException("The ca certificate is not setted.");

		// The key update flag is read again here, so a change made after generateGenm still
		// applies to this step.
		if(_procGenpAndGenKur(_ctx, message, _idn, _caCert, _keyUpdate) > 0)
			throw new DSToolkitException(errBuff2String());

		// Returns the field itself, not a copy, so the caller shares the array with this object.
		return _buff;
	}

	/**
	 * CMP IP 메시지를 처리하고, GenConf 메시지를 생성한다.
	 * @param message IP 메시지
	 * @return generate된 처리된 IP 메시지
	 * @throws DSToolkitException 정의된 에러 발생 시
	 */
	public byte[] procKupAndGenConf(byte[] message) throws DSToolkitException {
		if(_procKupAndGenConf(_ctx, message, _random) > 0)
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
	native int _update(String ip, int port, int ca, int hashAlg, boolean keyUpdate,
			String idn, String caCertPath,
			byte[] certificate, byte[] key,
			byte[] signCertificate, byte[] signKey);
	native int _generateGenm(int ca, int hashAlg,
			byte[] certificate, byte[] key,
			byte[] signCertificate, byte[] signKey);
	native int _procGenpAndGenKur(String ctx, byte[] message, String idn,
			byte[] caCert, boolean keyUpdate);
	native int _procKupAndGenConf(String ctx, byte[] message, byte[] random);
}

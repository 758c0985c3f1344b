package com.soltato.dstoolkit.storage;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/*************************************************************
 * SmartCard 스토리지 I/O 클래스
 * 
 **************************************************************/
public class SmartCard
{
	/**
	 * Data types are passed to the native layer unchanged and are not checked here. NPKI types use
	 * the low four bits and GPKI types the next four.
	 */
	public static final int DATA_TYPE_NPKI_SIGN	= 0x01;
	public static final int DATA_TYPE_NPKI_KM	= 0x02;
	public static final int DATA_TYPE_GPKI_SIGN	= 0x10;
	public static final int DATA_TYPE_GPKI_KM	= 0x20;

	/**
	 * Port n is n shifted left by 12 bits, e.g. CARD_PORT_10 = 10 << 12 = 0xA000. Port values
	 * therefore never overlap the data type bits.
	 */
	public static final int CARD_PORT_01	= 0x1000;
	public static final int CARD_PORT_02	= 0x2000;
	public static final int CARD_PORT_03	= 0x3000;
	public static final int CARD_PORT_04	= 0x4000;
	public static final int CARD_PORT_05	= 0x5000;
	public static final int CARD_PORT_06	= 0x6000;
	public static final int CARD_PORT_07	= 0x7000;
	public static final int CARD_PORT_08	= 0x8000;
	public static final int CARD_PORT_09	= 0x9000;
	public static final int CARD_PORT_10	= 0xA000;
	public static final int CARD_PORT_11	= 0xB000;
	
	/**
	 *	모듈 파일의 절대 경로를 통해 생성자 생성.
	 * @param libPath: 모듈 파일의 절대 경로
	 */
	public SmartCard(final String libPath)
	{
		// libPath is not checked here, and it is handed to every native call as given.
		this.libPath = libPath;
	}
	
	/**
	 * 인증서 읽기
	 * @param dataType: 읽을 인증서의 타입(DATA_TYPE_NPKI...)
	 * @param pin: PIN 값
	 * @return 인증서
	 */
	public X509Certificate readCert(final int dataType, final String pin) throws DSToolkitException
	{
		int result;
		
		if(pin == null || pin.length() == 0)
			throw new DSToolkitException("The pin is empty. You must input a value for it.");
		
		// Results come back in the instance fields: outBuff (plus strBuff and strBuff2 for keys)
		// on success, errBuff on a positive status.
		result = _readCert(libPath, dataType, pin);
		
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
		
		return new X509Certificate(outBuff);
	}
	
	/**
	 * 인증서 쓰기
	 * @param dataType: 쓸 인증서의 타입(DATA_TYPE_NPKI...)
	 * @param pin: PIN 값
	 * @param cert: 인증서
	 */
	public void writeCert(final int dataType, 
			              final String pin,
			              final X509Certificate cert) throws DSToolkitException
	{
		int result;
		
		if(pin == null || pin.length() == 0)
			throw new DSToolkitException("The pin is empty. You must input a value for it.");
		else if(cert == null)
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		
		result = _writeCert(libPath, dataType, pin, cert.getCert());
		
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
	}
	
	/**
	 * 인증서 삭제
	 * @param dataType: 삭제할 인증서 타입(DATA_TYPE_NPKI...)
	 * @param pin: PIN 값
	 */
	public void deleteCert(final int dataType, final String pin) throws DSToolkitException
	{
		int result;
		
		if(pin == null || pin.length() == 0)
			throw new DSToolkitException("The pin is empty. You must input a value for it.");
		
		result = _deleteCert(libPath, dataType, pin);
		
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
	}
	
	/**
	 * 개인키 읽기
	 * @param dataType: 읽을 개인키 타입(DATA_TYPE_NPKI...)
	 * @param pin: PIN 값
	 * @param passwd: 개인키 패스워드 값
	 * @return 개인키 정보
	 */
	public PrivateKey readPriKey(final int dataType, 
                                 final String pin, 
                                 final String passwd) throws DSToolkitException
	{
		int result;
		
		if(pin == null || pin.length() == 0)
			throw new DSToolkitException("The pin is empty. You must input a value for it.");
		
		// Only the PIN is required; passwd is passed through even when null or empty.
		result = _readPrikey(libPath, dataType, pin, passwd);
		
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
		
		// All three buffers are overwritten by every native call on this instance, so the key must
		// be built before the next call.
		return new PrivateKey(strBuff, strBuff2, outBuff);
	}
	
	/**
	 * 개인키 쓰기
	 * @param dataType: 쓸 개인키 타입(DATA_TYPE_NPKI...)
	 * @param pin: PIN 값
	 * @param passwd: 개인키 패스워드 값
	 * @param algorithm: 쓸 개인키의 알고리즘
	 * @param priKey: 개인키 정보
	 */
	public void writePriKey(final int dataType, 
			                final String pin, 
			                final String passwd, 
			                final String algorithm,
			                final PrivateKey priKey) throws DSToolkitException
	{
		int result;
		
		if(pin == null || pin.length() == 0)
			throw new DSToolkitException("The pin is empty. You must input a value for it.");
		else if(passwd == null || passwd.length() == 0)
		{
			// 패스워드가 없으면 알고리즘은 검사하지 않는다
		}
		else if(algorithm == null || algorithm.length() == 0)
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		
		// This check stands outside the chain above, because the empty-password branch would
		// otherwise end validation before reaching it.
		if(priKey == null)
			throw new DSToolkitException("The prikey is empty. You must input a value for it.");
		
		// result first holds the secret-key algorithm code, which is converted to the native ID
		// below, and then holds the native status.
		result = Algorithm.getSecretKeyAlg(algorithm);
		result = _writePrikey(libPath, dataType, pin, passwd, Algorithm.code2id(result), priKey.getKey());
		
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
		
	}
	
	/**
	 * 개인키 삭제
	 * @param dataType: 삭제할 개인키 타입(DATA_TYPE_NPKI...)
	 * @param pin: PIN 값
	 * @param passwd: 개인키 패스워드 값
	 */
	public void deletePriKey(final int dataType, final String pin, final String passwd) throws DSToolkitException
	{
		int result;
		
		if(pin == null || pin.length() == 0)
			throw new DSToolkitException("The pin is empty. You must input a value for it.");
		
		// passwd is not checked and may be null.
		result = _deletePrikey(libPath, dataType, pin, passwd);
		
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
	}
	
	/**
	 * The decoding rule is the same as in Disk: KS C 5601 first, the platform default as fallback.
	 */
	private String errBuff2String()
	{
		try{
			return new String(errBuff, "KSC5601");
		}catch(UnsupportedEncodingException e)
		{
			return new String(errBuff);
		}
	}
	
	private native int _readCert(final String libPath, final int dataType, final String pin);
	private native int _readPrikey(final String libPath, final int dataType, final String pin, final String passwd);
	private native int _writeCert(final String libPath, final int dataType, final String pin, final byte[] cert);
	private native int _writePrikey(final String libPath, final int dataType, final String pin, final String passwd, final int algID, final byte[] key);
	private native int _deleteCert(final String libPath, final int dataType, final String pin);
	private native int _deletePrikey(final String libPath, final int dataType, final String pin, final String passwd);
	
	private byte[] outBuff = null;
	private byte[] errBuff;
	private String strBuff = "", strBuff2 = "";
	private String libPath = "";
}

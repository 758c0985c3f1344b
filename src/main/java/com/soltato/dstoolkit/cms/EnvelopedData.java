package com.soltato.dstoolkit.cms;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.crypto.SecretKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/**
 * 전자봉투 생성 및 개봉 기능을 제공하는 클래스<br>
 */

public class EnvelopedData {
	
	/** PKCS7 Message 처리 */
	public final static int OPT_USE_PKCS7 = 0x01; 
	/** Lv Message 처리 */
    public final static int OPT_USE_CONTNET_INFO = 0x02;
    /** RSAV20 사용 */
    public final static int OPT_USE_RSAV20 = 0x04;
    
    
	/**
	 * option is passed unchanged to both native calls; the OPT_ values are separate bits, so
	 * OPT_USE_PKCS7 | OPT_USE_RSAV20 gives 0x05.
	 */
	int option;			
    int algCode;			
    String algBuff;			
    int hashCode;			
	
    /**
     * No Java code in this class assigns these buffers; generate and process return outBuff as the
     * same array the object holds.
     */
    byte[]	errBuff;		// Error Message
    byte[]	outBuff;		// 결과 데이터

    byte[]  keyBuff; 
    byte[]  ivBuff; 
    
    byte[]	cert;
	
    /**
     * EnvelopedData 객체를 생성하고 초기화한다<br>
     * @throws DSToolkitException
     */
	public EnvelopedData() throws DSToolkitException {
		this(0, "SEED", "");
	}
	
    /**
     * EnvelopedData 객체를 생성하고 초기화한다<br>
     * @param option 전자봉투의 처리 옵션
     * @param algName 대칭키 알고리즘명(SEED, 3DES, AES...)
     * @throws DSToolkitException
     */
	public EnvelopedData(int option, String algName) throws DSToolkitException {
		this(option, algName, "");
	}
    /**
     * EnvelopedData 객체를 생성하고 초기화한다<br>
     * @param option 전자봉투의 처리 옵션
     * @param algName 대칭키 알고리즘명(SEED, 3DES, AES...)
     * @param hashName 해쉬 알고리즘명(SHA256, SHA1, RIPEMD160...)
     * @throws DSToolkitException
     */
	public EnvelopedData(int option, String algName, String hashName) throws DSToolkitException {
		if(algName == null || algName.length() == 0) {
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		}
		
        this.option = option;
		
		// 대칭키 알고리즘 ID를 구한다
		algCode = Algorithm.getSecretKeyAlg(algName);
		
		// A null or empty hash name is not an error: hashCode stays 0 and generate still passes
		// Algorithm.code2id(0).
		if( hashName != null && hashName.length() != 0 )
		{
			hashCode = Algorithm.getHashAlg(hashName);

			// A zero result from getHashAlg means the name was not recognised, which is why an
			// empty name is handled before this lookup.
			if(hashCode == 0) {
				throw new DSToolkitException("Unknown hash algorithm (input = " + hashName + ")");
			}
		}
		else
		{
			hashCode = 0;
		}
		
		algBuff = algName;
	}
	
	/**
	 * 수신자 인증서를 설정한다<br>
	 * 다시 호출하면 이전에 설정한 수신자 인증서를 대체한다<br>
	 * @param recCert 수신자 인증서
	 * @throws DSToolkitException
	 */
	public void addRecipient(X509Certificate recCert) throws DSToolkitException {
		if(recCert == null) {
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		}
							
		// Only one recipient is kept. If this is never called, generate passes a null cert to the
		// native call.
		cert	= recCert.getCert();
	}
	
	/**
	 * 전자봉투를 생성한다<br> 
	 * @param msg 전자봉투를 만들 메시지 데이터<br> 
	 * @return 전자봉투 데이터<br> 
	 * @throws DSToolkitException
	 */
	public byte[] generate(byte[] msg) throws DSToolkitException {
		// An empty msg is accepted here, while process rejects empty envData.
		if(msg == null) {
			throw new DSToolkitException("The msg is null. You must input a value for it.");
		}
		
		int ret = _generate(option,
						msg,
						cert,
						Algorithm.code2id(algCode),
						Algorithm.code2id(hashCode));
		
		// Only a positive return is an error; zero and negative values return outBuff.
		if(ret > 0) { 
			throw new DSToolkitException(errBuff2String());
		}
		
		return outBuff;
	}

	/**
	 * 수신한 전자봉투를 처리한다<br>
	 * @param envData 전자봉투 데이터<br>
	 * @param recCert 수신자 인증서<br>
	 * @param recPriKey 수신자 개인키<br>
	 * @return 전자봉투에서 추출한 원문 데이터<br>
	 * @throws DSToolkitException
	 */
	public byte[] process(byte[] envData, X509Certificate recCert, PrivateKey recPriKey) throws DSToolkitException {

		//null check
		if(envData == null || envData.length == 0) {
			throw new DSToolkitException("The envData is null. You must input a value for it.");
		}
		if(recCert == null) {
			throw new DSToolkitException("The cert is null. You must input a value for it.");
		}
		if(recPriKey == null) {
			throw new DSToolkitException("The priKey is null. You must input a value for it.");
		}

		
		//process
		int ret = _process(	option,
							envData,
							recCert.getCert(),
							recPriKey.getKey());

		if(ret > 0) {
			throw new DSToolkitException(errBuff2String());
		}
		
		return outBuff;
	}
	
    /**
     * 전자봉투를 만들거나 개봉할 때 사용한 대칭키를 가져온다<br>
     * @return 대칭키 알고리즘, 대칭키, IV(Initialize Vector)로 구성된 SecretKey
     */
	public SecretKey getSecretKey() throws DSToolkitException {
	    // algBuff is the name as given to the constructor, "SEED" by default, not a normalized
	    // form.
	    return new SecretKey(algBuff, keyBuff, ivBuff);
	}
    
    private String errBuff2String() {
		String errMsg = null;
		
		try {
			// KSC5601 is looked up by charset name; a JVM without it falls back to the platform
			// default charset.
			errMsg = new String(errBuff, "KSC5601");
		} catch(UnsupportedEncodingException e) {
			errMsg = new String(errBuff);
		}
		
		return errMsg;
	}

	private native int _generate(
			int				option,
			byte[]			msg,
			byte[]			cert,
			int				algCode,
			int				hashCode
	);
	
	private native int _process(
			int				option,
			byte[]			envData,
			byte[]			cert,
			byte[]			priKey
	);
}

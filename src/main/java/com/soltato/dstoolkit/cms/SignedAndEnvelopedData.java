package com.soltato.dstoolkit.cms;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.crypto.SecretKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/**
 * <pre>
 * Class to create and decrypt a signed and enveloped data
 * </pre>
 * <br>
 * <pre><span style="font-size:10.0pt;font-family:굴림체">본 클래스는 서명전자봉투의 생성 및 개봉 시 사용한다.</span>
 * </pre>
 * <br>
 * <pre>
 * try {
 *		SignedAndEnvelopedData obj = new SignedAndEnvelopedData(SignedAndEnvelopedData.OPT_SET_CAPUBS, "SEED");
 *		obj.setMyCert(myCert, myPriKey, "SHA1");
 *		byte[] result = obj.generate(recCert, msg);
 * } catch(DSToolkitException e) {
 * 		//error handling
 * }
 * <br>
 * try {
 *		SignedAndEnvelopedData obj = new SignedAndEnvelopedData(SignedAndEnvelopedData.OPT_USE_PKCS7, "SEED");
 *		obj.setMyCert(myCert, myPriKey, "SHA1");
 *		byte[] result = obj.process(data);
 * } catch(DSToolkitException e) {
 * 		//error handling
 * }
 * </pre>
 */
public class SignedAndEnvelopedData {

	/** RFC2630 PKCS7 옵션 */
    public static final int OPT_USE_PKCS7 			= 1;
    /** LV 데이터 옵션 */
	public static final int OPT_USE_CONTNET_INFO 	= 2;
	
	/** RSAV20(RFC3369/RFC3447) 사용 */
	public static final int OPT_USE_RSAV20          = 4;	
	
	/** 아래의 상수 OPT_SET_CAPUBS 과 OPT_USE_RSAV20 은 같은 값을 갖는다. */
	
	
	/** CA Certificate 추가 */
	public static final int OPT_SET_CAPUBS 			= 4;
	
	
	/**
	 * option goes unchanged to both native calls. OPT_SET_CAPUBS and OPT_USE_RSAV20 are both 4, so
	 * setting one always sets the other and the native side gets the same bits.
	 */
	int     option;			
	int		symAlgCode;			
	int		hashCode;			
	
	byte[]	myCert;			
	byte[]	myPrikey;		

	int		hashAlgCode;	

	byte[]	outBuff;		
	byte[]	signerBuff;		
	
	byte[]  keyBuff; 
	byte[]  ivBuff; 
	byte[]	errBuff;		
	
	String  algBuff;
	
	/**
	 * Constructor
	 * @throws DSToolkitException
	 */
	public SignedAndEnvelopedData() throws DSToolkitException {
		this(0, "SEED");
	}
	
	/**
	 * Constructor
	 * @param	option <b>SignedAndEnvelopedData object 생성 옵션</b>
	 * @param	symAlg 대칭키 암호화 알고리즘(SEED,DES,TRIPLE DES)
	 * @throws DSToolkitException
	 */
	public SignedAndEnvelopedData(int option, String symAlg) throws DSToolkitException{
		if(symAlg == null || symAlg.length() == 0) {
			throw new DSToolkitException("The symAlg is empty. You must input a value for it.");
		}
		
		this.option = option;
		
		symAlgCode = Algorithm.getSecretKeyAlg(symAlg);
	}
	
	/**
	 * Sets my certificate
	 * 생성 시 사용할 사용자 인증서 및 개인키 설정 
	 * @param	myCert 	개인 인증서 
	 * @param	myPriKey 개인 개인키
	 */
	public void setMyCert(X509Certificate myCert, PrivateKey myPriKey) throws DSToolkitException {
		if(myCert == null) {
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		}
		
		if(myPriKey == null) {
			throw new DSToolkitException("The priKey is empty. You must input a value for it.");
		}
		
		this.myCert 	= myCert.getCert();
		this.myPrikey 	= myPriKey.getKey();
		// 0 marks that no hash was chosen; it also clears a hash set by an earlier three-argument
		// call.
		this.hashAlgCode = 0;
	}
 
	/**
	 * <pre>
	 * 생성 시 사용할 사용자 인증서 및 개인키 설정 
	 * 전자서명에서 사용할 해시알고리즘 설정
	 * </pre>
	 * @param myCert X509Certificate	개인 인증서 
	 * @param myPriKey PrivateKey 개인 개인키
	 * @param hashAlg String 	해쉬 알고리즘명
	 * @throws DSToolkitException
	 */
	public void setMyCert(X509Certificate myCert, PrivateKey myPriKey, String hashAlg) throws DSToolkitException {
		if(myCert == null) {
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		}
		
		if(myPriKey == null) {
			throw new DSToolkitException("The priKey is empty. You must input a value for it.");
		}
		
		this.myCert 	= myCert.getCert();
		this.myPrikey 	= myPriKey.getKey();
		// myCert and myPrikey are already replaced before this check, so an unknown hash name
		// throws with the new certificate and key kept and hashAlgCode left 0.
		this.hashAlgCode = Algorithm.getHashAlg(hashAlg);
		
		if(hashAlgCode == 0) {
			throw new DSToolkitException("Unknown algorithm. (input :" + hashAlg + ")");
		}	
	}
	
	/**
	 * 전자봉투를 생성한다.
	 * 생성시 수신자 Cert 1개유일 설정가능
	 * @param recCert X509Certificate	수신자 인증서
	 * @param msg byte[]	전자봉투에 담길 데이터
	 * @return	byte[] 전자서명된 전자봉투 결과 
	 * @throws DSToolkitException
	 */
	public byte[] generate(X509Certificate recCert, byte[] msg) throws DSToolkitException {
		// An empty msg is accepted; only null is rejected.
		if(msg == null) {
			throw new DSToolkitException("The msg is null. You must input a value for it.");
		}
		
		if(recCert == null) {
			throw new DSToolkitException("The recCert is empty. You must input a value for it.");
		}

		// setMyCert is not checked here: without it myCert and myPrikey are passed as null to the
		// native call.
		int ret = _generate(option,
							msg,	
							myCert,			
							myPrikey,		
							Algorithm.code2id(hashAlgCode),
							recCert.getCert(),	
							Algorithm.code2id(symAlgCode));
	
		if(ret > 0) { 
			throw new DSToolkitException(errBuff2String());

		}
		
		return outBuff;
	}

	/**
	 * 전자서명된 전자봉투를 풀어헤쳐 원문을 획득한다.
	 * @param signedAndEnvData byte[]		서명된 전자봉투데이터
	 * @return	byte[]		전자서명된 전자봉투데이터 개봉 결과(원본데이터)
	 * @throws DSToolkitException
	 */
	public byte[] process(byte[] signedAndEnvData) throws DSToolkitException {
		if(signedAndEnvData == null) {
			throw new DSToolkitException("The signedAndEnvData is null. You must input a value for it.");
		}
		
		// process opens the data with the pair from setMyCert, so the receiver must call setMyCert
		// first; without it both are passed as null.
		int ret = _process(	option, 
							signedAndEnvData, 
							myCert, 		
							myPrikey);	

		// Only a positive return is an error.
		if(ret > 0) { 
			throw new DSToolkitException(errBuff2String());
		}
		
		return outBuff;
	}

    /**
     * 전자서명된 전자봉투 데이터를 개봉할 때 서명자 인증서를 가져온다.
     * @return byte[] 서명자 인증서
     */
	public byte[] getSignerCert() {
	    // No Java code in this class assigns signerBuff; the array is returned as held.
	    return signerBuff;
	}
	
    /**
     * 전자서명된 전자봉투를 만들거나 개봉할 때 사용한 대칭키를 가져온다.<br>
     * @return 대칭키 알고리즘, 대칭키, IV(Initialize Vector)로 구성된 SecretKey
     */
	public SecretKey getSecretKey() throws DSToolkitException {
	    // No Java code in this class assigns algBuff, unlike symAlgCode, which the constructor
	    // sets.
	    return new SecretKey(algBuff, keyBuff, ivBuff);
	}

	/**
	 * Changes byte[] to String (KSC5601)
	 */
	private String errBuff2String() {
		String errMsg = null;
		
		try {
			errMsg = new String(errBuff, "KSC5601");
		} catch(UnsupportedEncodingException e) {
			errMsg = new String(errBuff);
		}
		
		return errMsg;
	}

	private native int _generate(
			int				option,
			byte[]			msg,	
			byte[]			myCert,			
			byte[]			myPrikey,		
			int				hashAlgCode,	
			byte[]			recCert,		
			int				symAlgCode
	);
	
	private native int _process(
			int				option, 
			byte[]			signedAndEnvData, 
			byte[]			myCert, 		
			byte[]			myPrikey 		
	);
}

package com.soltato.dstoolkit.cms;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * <pre>
 * Class to create and verify a signed data
 * </pre>
 * <br>
 * <pre><span style="font-size:10.0pt;font-family:굴림체">본 클래스는 전자서명의 생성 및 서명검증 시 사용한다.</span>
 * </pre>
 * <pre><span style="font-size:10.0pt;font-family:굴림체">일반적으로 변조방지목적의 서명의 경우 전달될 원본데이터를 같이 포함하도록 한다.</span>
 * </pre>
 * <br>
 * <pre>
 * try {
 *		SignedData obj = new SignedData(SignedData.OPT_USE_PKCS7);
 *		obj.setMessage(msg);
 *		byte[] result = obj.generate(cert, priKey, "SHA256");
 * } catch(DSToolkitException e) {
 * 		//error handling
 * }
 * <br>
 * try {
 *		SignedData obj = new SignedData();
 *		obj.verify(signedData);
 *		X509Certificate signer = obj.getSignerCert(0);
 * } catch(DSToolkitException e) {
 * 		//error handling
 * }
 * </pre>
 */

public class SignedData {
	/** PKCS7 Message */
	public final static int OPT_USE_PKCS7				= 0x01;	
	/** LV Data Message */
    public final static int OPT_USE_CONTNET_INFO 		= 0x02;
    /** 원문 미포함 옵션 */
    public final static int OPT_NO_CONTENT 				= 0x04;
    /** CA인증서 사용 옵션 */
    public final static int OPT_SET_CAPUBS 				= 0x08;
    /** RSAV20(RFC3369/RFC3447) 사용 */
    public final static int OPT_USE_RSAV20              = 0x10;
    
    /** 전용 서명생성 형식 */
    public final static int OPT_SK_SECURITIES_FORMAT	= 0x20;
	
	private byte[]	outBuff 	= null;	 
	private byte[]	msgBuff 	= null;	 

	private byte[]	errBuff;			 
	
	/**
	 * certArray holds Base64 strings, decoded in getSignerCert; timeArray holds signing times in
	 * seconds, scaled to milliseconds in getSigningTime.
	 */
	private String[] certArray 	= null; 
	private long[]			timeArray 	= null;

	/**
	 * No Java code in this class assigns cntBuff; getSignerCnt returns it as is, 0 by default.
	 */
	private int cntBuff 		= 0 ;
	private int option 			= 0 ;

    // native 코드가 이름으로 참조하는 서명 컨텍스트
    String _ctx;
    
	/**
	 * Constructor
	 */
	public SignedData() {
		option = 0;
	}
	
	/**
	 * Constructor
	 * @param option 서명 옵션
	 */
	public SignedData(int option) {
		// option is a bit mask of the OPT_ values, e.g. OPT_USE_PKCS7 | OPT_NO_CONTENT = 0x05.
		this.option = option;
	}
	
	/**
	 * <pre>
	 * 전자서명 생성 대상 원문, 또는 원문을 포함하지 않은 서명을 검증할 때 사용할 원문을 설정한다.
	 * </pre>
	 * @param msg byte[]	전자서명 대상이되는 원문 데이터
	 * @throws DSToolkitException
	 */
	public void setMessage(byte[] msg) throws DSToolkitException {
		// The array itself is stored, not copied, so later changes to it by the caller reach
		// generate and verify.
		if(msg == null) {
			throw new DSToolkitException("The msg is null. You must input a value for it.");
		}
		/**msg를 저장해주는 변수*/
		this.msgBuff = msg;
	}
	
	/**
	 * <pre>
	 * 전자서명을 생성
	 * 전자서명문 생성 시 사용할 사용자 인증서 및 개인키 설정 (OPT_USE_PKCS7 선언시 PKCS7에 인증서 포함)
	 * </pre>
	 * @param signCert X509Certificate 	서명용 인증서 
	 * @param priKey PrivateKey 		서명용 개인키
	 * @throws DSToolkitException
	 * @return 전자서명결과 데이터
	 */
	public byte[] generate(X509Certificate signCert, PrivateKey priKey) throws DSToolkitException {
		if(signCert == null) {
			throw new DSToolkitException("The signCert is empty. You must input a value for it.");
		}
		
		if(priKey == null) {
			throw new DSToolkitException("The priKey is empty. You must input a value for it.");
		}
		// msgBuff is null unless setMessage was called. Here the hash code is passed as a raw 0,
		// whereas the other overload passes an Algorithm.code2id result.
		int ret = _generate(
						msgBuff,
						outBuff,
						signCert.getCert(),
						priKey.getKey(),
						0,
						option,
						false
				);
				
		//message 생성중 오류 발생 시 error message 전달
		if(ret > 0) { 
			throw new DSToolkitException(errBuff2String());
		}

		return outBuff;
	}

	/**
	 * <pre>
	 * 전자서명을 생성
	 * 서명문 생성 시 사용할 사용자 인증서 및 개인키 설정 (OPT_USE_PKCS7 선언시 PKCS7에 인증서 포함)
	 * SHA256 설정시 서명검증 프로세스에서 SHA256을 지원해야함
	 * </pre>
	 * @param signCert X509Certificate 	서명용 인증서 
	 * @param priKey PrivateKey 		서명용 개인키
	 * @param hashAlg String 			    해쉬 알고리즘
	 * @throws DSToolkitException
	 * @return 전자서명결과 데이터
	 */
	public byte[] generate(X509Certificate signCert, PrivateKey priKey, String hashAlg) throws DSToolkitException {
		if(signCert == null) {
			throw new DSToolkitException("The signCert is empty. You must input a value for it.");
		}
		
		if(priKey == null) {
			throw new DSToolkitException("The priKey is empty. You must input a value for it.");
		}
		
		int hashAlgCode = Algorithm.getHashAlg(hashAlg);

		if(hashAlgCode == 0) {
			throw new DSToolkitException("Unknown algorithm. (input :" + hashAlg + ")");
		}
		
		int ret = _generate(
	            msgBuff,
	            outBuff,
	            signCert.getCert(),
	            priKey.getKey(),
	            Algorithm.code2id(hashAlgCode),
	            option,
	            false
		);
		
		//message 생성중 오류 발생 시 error message 전달
		if(ret > 0) { 
			throw new DSToolkitException(errBuff2String());
		}

		return outBuff;
	}
    
	/**
	 * <pre>
	 * 전자서명을 하기 위한 대상데이터를 만든다.
	 * </pre>
	 * @param signCert X509Certificate 	서명용 인증서 
	 * @param hashAlg String 해쉬 알고리즘
	 * @throws DSToolkitException
	 * @return 서명 대상 데이터
	 */
	public byte[] makeTBSData(X509Certificate signCert, String hashAlg) throws DSToolkitException {
		if(signCert == null) {
			throw new DSToolkitException("The signCert is empty. You must input a value for it.");
		}
		
        int hashAlgCode	= 0;
		
		if(hashAlg != null && hashAlg.length() > 0){
			// A null or empty hashAlg gives 0. A non-empty name is not checked for 0 as in
			// generate, so an unrecognised name reaches the native call as code2id(0).
			hashAlgCode = Algorithm.code2id( Algorithm.getHashAlg(hashAlg) );
		}

		int ret = _makeTBSData(	
						msgBuff,
						signCert.getCert(),
						hashAlgCode,
						option
				);
								
		if(ret > 0) { 
			throw new DSToolkitException(errBuff2String());
		}

		// makeTBSData, generate and compose all return the same outBuff field.
		return outBuff;
	}

    /**
     * 외부에서 서명을 생성한 경우 서명 컨텍스트(_ctx)를 이용해 서명을 Message에 삽입한다.
     * @param signature 외부서명 or 타 Tool에서 추출한 서명데이터
     * @return 전자서명데이터
     */
    public byte[] compose(byte[] signature) throws DSToolkitException {
        if(signature == null) {
            throw new DSToolkitException("The signature is empty. You must input a value for it.");
        }
        
        // _ctx is passed as the field holds it; no Java code in this class assigns it.
        int ret = _compose(_ctx, signature);
        
        if(ret > 0) {
            throw new DSToolkitException(errBuff2String());
        }
        
        return outBuff;
        
    }
    
	/**
	 * <pre>
	 * 전자서명문을 검증한다.
	 * </pre>
	 * @param signedData byte[]	 전자서명 데이터
	 * @throws DSToolkitException
	 */
	public void verify(byte[] signedData) throws DSToolkitException {
       	if(signedData == null || signedData.length == 0) {
			throw new DSToolkitException("The signedData is empty. You must input a value for it.");
		}
				
		// msgBuff is the content from setMessage, or null; verifying a signature made without
		// content relies on it.
		int ret = _verify(
						signedData,
						msgBuff,
						option
		);							
		
		if(ret > 0) {
			throw new DSToolkitException(errBuff2String());
		}
	}
	
	/**
	 * 전자서명된 메시지를 참조한다. 
	 * @return byte[] message
	 */
	public byte[] getMessage() {
	    return msgBuff;
	}

	/**
	 * <pre>
	 * 전자서명 시 포함된 서명자 수를 반환한다.
	 * </pre>
	 * @return int 서명자 수
	 */
	public int getSignerCnt() {
		return cntBuff;
	}
	
	/**
	 * <pre>
	 * 서명된 인증서를 반환한다.
	 * </pre>
	 * @param index int 서명자 index
	 * @return X509Certificate 사용자 인증서
	 */
	public X509Certificate getSignerCert(int index) throws DSToolkitException {
		// Only negative indexes are checked: an index at or past the stored count throws
		// ArrayIndexOutOfBoundsException, and calling before any setSignerCert throws
		// NullPointerException.
		if(index < 0) {
			throw new DSToolkitException("The index is negative.");
		}
		
		//Base64.decode
		Base64 decoder = new Base64();
		byte[] cert = decoder.decode(certArray[index]);
		
		return new X509Certificate(cert);
	}
	
	/**
	 * <pre>
	 * 서명 시 포함된 서명시간을 반환한다.
	 * </pre>
	 * @param index int 서명자 index
	 * @return Date 서명시간
	 */
	public Date getSigningTime(int index) throws DSToolkitException {
		if(index < 0) {
			throw new DSToolkitException("The index is negative.");
		}
		
		// Seconds to milliseconds: 1,600,000,000 s becomes 1,600,000,000,000 ms.
		return new Date(timeArray[index] * 1000L);
	}

	/**
	 * <pre>
	 * 서명검증 시 서명자 인증서를 저장하기 위함이다.
	 * </pre>
	 */
    protected void setSignerCert(int index, int size, String cert, long signingTime) {
        // Index 0 starts a new set: both arrays are reallocated at size, dropping earlier entries.
        // Entries must therefore start at 0, and size is read only then.
        if(index == 0) {
            this.certArray = new String[size];
            this.timeArray = new long[size];
        }
        
        this.certArray[index] = cert;
        this.timeArray[index] = signingTime;
    }
	
    /**
     * byte[] to String (KSC5601)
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

    private native int _verify(
            byte[]            signedData,                        
            byte[]            msg,
            int                 option                            
    );

	/**
	 * blCompress is false from both generate overloads.
	 */
	private native int _generate(
			byte[]			msg,
			byte[]			outBuffer,
			byte[]			signCert,
			byte[]			prikey,
            int				hashAlgCode,
            int				option,
			boolean			blCompress
	);
		
	private native int _makeTBSData(
			byte[]			msg,
			byte[]			signCert,
            int             hashAlgCode,
            int				option
	);
	
    private native int _compose(
            String          context,
            byte[]          signature
    );
}

package com.soltato.dstoolkit.ivs;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/**
 * <p>
 * 
 * [설명] 본인확인서비스를 이용하기 위한 정보
 * </p>
 * <pre>
 * 
 * IdentifyUser iu = new IdentifyUser(&quot;c:/tmp/ivsclient.conf&quot;);
 * iu.setMyCert(ivsClientCert);
 * iu.identify(ivsType, certReqData, ivsServerCert);
 * 
 * </pre>
 */

public class IdentifyUser
{
	private String confFile = "";
	private byte[] myCert = null;
	/**
	 * No Java code here assigns this field, so only the native call can fill it. errBuff2String
	 * reads it after a failed call.
	 */
	private byte[] errBuff;
	
	/**
	 * [설명] 생성자
	 * @param confFile 환경설정파일 경로
	 * 
	 */
	public IdentifyUser(String confFile) {
		this.confFile = confFile;
	}
	
	/**
	 * [설명] 자신의 인증서를 정의한다.
	 * @param cert 인증서
	 * @throws DSToolkitException
	 */
	public void setMyCert(X509Certificate cert) throws DSToolkitException
    {
		// Until setMyCert succeeds, identify passes null as myCert.
		if(cert == null || cert.getCert().length == 0)
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		myCert = cert.getCert();
	}

	/**
	 * [설명] 본인확인서비스를 실행한다.
	 * @param ivsType 요청 본인확인서비스 타입
	 * @param certReqData 본인확인-요구에 담길 전자서명값 생성 대상 데이터
	 * @param ivsServerCert IVS서버 인증서
	 * @throws DSToolkitException
	 */
	public void identify(String ivsType, byte[] certReqData, X509Certificate ivsServerCert)  throws DSToolkitException
	{
		if(ivsType == null || ivsType.length() == 0)
			throw new DSToolkitException("The idn is empty. You must input a value for it.");
		if(ivsServerCert == null || ivsServerCert.getCert().length == 0)
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		
		// A positive return code means failure. Zero or a negative code is treated as success.
		if(_verifyByIVS(confFile, ivsServerCert.getCert(), certReqData, ivsType, myCert) > 0)
			throw new DSToolkitException(errBuff2String());
	}
	
	private String errBuff2String() {
		try {
			// Error text is decoded as KSC5601. If the JVM lacks that charset, the platform
			// default is used instead.
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException e) {
			return new String(errBuff);
		}
	}
	
	// NATIVE METHOD		
   	private native int _verifyByIVS(String confFile, byte[] ivsServerCert, byte[] certReqData, String ivsType, byte[] myCert);
}

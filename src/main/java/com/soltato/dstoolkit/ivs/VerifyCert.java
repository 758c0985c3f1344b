package com.soltato.dstoolkit.ivs;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/**
 * <p>
 * 
 * [설명] 인증서 유효성 검증을 위한 클래스
 * </p>
 * <pre>
 * 
 * VerifyCert vc = new VerifyCert(&quot;c:/tmp/ivsclient.conf&quot;);
 * vc.setMyCert(ivsClientCert);
 * vc.verify(certToVerify);
 * 
 * </pre>
 */

public class VerifyCert
{
	private String confFile = "";
	private byte[] myCert = null;
	/**
	 * Only the native call can fill this; no Java code here assigns it.
	 */
	private byte[] errBuff;
	
	/**
	 * [설명] 생성자
	 * @param confFile 환경설정파일 경로
	 * 
	 */
	public VerifyCert(String confFile) {
		this.confFile = confFile;
	}
	
	/**
	 * [설명] 자신의 인증서를 정의한다.
	 * @param cert 인증서
	 * @throws DSToolkitException
	 */
	public void setMyCert(X509Certificate cert) throws DSToolkitException
    {
		if(cert == null || cert.getCert().length == 0)
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		// Until this runs, verify passes null as myCert.
		myCert = cert.getCert();
	}
	
	/**
	 * [설명] 인증서의 유효성을 검증한다.
	 * @param cert 검증대상 인증서
	 * @throws DSToolkitException
	 */
	public void verify(X509Certificate cert)  throws DSToolkitException
	{
		if(cert == null || cert.getCert().length == 0)
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		
		// Only a positive return code raises an exception.
		if(_verify(confFile, cert.getCert(), myCert) > 0)
			throw new DSToolkitException(errBuff2String());
	}
	
	private String errBuff2String() {
		try {
			// Decoded as KSC5601, falling back to the platform default charset if the JVM lacks
			// it.
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException e) {
			return new String(errBuff);
		}
	}
	
	// NATIVE METHOD		
   	private native int _verify(String confFile, byte[] cert, byte[] myCert);
}

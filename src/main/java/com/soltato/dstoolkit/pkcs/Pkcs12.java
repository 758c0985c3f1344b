package com.soltato.dstoolkit.pkcs;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * PKCS#12 규격에 맞추어 키와 인증서로 암호화 파일을 생성하거나 암호화 파일에서 키와 인증서를 추출할 때 사용하는 클래스.
 */
public class Pkcs12 {
	private byte[]		outBuff	= null;
	private byte[]		errBuff;
	private byte[]		capubs  = null;
	
	/**
	 * These are the pairs collected for export, kept as Base64 text, with room for at most 10
	 * pairs.
	 */
	private String []	certArray 	= null;
	private String []	prikeyArray = null;
	private String		confFile 	= "";
	
	private int 		option 		= 0;
	private int 		pairCnt 	= 0;
	
	/**
	 * These are the pairs read back by importPFX. They are kept apart from the export arrays, so
	 * import and export never share a count.
	 */
	private int 		pairCnt2 	   = 0;
	private String[] 	certArray2 	   = null;
	private String[] 	prikeyArray2   = null;
	private String[] 	algArray2	   = null;				
	private String[] 	keyLenArray2   = null;
	
	/**
	 * PrivateKey 객체 대신 암호화된 개인키를 사용해 PFX를 구성하거나 추출하기 위한 옵션.
	 */
	public static final int OPT_ENC_PRIKEY_FORMAT = 0x02;
	
	/**
	 * default 생성자. 
	 */
	public Pkcs12 ()
	{
		option = 0;
	}
	
	/**
	 * 옵션을 주어 객체 초기화.
	 * @param option	사용할 옵션.<br>
	 * 	Pkcs12.OPT_ENC_PRIKEY_FORMAT	: 
	 * 		PrivateKey 객체 대신 암호화된 개인키를 사용하여 PFX를 구성하거나 추출할 때 사용.<br>
	 * @throws DSToolkitException	
	 */
	public Pkcs12 (int option) 
	throws DSToolkitException
	{
		// Any bits are accepted. Only OPT_ENC_PRIKEY_FORMAT is tested in this class.
		this.option = option;
	}

	/**
	 * 추가할 인증서와 개인키를 설정한다.
	 * @param cert	X509 형식의 공개키 인증서
	 * @param prikey	인증서와 짝을 이루는 개인키
	 * @throws	DSToolkitException
	 */
	public void addCertAndKeyPair (X509Certificate cert, PrivateKey prikey) 
	throws DSToolkitException
	{
		// Each add method demands its own mode. PrivateKey objects are taken only without
		// OPT_ENC_PRIKEY_FORMAT, and encrypted key bytes only with it.
		if ((option & OPT_ENC_PRIKEY_FORMAT) != 0)
			throw new DSToolkitException ("The OPT_ENC_PRIKEY_FORMAT option is setted.");
			
	    if (cert == null)
	    	throw new DSToolkitException ("The cert is empty. You must input a value for it.");
	    if (prikey == null)
	    	throw new DSToolkitException ("The prikey is empty. You must input a value for it.");
	    
	    // The arrays are created once with room for 10 pairs and are never grown.
	    if (certArray == null)
	    {
	    	certArray = new String[10];
	    	prikeyArray = new String[10];
	    	pairCnt = 0;
	    }
	    
	    // An eleventh pair is refused rather than overwriting an earlier one.
	    if (pairCnt == certArray.length)
	    	throw new DSToolkitException ("Can not appoint a pair of certificate and private key more than" + certArray.length);
	    
	    Base64 b64 = new Base64();
	    certArray[pairCnt] = b64.encode(cert.getCert());
	    prikeyArray[pairCnt] = b64.encode(prikey.getKey());
	    pairCnt++;
	}
	
	/**
	 * 추가할 인증서와 개인키를 설정한다. 단 encPrikey 개인키는 암호화 되어 있어야 함.
	 * @param cert	X509 형식의 공개키 인증서
	 * @param encPrikey cert와 매치되는 암호화되어 있는 개인키
	 * @throws	DSToolkitException
	 */
	public void addCertAndEncKeyPair (X509Certificate cert, byte[] encPrikey) 
	throws DSToolkitException
	{
		if ((option & OPT_ENC_PRIKEY_FORMAT) == 0)
			throw new DSToolkitException ("The OPT_ENC_PRIKEY_FORMAT option is not setted.");
		
	    if (cert == null)
	    	throw new DSToolkitException ("The cert is empty. You must input a value for it.");
	    if (encPrikey == null)
	    	throw new DSToolkitException ("The encPrikey is empty. You must input a value for it.");
	    
	    if (certArray == null)
	    {
	    	certArray = new String[10];
	    	prikeyArray = new String[10];
	    	pairCnt = 0;
	    }
	    
	    if (pairCnt == certArray.length)
	    	throw new DSToolkitException ("Can not appoint a pair of certificate and encPrikey key more than" + certArray.length);
	    
	    Base64 b64 = new Base64();
	    certArray[pairCnt] = b64.encode(cert.getCert());
	    prikeyArray[pairCnt] = b64.encode(encPrikey);
	    pairCnt++;
	}
	
	/**
	 * addCertAndKeyPair 또는 addCertAndEncKeyPair를 통해 인가된 인증서와 개인키로
	 * 새로운 pfx(pkcs12) 형식의 파일을 구성한다.
	 * @param passwd 암호화 비밀번호
	 * @return 생성되어진 pkcs12 형식의 파일
	 * @throws DSToolkitException
	 */
	public byte[] exportPFX (String passwd)
	throws DSToolkitException
	{
		if ((passwd == null) || (passwd.length() == 0))
			throw new DSToolkitException ("The passwd is empty. You must input a value for it.");

		// Only the first pairCnt entries count as pairs. A result above zero is a failure with its
		// text in errBuff.
		if (_exportPFX(option, confFile, pairCnt, certArray, prikeyArray, passwd) > 0)
	    	throw new DSToolkitException (errBuff2String());

		return outBuff;
	}
	
	/**
	 * 인자로 주어지는 인증서와 개인키로 새로운 pfx(pkcs12) 형식의 파일을 구성한다.
	 * 이 기능만을 위해서는 addCertAndKeyPair를 사용하는 것보다 이 메소드를 사용하는것이 편리하다.
	 * @param cert	X509 형식의 공개키 인증서
	 * @param prikey	인증서와 짝을 이루는 개인키
	 * @param passwd	암호화 비밀번호
	 * @return	생성되어진 pkcs12 형식의 파일
	 * @throws	DSToolkitException
	 */
	public byte[] exportPFX (X509Certificate cert, PrivateKey prikey, String passwd)
	throws DSToolkitException
	{
	    if (cert == null)
	    	throw new DSToolkitException ("The cert is empty. You must input a value for it.");
	    if (prikey == null)
	    	throw new DSToolkitException ("The prikey is empty. You must input a value for it.");
	    if ((passwd == null) || (passwd.length() == 0))
	    	throw new DSToolkitException ("The passwd is empty. You must input a value for it.");

	    // Resetting the count makes the given pair the only one exported. Pairs added before are
	    // overwritten at index 0 or ignored. The option must not include OPT_ENC_PRIKEY_FORMAT, or
	    // addCertAndKeyPair throws.
	    pairCnt = 0;
	    addCertAndKeyPair(cert, prikey);
	    
		if (_exportPFX(option, confFile, pairCnt, certArray, prikeyArray, passwd) > 0)
	    	throw new DSToolkitException (errBuff2String());

		return outBuff;
	}

	/**
	 * 인자로 주어지는 인증서와 개인키로 새로운 pfx(pkcs12) 형식의 파일을 구성한다.
	 * 이 기능만을 위해서는 addCertAndEncKeyPair를 사용하는 것보다 이 메소드를 사용하는것이 편리하다.
	 * @param cert	X509 형식의 공개키 인증서
	 * @param encPrikey	인증서와 매치되는 암호화 되어 있는 개인키
	 * @param passwd	암호화 비밀번호
	 * @return	생성되어진 pkcs12 형식의 파일
	 * @throws	DSToolkitException
	 */
	public byte[] exportPFX (X509Certificate cert, byte[] encPrikey, String passwd)
	throws DSToolkitException
	{
	    if (cert == null)
	    	throw new DSToolkitException ("The cert is empty. You must input a value for it.");
	    if (encPrikey == null)
	    	throw new DSToolkitException ("The encPrikey is empty. You must input a value for it.");
	    if ((passwd == null) || (passwd.length() == 0))
	    	throw new DSToolkitException ("The passwd is empty. You must input a value for it.");

	    // Resetting the count makes this pair the only one exported. The option must include
	    // OPT_ENC_PRIKEY_FORMAT, or addCertAndEncKeyPair throws.
	    pairCnt = 0;
	    addCertAndEncKeyPair(cert, encPrikey);
	    
		if (_exportPFX(option, confFile, pairCnt, certArray, prikeyArray, passwd) > 0)
	    	throw new DSToolkitException (errBuff2String());

		return outBuff;
	}

	/**
	 * 암호화 비밀번호가 걸려있는 pfx 파일을 로드하여 추출한다.<br>
	 * 추출된 내용은 getCert 와 getPrikey를 이용해서 필요한 값에 접근한다.<br>
	 * 인증서와 개인키는 여러쌍이 존재할 수 있으므로 getCertAndKeyPairCnt()를 이용해서
	 * 총 몇개가 존재하는가를 먼저 판별한 후 getCert(n)를 이용하여 필요한 인증서를 추출한다.
	 * @param pfx	pkcs12 형식의 파일
	 * @param passwd	암호화 비밀번호
	 * @throws DSToolkitException
	 */
	public void importPFX (byte[] pfx, String passwd) 
	throws DSToolkitException
	{
		if ((pfx == null) || (pfx.length == 0))
			throw new DSToolkitException ("The pfx is empty. You must input a value for it.");
		if ((passwd == null) || (passwd.length() == 0))
			throw new DSToolkitException ("The passwd is empty. You must input a value for it.");
		
		if (_importPFX(option, pfx, passwd) > 0)
	    	throw new DSToolkitException (errBuff2String());
	}
	
	/**
	 * pfx 내부에 저장된 인증서와 개인키의 쌍의 개수
	 * @return	pfx 내부에 저장된 인증서와 개인키의 쌍의 개수
	 */
	public int getCertAndKeyPairCnt ()
	{
		// This counts imported pairs only. Pairs added for export are not included.
		return pairCnt2;
	}

	/**
	 * pfx 파일로부터 인증서를 가져온다. importPFX 함수를 통해 추출해야 사용할 수 있다.
	 * @param index	PKCS12 형식에 저장된 인증서와 개인키 쌍의 번호
	 * @return	X509 형식의 공개키 인증서
	 * @throws	DSToolkitException
	 */
	public X509Certificate getCert (int index) 
	throws DSToolkitException
	{
	    if (index < 0)
	    	throw new DSToolkitException ("The index is negative.");
	    // With no imported pairs, every index is rejected.
	    if (index >= pairCnt2)
	    	throw new DSToolkitException ("index("+index+") exceeds the number of certificate("+pairCnt2+").");

	    Base64 b64 = new Base64();
	    byte[] cert = b64.decode(certArray2[index]);

	    return new X509Certificate(cert);
	}

	/**
	 * pfx 파일로부터 개인키를 가져온다. importPFX 함수를 통해 추출해야 사용할 수 있다.
	 * @param index	PKCS12 형식에 저장된 인증서와 개인키 쌍의 번호
	 * @return	index번째 저장되어진 인증서와 짝을 이루는 개인키
	 * @throws	DSToolkitException
	 */
	public PrivateKey getPrikey (int index) 
	throws DSToolkitException
	{
	    if (index < 0)
	    	throw new DSToolkitException ("The index is negative.");
	    if (index >= pairCnt2)
	    	throw new DSToolkitException ("index("+index+") exceeds the number of private key("+pairCnt2+").");


    	Base64 b64 = new Base64();
    	byte[] prikey = b64.decode(prikeyArray2[index]);

	    // The algorithm and length come from the values recorded at import. For pairs imported
	    // with OPT_ENC_PRIKEY_FORMAT they are null.
	    return new PrivateKey(algArray2[index], keyLenArray2[index], prikey);
	}

	/**
	 * 추출되어진 인증서와 매치되어진 암호화된 개인키를 가져온다.
	 * @param index	PKCS12 형식에 저장된 인증서와 개인키 쌍의 번호
	 * @return	저장되어진 암호화 되어 있는 개인키
	 * @throws	DSToolkitException
	 */
	public byte[] getEncPrikey (int index) 
	throws DSToolkitException
	{
	    if (index < 0)
	    	throw new DSToolkitException ("The index is negative.");
	    if (index >= pairCnt2)
	    	throw new DSToolkitException ("index("+index+") exceeds the number of private key("+pairCnt2+").");

	    
    	Base64 b64 = new Base64();
	    // The key is returned as stored, only Base64-decoded. No decryption with the PFX password
	    // happens here.
	    byte[] prikey = b64.decode(prikeyArray2[index]);

		return prikey;
	}
	    
	/**
	 * CA 인증서를 반환.<br>
	 * importPFX 함수를 통해 추출해야 사용할 수 있다.
	 * @return	CA 인증서
	 */
	public byte[] getCaPubs ()
	{
		return capubs;
	}
	
	protected void setCertAndKeyPair(int pairIdx, String certValue, String priValue, String algValue, String keyLenValue)
	{
		// pairCnt2 must already hold the final count before the call with index 0, because the
		// arrays are sized from it then. Indexes must run from 0 upward and stay below that count.
		if (pairIdx == 0)
		{
			certArray2 	 = new String[pairCnt2];
			prikeyArray2 = new String[pairCnt2];
			algArray2   = new String[pairCnt2];
			keyLenArray2 = new String[pairCnt2];
		}
		
		certArray2[pairIdx] = certValue;
		prikeyArray2[pairIdx] = priValue;
		// The algorithm and key length are recorded only for plain keys. With
		// OPT_ENC_PRIKEY_FORMAT these entries stay null.
		if ((option & OPT_ENC_PRIKEY_FORMAT) == 0)
		{
			algArray2[pairIdx] = algValue;
			keyLenArray2[pairIdx] = keyLenValue;
		}
	}
	
	private String errBuff2String ()
    {
    	try {
    		return new String(errBuff,"KSC5601");
    	} catch (UnsupportedEncodingException e) {
    		return new String(errBuff);
    	}
    }
	
	private native int _exportPFX (int option, String conf, int pairCnt, String[] cert, String[] prikey, String passwd);
	private native int _importPFX (int option, byte[] pfx, String passwd);
}

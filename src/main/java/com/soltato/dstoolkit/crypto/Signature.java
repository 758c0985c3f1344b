package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/**
 * 전자서명의 생성, 검증을 수행하기 위한 클래스.<br>
 * - getInstance 메소드에 해당 알고리즘을 전달하여 객체를 생성한 후 사용한다.
 */
public class Signature {
	byte[] 	 outBuff;																			
	byte[] 	 errBuff;
	byte[] 	 privateKey;
	byte[] 	 publicKey;
	int  	 _hashAlg;
	String 	 _keyAlg;
	boolean	 _useRSAV20;
	/** RSA v2.0을 사용하기위한 option. */
	public static int OPT_USE_RSAV20_PSS = 0x01;
	
	
	/**
	 * This constructor leaves _hashAlg at 0 and _keyAlg unset. An initSign or initVerify that
	 * takes a digest name sets the hash.
	 */
	public Signature ()
    {
		_useRSAV20 = false;
    }
	
	/**
	 * 사용할 수 있는 option.
	 * @param option	옵션값.<br>
	 * 			Signature.OPT_USE_RSAV20_PSS	: RSA v2.0 사용
	 */
	public Signature (int option)
    {
		// Only bit 0x01 is read. Any other bits are ignored.
		if ((option & OPT_USE_RSAV20_PSS) != 0)
			_useRSAV20 = true;
		else
			_useRSAV20 = false;
    }
	
	protected Signature (int hashAlg, String keyAlg, boolean useRSAV20)
    {
		_hashAlg   = hashAlg;
		_keyAlg	   = keyAlg;
		_useRSAV20 = useRSAV20;
    }
	
	/**
	 * 해당 알고리즘으로 초기화된 Signature 를 리턴.
	 * @param algorithm	알고리즘<br>
	 * 		형식 : SHA1 또는 SHA256 으로 시작하고 RSA 또는 KCDSA 를 포함. MGF1 을 포함하면 RSA v2.0 을 사용
	 * @return	초기화된 Signature 객체
	 * @throws	DSToolkitException	입력값이 잘못된 경우 예외 발생
	 */
	public static final Signature getInstance (String algorithm)
	throws DSToolkitException
    {
		int 	hashAlg=0;
		String  keyAlg="";
		boolean useRSAV20 = false;
		
		// Matching ignores case, and a null name throws NullPointerException here. Example:
		// "sha256withRSAandMGF1" gives SHA256, RSA and the RSA v2.0 flag.
		String upperAlg = algorithm.toUpperCase();
		// The hash name must be a prefix, but the key name may appear anywhere. "SHA1" and
		// "SHA256" never match the same prefix, so their order does not matter.
		if(upperAlg.indexOf("SHA1") == 0)
			hashAlg = Algorithm.getHashAlg("SHA1");
		else if (upperAlg.indexOf("SHA256") == 0)
			hashAlg = Algorithm.getHashAlg("SHA256");
		else
	    	throw new DSToolkitException ("Unknown algorithm. (input :" + algorithm + ")");
		
		// RSA is tested first, so a name containing both RSA and KCDSA selects RSA.
		if(upperAlg.indexOf("RSA") != -1)
			keyAlg = "RSA";
		else if(upperAlg.indexOf("KCDSA") != -1)
			keyAlg = "KCDSA";
		else
	    	throw new DSToolkitException ("Unknown algorithm. (input :" + algorithm + ")");
		
		// MGF1 sets the RSA v2.0 flag whatever key algorithm was found, including KCDSA.
		if(upperAlg.indexOf("MGF1") != -1)
			useRSAV20 = true;
		
	    return new Signature (hashAlg, keyAlg, useRSAV20);
    }
	
	/**
	 * KCDSA 전자서명에는 공개키가 필요하므로 <br>
	 * KCDSA 개인키는 사용할 수 없다.
	 * @param priKey	전자서명을 위한 개인키
	 * @param digestAlg	메시지 다이제스트 알고리즘
	 * @throws	DSToolkitException	
	 */
	public final void initSign (PrivateKey priKey, String digestAlg)
	throws DSToolkitException
	{
		if (priKey == null)
			throw new DSToolkitException ("The priKey is empty. You must input a value for it.");
		if ((digestAlg == null) || (digestAlg.length() == 0))
			throw new DSToolkitException ("The msgDigestAlg is empty. You must input a value for it.");

		// This overload has no public key to pass on, so a KCDSA key must use the three-argument
		// form.
		if (priKey.getKeyAlg().equals("KCDSA"))
	    	throw new DSToolkitException ("The publicKey is required when generating kcdsa signature.");
    	
    	_hashAlg = Algorithm.getHashAlg(digestAlg);
    	
    	// Zero is taken as an unrecognised digest name.
    	if (_hashAlg == 0)
	    	throw new DSToolkitException ("Unknown algorithm. (input :" + digestAlg + ")");
	
    	privateKey = priKey.getKey();
	}
	
	/**
	 * KCDSA 전자서명을 위해서는 개인키에 있는 공개키와 일치하는 공개키가 입력되어야 한다.
	 * @param priKey	전자서명을 위한 개인키
	 * @param pubKey	KCDSA 전자서명을 위한 공개키.
	 * @param digestAlg	메시지 다이제스트 알고리즘
	 * @throws	DSToolkitException	
	 */
	public final void initSign (PrivateKey priKey, PublicKey pubKey, String digestAlg)
	throws DSToolkitException
	{
		if (priKey == null)
			throw new DSToolkitException ("The priKey is empty. You must input a value for it.");
		if (pubKey == null)
			throw new DSToolkitException ("The pubKey is empty. You must input a value for it.");
		if ((digestAlg == null) || (digestAlg.length() == 0))
			throw new DSToolkitException ("The msgDigestAlg is empty. You must input a value for it.");
    	
    	_hashAlg = Algorithm.getHashAlg(digestAlg);
    	
    	if (_hashAlg == 0)
	    	throw new DSToolkitException ("Unknown algorithm. (input :" + digestAlg + ")");
	
    	privateKey = priKey.getKey();
    	publicKey  = pubKey.getKey();
	}
	
	/**
	 * getInstance 로 생성된 객체에서 사용하는 메소드. <br>
	 * 개인키의 알고리즘은 getInstance 에 지정한 알고리즘과 일치해야 한다.
	 * @param priKey	전자서명을 위한 개인키
	 * @throws	DSToolkitException
	 */
	public final void initSign (PrivateKey priKey)
	throws DSToolkitException
	{
		if (priKey == null)
			throw new DSToolkitException ("The priKey is empty. You must input a value for it.");

		// getInstance always sets RSA or KCDSA here. The hash chosen in getInstance is kept, since
		// this overload takes no digest name.
		if (_keyAlg == null || _keyAlg.length() == 0)
	    	throw new DSToolkitException ("The signature object is not created by getInstance.");

		// The comparison is case-sensitive against the upper-case names set by getInstance.
		if (!priKey.getKeyAlg().equals(_keyAlg))
	    	throw new DSToolkitException ("Invalid privateKey algorithm.");

		privateKey = priKey.getKey();
	}

	/**
	 * getInstance 로 생성된 객체에서 사용하는 메소드. <br>
	 * 개인키의 알고리즘은 getInstance 에 지정한 알고리즘과 일치해야 한다.
	 * @param priKey	전자서명을 위한 개인키
	 * @param pubKey	개인키와 일치하는 공개키
	 * @throws	DSToolkitException
	 */
	public final void initSign (PrivateKey priKey, PublicKey pubKey)
	throws DSToolkitException 
	{
		if (priKey == null)
			throw new DSToolkitException ("The priKey is empty. You must input a value for it.");
		if (pubKey == null)
			throw new DSToolkitException ("The pubKey is empty. You must input a value for it.");

		if (_keyAlg == null || _keyAlg.length() == 0)
	    	throw new DSToolkitException ("The signature object is not created by getInstance.");

		if (!priKey.getKeyAlg().equals(_keyAlg))
	    	throw new DSToolkitException ("Invalid privateKey algorithm.");

		privateKey = priKey.getKey();
		publicKey  = pubKey.getKey();
	}

	/**
	 * @param pubKey	공개키
	 * @param digestAlg	메시지 다이제스트 알고리즘
	 * @throws	DSToolkitException
	 */
	public final void initVerify (PublicKey pubKey, String digestAlg)
	throws DSToolkitException
	{
		if (pubKey == null)
			throw new DSToolkitException ("The pubKey is empty. You must input a value for it.");
		if ((digestAlg == null) || (digestAlg.length() == 0))
			throw new DSToolkitException ("The msgDigestAlg is empty. You must input a value for it.");
    	
    	_hashAlg = Algorithm.getHashAlg(digestAlg);
    	
    	if (_hashAlg == 0)
	    	throw new DSToolkitException ("Unknown algorithm. (input :" + digestAlg + ")");

    	publicKey = pubKey.getKey();
	}
	
	/**
	 * getInstance 로 생성된 객체에서 사용하는 메소드. <br>
	 * 공개키의 알고리즘은 getInstance 에 지정한 알고리즘과 일치해야 한다.
	 * @param pubKey	검증에 사용할 공개키
	 * @throws	DSToolkitException
	 */
	public final void initVerify (PublicKey pubKey)
	throws DSToolkitException
	{
		if (pubKey == null)
			throw new DSToolkitException ("The pubKey is empty. You must input a value for it.");

		if (_keyAlg == null || _keyAlg.length() == 0)
	    	throw new DSToolkitException ("The signature object is not created by getInstance.");

		if (!pubKey.getKeyAlg().equals(_keyAlg))
	    	throw new DSToolkitException ("Invalid publicKey algorithm.");

		publicKey = pubKey.getKey();
	}
	
	/**
	 * initialize한 내용을 바탕으로 전자서명을 생성한다.
	 * @param data	원본데이터
	 * @return	전자서명
	 * @throws	DSToolkitException
	 */
	public final byte[] sign (byte[] data)
	throws DSToolkitException
	{
		if (data == null)
			throw new DSToolkitException ("The data is null. You must input a value for it.");

		// A result above zero is a failure whose text is read from errBuff. Otherwise the array
		// held in outBuff is returned directly, so this object keeps the same reference.
		if (_sign(Algorithm.code2id(_hashAlg), privateKey, publicKey, data, _useRSAV20) > 0)
	    	throw new DSToolkitException (errBuff2String());
	
		return outBuff;
	}

	/**
	 * 초기화된 내용을 바탕으로 주어진 데이터와 전자서명을 검증한다.
	 * @param data	원문데이터
	 * @param signature	전자서명
	 * @throws	DSToolkitException
	 */
	public final void verify (byte[] data, byte[] signature)
	throws DSToolkitException
	{
		if (data == null)
			throw new DSToolkitException ("The data is null. You must input a value for it.");
		// An empty signature is rejected, while empty data is allowed.
		if ((signature == null) || (signature.length == 0))
			throw new DSToolkitException ("The signature is empty. You must input a value for it.");

    	if (_verify(Algorithm.code2id(_hashAlg), publicKey, data, signature, _useRSAV20) > 0)
	    	throw new DSToolkitException (errBuff2String());
	}
	
    private String errBuff2String ()
    {
    	try {
    		// Error text is decoded as KSC5601. If that charset is unavailable, the platform
    		// default is used instead.
    		return new String(errBuff,"KSC5601");
    	} catch (UnsupportedEncodingException e) {
    		return new String(errBuff);
    	}
    }
    
	private native int _sign (int hashAlg, byte[] privKey, byte[] pubKey, byte[] data, boolean useRSAV20);
	private native int _verify (int hashAlg, byte[] pubKey, byte[] data, byte[] signature, boolean useRSAV20);
}

package com.soltato.dstoolkit.pkcs;

import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/**
 * 개인키를 PKCS#5 규격에 맞추어 암호화 및 복호화하는 데 사용하는 함수를 제공.
 */

public class Pkcs5 {
	private byte[]  outBuff = null;
	private byte[]  errBuff;
	private String 	strBuff = "";
	private String 	strBuff2= "";
	
	/**
	 * 개인키를 비밀번호를 이용하여 PKCS8 형식의 EncryptedPrivateKeyInfo 형식의 데이터로 암호화하여 리턴.
	 * @param pri	개인키
	 * @param passwd	암호화에 사용될 비밀번호
	 * @param algorithm	알고리즘
	 * @return	암호화된 개인키 EncryptedPrivateKeyInfo 형식
	 * @throws	DSToolkitException
	 */
	public byte[] encrypt (PrivateKey pri, String passwd, String algorithm) 
	throws DSToolkitException
	{
		// The password becomes bytes in the platform default charset, so a non-ASCII password may
		// give different bytes on another platform. A null password throws NullPointerException
		// here, before the empty check.
		return encrypt (pri, passwd.getBytes(), algorithm);
	}

	/**
	 * 개인키를 비밀번호를 이용하여 PKCS8 형식의 EncryptedPrivateKeyInfo 형식의 데이터로 암호화하여 리턴.
	 * @param pri	개인키
	 * @param passwd	암호화에 사용될 비밀번호
	 * @param algorithm	알고리즘
	 * @return	암호화된 개인키 EncryptedPrivateKeyInfo 형식
	 * @throws	DSToolkitException
	 */
	public byte[] encrypt (PrivateKey pri, byte[] passwd, String algorithm) 
	throws DSToolkitException
	{
	    if (pri == null)
	    	throw new DSToolkitException ("The priKey is empty. You must input a value for it.");
	    if ((passwd == null) || (passwd.length == 0))
	    	throw new DSToolkitException ("The passwd is empty. You must input a value for it.");
	    if ((algorithm == null) || (algorithm.length() == 0))
	    	throw new DSToolkitException ("The algorithm is empty. You must input a value for it.");

	    int algId = Algorithm.getSecretKeyAlg(algorithm);

	    if (_encrypt (pri.getKey(), passwd, Algorithm.code2id(algId)) > 0)
	    	throw new DSToolkitException (errBuff2String());

		return outBuff;
	}

	/**
	 * EncryptedPrivateKeyInfo 형식으로 암호화되어 있는 개인키를 비밀번호를 이용하여 복호화 하고 PrivateKey 형식으로 리턴
	 * @param pri	EncryptedPrivateKeyInfo 형식으로 암호화 되어있는 개인키
	 * @param passwd	복호화에 사용될 비밀번호
	 * @return	복호화된 개인키
	 * @throws	DSToolkitException
	 */
	public PrivateKey decrypt (byte[] pri, String passwd)
	throws DSToolkitException
	{
		// This uses the same conversion as encrypt, and it must match the charset used when the
		// key was encrypted.
		return decrypt (pri, passwd.getBytes());
	}

	/**
	 * EncryptedPrivateKeyInfo 형식으로 암호화되어 있는 개인키를 비밀번호를 이용하여 복호화 하고 PrivateKey 형식으로 리턴
	 * @param pri	EncryptedPrivateKeyInfo 형식으로 암호화 되어있는 개인키
	 * @param passwd	복호화에 사용될 비밀번호
     * @return	복호화된 개인키
	 * @throws	DSToolkitException
	 */
	public PrivateKey decrypt (byte[] pri, byte[] passwd)
	throws DSToolkitException
	{
	    if ((pri == null) || (pri.length == 0))
	    	throw new DSToolkitException ("The encPriKey is empty. You must input a value for it.");
	    if ((passwd == null) || (passwd.length == 0))
	    	throw new DSToolkitException ("The passwd is empty. You must input a value for it.");

	    // A result above zero is a failure. Its message is read from errBuff as KSC5601 text.
	    if (_decrypt (pri, passwd) > 0)
	    	throw new DSToolkitException (errBuff2String());

	    // The key is assembled from strBuff, strBuff2 and outBuff as they stand once _decrypt has
	    // returned without error.
	    return new PrivateKey(strBuff, strBuff2, outBuff);
	}
	
    private String errBuff2String ()
    {
    	try {
    		return new String(errBuff,"KSC5601");
    	} catch (UnsupportedEncodingException e) {
    		return new String(errBuff);
    	}
    }
    
	private native int _encrypt (byte[] key, byte[] passwd, int encAlg);
	private native int _decrypt (byte[] pri, byte[] passwd);
}

/*
 * Creates secret keys through one native call. getInstance resolves a secret-key algorithm name to
 * its code. generateKey converts that code to a native id, runs the generator and wraps the
 * keyBuff and ivBuff it leaves into a SecretKey, which keeps the name as the caller spelled it.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

public class KeyGenerator
{
	private int algCode = 0;
	private String algName = "";
	
	private byte[] keyBuff = null;
	private byte[] ivBuff = null;
	
	private byte[] errBuff;
	
	protected KeyGenerator()
	{
	}
	
	public static final KeyGenerator getInstance(String algName) throws DSToolkitException
	{
		if( algName == null || algName.length() == 0)
		{
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		}
		
		KeyGenerator keyGen = new KeyGenerator();
		
		keyGen.algCode = Algorithm.getSecretKeyAlg(algName);
		
		if( keyGen.algCode == 0 )
		{
			throw new DSToolkitException("Unknown algorithm. (input :" + algName + ")");
		}
		
		keyGen.algName = algName;
		
		return keyGen;
	}
	
	public final SecretKey generateKey() throws DSToolkitException
	{
		int ret = 0;
		
		// Example: "aria256" gives code 0x0084 and native id 66.
		ret = _generateKey( Algorithm.code2id(algCode) );
		
		// Only a positive code throws, and keyBuff and ivBuff are never set in Java.
		if ( ret > 0 )
			throw new DSToolkitException(errBuff2String());
		
		return new SecretKey(algName, keyBuff, ivBuff);
	}
	
	private String errBuff2String()
	{
		try {
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException e) {
		}
		
		return new String(errBuff);
	}
	
	private native int _generateKey(int algo);
}

/*
 * Holds a private key's algorithm name, length text and raw bytes, with a native helper that
 * derives a random value from the key. Unlike PublicKey, the constructor accepts any values
 * without checks.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

public class PrivateKey implements Key
{
	private String keyAlg = "";
	private String keyLen = "";
	
	private byte[] errBuff;
	
	private byte[] prikey = null;
	
	private byte[] random = null;
	
	public PrivateKey(String keyAlg, String keyLen, byte[] prikey) throws DSToolkitException
	{
		this.keyAlg = keyAlg;
		this.keyLen = keyLen;
		this.prikey = prikey;
	}
	
	@Override
	public String getKeyAlg()
	{
		return keyAlg;
	}
	
	public String getKeyLen()
	{
		return keyLen;
	}
	
	@Override
	public byte[] getKey()
	{
		return prikey;
	}
	
	/**
	 * Zeroes the same array getKey returns, so any caller holding it sees zeros; prikey must be
	 * non-null here.
	 */
	public void clear()
	{
		keyAlg = "";
		keyLen = "";
		
		for( int i = 0; i < prikey.length; i++ )
			prikey[i] = 0;
	}
	
	public byte[] getRandomForVID() throws DSToolkitException
	{
		// The result is read from random, which Java never sets; on a positive code errBuff
		// supplies the message.
		int ret = _getRandomForVID(prikey);
		
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
		
		return random;
	}
	
	@Override
	public String toString()
	{
		// Example: "Algorithm = RSA(1024)"; the key bytes are left out.
		return "Algorithm = " + keyAlg + "(" + keyLen + ")";
	}
	
	private String errBuff2String()
	{
		try {
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException e) {
		}
		
		return new String(errBuff);
	}
	
	private native int _getRandomForVID(byte[] keyBuff);
}

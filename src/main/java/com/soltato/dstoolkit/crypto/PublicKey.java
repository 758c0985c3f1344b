/*
 * Holds a public key's algorithm name, length text and raw bytes, and rejects an empty name or
 * empty key at construction; keyLen may be empty or null.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

public class PublicKey implements Key
{
	private String keyAlg = "";
	private String keyLen = "";
	
	byte[] pubKey = null;
	
	public PublicKey(String keyAlg, String keyLen, byte[] pub_key) throws DSToolkitException
	{
		if( keyAlg == null || keyAlg.length() == 0 )
		{
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		}
		
		if( pub_key == null || pub_key.length == 0 )
		{
			throw new DSToolkitException("The pubKey is empty. You must input a value for it.");
		}
		
		this.keyAlg = keyAlg;
		this.keyLen = keyLen;
		
		// The caller's array is stored as passed, not copied.
		this.pubKey = pub_key;
	}
	
	public String getKeyAlg()
	{
		return keyAlg;
	}

	public String getKeyLen()
	{
		return keyLen;
	}
	
	public byte[] getKey()
	{
		return pubKey;
	}
}

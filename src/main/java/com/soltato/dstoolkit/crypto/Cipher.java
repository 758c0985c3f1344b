/*
 * Wraps native encrypt and decrypt calls behind a getInstance, init, doFinal sequence. getInstance
 * parses an "ALG[/MODE[/PADDING]]" string into a cipher code, a padding type and RSA OAEP
 * settings. init checks a Key against that code and stores it. doFinal picks the native overload
 * by key type (secret, private or other) and returns outBuff, which Java never assigns. After a
 * symmetric call returns 0, the secret key's key and IV are replaced from keyBuff and ivBuff.
 */
package com.soltato.dstoolkit.crypto;

import android.util.Log;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

public class Cipher
{
	public static final int ENCRYPT_MODE = 1;
	
	public static final int DECRYPT_MODE = 2;
	
	/**
	 * Passed straight to the native symmetric calls; padType stays 0 when getInstance sets no
	 * padding.
	 */
	private static final int PAD_PKCS5 = 1;
	private static final int PAD_SSL = 2;
	private static final int PAD_NONE = 3;
	
	int algCode;
	
	int mode;
	
	Key keySpec;
	
	int padType;
	
	/**
	 * Set only for RSAV20 or RSA with OAEP padding; hashAlg then holds an Algorithm hash code and
	 * is 0 otherwise.
	 */
	boolean isRSAV20 = false;
	
	int hashAlg;
	
	/**
	 * outBuff, errBuff, keyBuff and ivBuff are never assigned in Java; doFinal reads whatever the
	 * native calls leave in them.
	 */
	private byte[] outBuff;
	
	private byte[] errBuff;
	
	private byte[] keyBuff;
	
	private byte[] ivBuff;
	
	protected Cipher()
	{
	}
	
	public static final Cipher getInstance(String algo) throws DSToolkitException
	{
		if( algo == null || algo.length() == 0 )
		{
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		}
		
		Cipher cipher = new Cipher();
		
		// One part: "RSA" or "RSAV20" (SHA1 hash). Two parts: only "RSAV20/<hash>". Three parts:
		// RSA with a padding, or a block cipher such as "SEED/CBC/PKCS5". "SEED/CBC" alone is
		// rejected below, and "AES" alone fails the later cipher lookup.
		String[] wordArray = algo.split("/");
		String mainAlg = wordArray[0].toUpperCase();
		
		String useAlgo = mainAlg;
		
		if( wordArray.length == 1 )
		{
			if( mainAlg.equals("RSAV20") )
			{
				cipher.isRSAV20 = true;
				cipher.hashAlg = Algorithm.getHashAlg("SHA1");
			}
		}
		else if( wordArray.length == 2 )
		{
			if( mainAlg.equals("RSAV20") )
			{
				cipher.isRSAV20 = true;
				cipher.hashAlg = Algorithm.getHashAlg(wordArray[1]);
			}
			else
			{
				throw new DSToolkitException("Invalid algorithm(" + algo + ") format.");
			}
		}
		else if( wordArray.length == 3 )
		{
			String padAlgo = wordArray[2].toUpperCase();
			
			if( mainAlg.equals("RSA") )
			{
				if( padAlgo.startsWith("OAEP") )
				{
					cipher.isRSAV20 = true;
					
					// Example: "OAEPWithSHA256AndMGF1Padding" upper-cases to text that contains
					// SHA256 but not SHA1, so hashAlg becomes 0x0400.
					if( padAlgo.indexOf("SHA1") != -1 )
						cipher.hashAlg = Algorithm.getHashAlg("SHA1");
					else if( padAlgo.indexOf("SHA256") != -1 )
						cipher.hashAlg = Algorithm.getHashAlg("SHA256");
					else
						throw new DSToolkitException("Invalid padding(" + wordArray[2] + ") format.");
				}
				else if( padAlgo.equals("PKCSV1_5PADDING") == false && padAlgo.equals("NOPADDING") == false )
				{
					throw new DSToolkitException("Invalid padding(" + wordArray[2] + ") format.");
				}
			}
			else
			{
				// Any padding name other than PKCS5, SSL or NONE falls back to PKCS5.
				if( padAlgo.equals("PKCS5") )
					cipher.padType = PAD_PKCS5;
				else if( padAlgo.equals("SSL") )
					cipher.padType = PAD_SSL;
				else if( padAlgo.equals("NONE") )
					cipher.padType = PAD_NONE;
				else
					cipher.padType = PAD_PKCS5;
				
				// The padding word is left out of the lookup name: "aes/cbc/none" looks up
				// "AES/cbc", which getCipherAlg upper-cases to code 0x0102, with padType 3.
				useAlgo = mainAlg + "/" + wordArray[1];
			}
		}
		else
		{
			throw new DSToolkitException("Invalid algorithm(" + algo + ") format.");
		}
	
		Log.d("DSTK_TOMATO", algo );
		Log.d("DSTK_TOMATO", useAlgo + ", padding = " + cipher.padType + ", Ver = " + (cipher.isRSAV20 ?"V20":"V15") + ", Hash = " + cipher.hashAlg );
		
		// getCipherAlg throws for unknown names, so an unsupported mode such as "AES/ECB/PKCS5"
		// fails here.
		cipher.algCode = Algorithm.getCipherAlg(useAlgo);
		
		if (cipher.algCode == 0 )
		{
			throw new DSToolkitException("Unknown algorithm. (input :" + algo + ")");
		}

		return cipher;
	}
	
	public final void init(int mode, Key key) throws DSToolkitException
	{
		if( key == null )
			throw new DSToolkitException("The key is empty. You must input a value for it.");
		
		if( mode != ENCRYPT_MODE && mode != DECRYPT_MODE )
		{
			throw new DSToolkitException("The given opmode is unknown mode.");
		}
		
		// mode is stored before the key checks, so a failing call still replaces the mode while
		// keeping any earlier key.
		this.mode = mode;
		
		// Example: a key named "SEED" fits "SEED/CBC/PKCS5" (0x0010 against 0x0011) but not an AES
		// cipher.
		if( Algorithm.isSame(key.getKeyAlg(), algCode) == false )
		{
			throw new DSToolkitException("The given key is inappropriate for initializing this cipher");
		}
		
		if( key.getKey() == null || key.getKey().length == 0 )
		{
			throw new DSToolkitException("The key is empty.");
		}
		
		// Only secret keys need an IV; public and private keys skip this check.
		if( key instanceof SecretKey )
		{
			if( ((SecretKey)key).getIv() == null || ((SecretKey)key).getIv().length == 0 )
				throw new DSToolkitException("The iv is empty.");
		}
	
		this.keySpec = key;
	}
	
	public final byte[] doFinal(byte[] input) throws DSToolkitException
	{
		if( input == null )
		{
			throw new DSToolkitException("The input is null. You must input a value for it.");
		}
		
		int ret = 0;
		
		// If init was never called, mode is 0, neither branch runs and ret stays 0.
		if( mode == ENCRYPT_MODE )
		{
			if( keySpec instanceof SecretKey )
			{
				ret = _encrypt(Algorithm.code2id(algCode), keySpec.getKey(), ((SecretKey)keySpec).getIv(), input, false, padType);
			}
			else if( keySpec instanceof PrivateKey )
			{
				// The private-key path sets bPrivate true, and any other non-secret Key takes the
				// false path. The hash id is 1 for SHA1, 4 for SHA256 and 0 when none was set.
				ret = _encrypt(keySpec.getKey(), input, true, isRSAV20, Algorithm.code2id(hashAlg) );
			}
			else
			{
				ret = _encrypt(keySpec.getKey(), input, false, isRSAV20, Algorithm.code2id(hashAlg) );
			}
		}
		else if( mode == DECRYPT_MODE )
		{
			if( keySpec instanceof SecretKey )
			{
				ret = _decrypt(Algorithm.code2id(algCode), keySpec.getKey(), ((SecretKey)keySpec).getIv(), input, false, padType);
			}
			else if( keySpec instanceof PrivateKey )
			{
				ret = _decrypt(keySpec.getKey(), input, true, isRSAV20, Algorithm.code2id(hashAlg) );
			}
			else
			{
				ret = _decrypt(keySpec.getKey(), input, false, isRSAV20, Algorithm.code2id(hashAlg) );
			}
		}
		
		// Only a positive return counts as an error, and its message is read from errBuff.
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
		
		// The key and IV are replaced only on an exact 0 return, so a negative return leaves them
		// untouched but still returns outBuff.
		if( keySpec instanceof SecretKey && ret == 0 )
		{
			((SecretKey)keySpec).setChangedKeyAndIV(keyBuff, ivBuff);
		}
		
		return outBuff;
	}
	
	private String errBuff2String()
	{
		try {
			// Native error text is decoded as KSC5601, falling back to the platform default
			// charset if that name is unsupported.
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException e) {
		}
		
		return new String(errBuff);
	}
	
	private native int _encrypt(int algo, byte[] key, byte[] iv, byte[] input, boolean isSymmetric, int padType);
	
	private native int _encrypt(byte[] key, byte[] input, boolean bPrivate, boolean isV20, int algo);
	
	private native int _decrypt(int algo, byte[] key, byte[] iv, byte[] input, boolean isSymmetric, int padType);
	
	private native int _decrypt(byte[] key, byte[] input, boolean bPrivate, boolean isV20, int algo);
}

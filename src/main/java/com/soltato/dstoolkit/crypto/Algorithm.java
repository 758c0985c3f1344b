/*
 * Translates algorithm names into internal integer codes, and those codes into the ids passed to
 * the native crypto calls. A static block fills five lookup tables (cipher, key pair, secret key,
 * hash, MAC) once, when the class loads. Each get*Alg method upper-cases its argument, looks it up
 * in one table and throws DSToolkitException for an empty or unknown name. isSame checks whether a
 * key's algorithm name fits a cipher code, and the two code2id overloads turn codes into native
 * ids, returning 0 where no mapping exists.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.util.Hashtable;

public class Algorithm
{
	/**
	 * Asymmetric codes sit in 0x0001-0x0004. For each block cipher, the CBC code is exactly one
	 * above the bare key code (SEED 0x0010/0x0011, AES-256 0x0105/0x0106), and isSame relies on
	 * these pairs.
	 */
	private static final int ALG_RSA = 0x0001;
	private static final int ALG_RSAV20 = 0x0002;
	
	private static final int ALG_KCDSA = 0x0003;
	
	private static final int ALG_ECC = 0x0004;
	
	private static final int ALG_SEED			= 0x0010;
	private static final int ALG_SEED_CBC		= 0x0011;
	
	private static final int ALG_3DES			= 0x0020;
	private static final int ALG_3DES_CBC		= 0x0021;
	
	private static final int ALG_ARIA			= 0x0080;
	private static final int ALG_ARIA_CBC		= 0x0081;
	private static final int ALG_ARIA_192BIT 	= 0x0082;
	private static final int ALG_ARIA_192BIT_CBC = 0x0083;
	private static final int ALG_ARIA_256BIT 	= 0x0084;
	private static final int ALG_ARIA_256BIT_CBC = 0x0085;
	
	private static final int ALG_AES			= 0x0101;
	private static final int ALG_AES_CBC		= 0x0102;
	private static final int ALG_AES_192BIT		= 0x0103;
	private static final int ALG_AES_192BIT_CBC = 0x0104;
	private static final int ALG_AES_256BIT 	= 0x0105;
	private static final int ALG_AES_256BIT_CBC = 0x0106;
	
	/**
	 * Every constant must stay distinct, because code2id switches on them and Java rejects
	 * duplicate case labels.
	 */
	private static final int ALG_SHA1	= 0x0100;
	private static final int ALG_MD5	= 0x0200;
	private static final int ALG_SHA256 = 0x0400;
	
	private static final int ALG_SHA1_HMAC = 0x1000;
	private static final int ALG_SHA256_HMAC = 0x4000;
	
	/**
	 * Table keys are stored in upper case and every lookup upper-cases its input, so a new entry
	 * added in lower case could never be found.
	 */
	private static Hashtable<String, Integer> cipherAlg = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> keyPairAlg = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> secretKeyAlg = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> hashAlg = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> macAlg = new Hashtable<String, Integer>();
	
	static
	{
		// "RSA" has the same code here and in keyPairAlg, which lets isSame match an RSA key to
		// the RSA cipher by plain equality.
		cipherAlg.put("RSA", new Integer(ALG_RSA));
		cipherAlg.put("RSAV20", new Integer(ALG_RSAV20));
		cipherAlg.put("SEED/CBC", new Integer(ALG_SEED_CBC));
		cipherAlg.put("3DES/CBC", new Integer(ALG_3DES_CBC));
		
		// Bare "ARIA"/"AES" and the 128-bit spellings share one code, so "AES/CBC" and
		// "AES128/CBC" are interchangeable.
		cipherAlg.put("ARIA/CBC", new Integer(ALG_ARIA_CBC));
		cipherAlg.put("ARIA128/CBC", new Integer(ALG_ARIA_CBC));
		cipherAlg.put("ARIA192/CBC", new Integer(ALG_ARIA_192BIT_CBC));
		cipherAlg.put("ARIA256/CBC", new Integer(ALG_ARIA_256BIT_CBC));
		
		cipherAlg.put("AES/CBC", new Integer(ALG_AES_CBC));
		cipherAlg.put("AES128/CBC", new Integer(ALG_AES_CBC));
		cipherAlg.put("AES192/CBC", new Integer(ALG_AES_192BIT_CBC));
		cipherAlg.put("AES256/CBC", new Integer(ALG_AES_256BIT_CBC));
		
		keyPairAlg.put("RSA", new Integer(ALG_RSA));
		keyPairAlg.put("ECC", new Integer(ALG_ECC));
		keyPairAlg.put("KCDSA", new Integer(ALG_KCDSA));
		
		secretKeyAlg.put("SEED", new Integer(ALG_SEED));
		secretKeyAlg.put("3DES", new Integer(ALG_3DES));
		
		secretKeyAlg.put("ARIA", new Integer(ALG_ARIA));
		secretKeyAlg.put("ARIA128", new Integer(ALG_ARIA));
		secretKeyAlg.put("ARIA192", new Integer(ALG_ARIA_192BIT));
		secretKeyAlg.put("ARIA256", new Integer(ALG_ARIA_256BIT));
		
		secretKeyAlg.put("AES", new Integer(ALG_AES));
		secretKeyAlg.put("AES128", new Integer(ALG_AES));
		secretKeyAlg.put("AES192", new Integer(ALG_AES_192BIT));
		secretKeyAlg.put("AES256", new Integer(ALG_AES_256BIT));
		
		hashAlg.put("SHA1", new Integer(ALG_SHA1));
		hashAlg.put("MD5", new Integer(ALG_MD5));
		
		hashAlg.put("SHA256", new Integer(ALG_SHA256));
		
		macAlg.put("SHA1HMAC", new Integer(ALG_SHA1_HMAC));
		macAlg.put("SHA256HMAC", new Integer(ALG_SHA256_HMAC));
	}
	
	/**
	 * Block ciphers need their mode in the name: "aes256/cbc" becomes "AES256/CBC" and yields
	 * 0x0106, while "AES256" alone throws.
	 */
	public static final int getCipherAlg(String algo) throws DSToolkitException
	{
		if( algo == null || algo.length() == 0 )
		{
			throw new DSToolkitException("The algo is empty. You must input a value for it.");
		}
		
		Integer type = cipherAlg.get( algo.toUpperCase() );
		
		if( type == null )
		{
			throw new DSToolkitException("Unknown ciher algorithm (" + algo + ").");
		}
		
		return type.intValue();
	}
	
	/**
	 * Example: "aria192" yields 0x0082; names that carry a mode, such as "ARIA192/CBC", are not in
	 * this table and throw.
	 */
	public static final int getSecretKeyAlg(String algo) throws DSToolkitException
	{
		if( algo == null || algo.length() == 0 )
		{
			throw new DSToolkitException("The algo is empty. You must input a value for it.");
		}
		
		Integer type = secretKeyAlg.get( algo.toUpperCase() );
		if( type == null )
		{
			throw new DSToolkitException("Unknown secret key algorkthm (" + algo + ").");
		}
		
		return type.intValue();
	}
	
	public static final int getKeyPairAlg(String algo) throws DSToolkitException
	{
		if( algo == null || algo.length() == 0 )
		{
			throw new DSToolkitException("The algo is empty. You must input a value for it.");
		}
		
		Integer type = keyPairAlg.get( algo.toUpperCase() );
		if( type == null )
		{
			throw new DSToolkitException("Unknown key pair algorkthm (" + algo + ").");
		}
		
		return type.intValue();
	}
	
	public static final int getMacAlg(String algo) throws DSToolkitException
	{
		if( algo == null || algo.length() == 0 )
		{
			throw new DSToolkitException("The algo is empty. You must input a value for it.");
		}
		
		Integer type = macAlg.get( algo.toUpperCase() );
		if( type == null )
		{
			throw new DSToolkitException("Unknown mac algorithm (" + algo + ").");
		}
		
		return type.intValue();
	}
	
	/**
	 * Example: "sha256" yields 0x0400; HMAC names live in macAlg and throw here.
	 */
	public static final int getHashAlg(String algo) throws DSToolkitException
	{
		if( algo == null || algo.length() == 0 )
		{
			throw new DSToolkitException("The algo is empty. You must input a value for it.");
		}
		
		Integer type = hashAlg.get( algo.toUpperCase() );
		if( type == null )
		{
			throw new DSToolkitException("Unknown hash algorkthm (" + algo + ").");
		}
		
		return type.intValue();
	}
	
	// Checks whether a key of the given algorithm can be used with the given cipher algorithm code.
	public static final boolean isSame(String keyAlgo, int cipherAlgo) throws DSToolkitException
	{
		if( keyAlgo == null || keyAlgo.length() == 0 )
		{
			throw new DSToolkitException("The keyAlgo is empty. You must input a value for it.");
		}
		
		// Secret key names are tried first, then key pair names; a name in neither table returns
		// false instead of throwing, unlike the get*Alg methods.
		Integer keyType = secretKeyAlg.get( keyAlgo.toUpperCase() );
		
		if( keyType == null )
		{
			keyType = keyPairAlg.get( keyAlgo.toUpperCase() );
			
			if( keyType == null )
			{
				return false;
			}
		}
		
		int val = keyType.intValue();
		
		// Example: key "aes256" gives 0x0105; against cipher code 0x0106 (AES256/CBC) this
		// equality fails, but the AES-256 pair check below returns true.
		if( val == cipherAlgo )
			return true;
		if( val == ALG_SEED && cipherAlgo == ALG_SEED_CBC )
			return true;
		if( val == ALG_3DES && cipherAlgo == ALG_3DES_CBC )
			return true;
		if( val == ALG_ARIA && cipherAlgo == ALG_ARIA_CBC )
			return true;
		if( val == ALG_ARIA_192BIT && cipherAlgo == ALG_ARIA_192BIT_CBC )
			return true;
		if( val == ALG_ARIA_256BIT && cipherAlgo == ALG_ARIA_256BIT_CBC )
			return true;
		if( val == ALG_AES && cipherAlgo == ALG_AES_CBC )
			return true;
		if( val == ALG_AES_192BIT&& cipherAlgo == ALG_AES_192BIT_CBC )
			return true;
		if( val == ALG_AES_256BIT && cipherAlgo == ALG_AES_256BIT_CBC )
			return true;
		// An RSA key also fits the RSAV20 cipher code. ECC and KCDSA keys can match only by
		// equality, and no cipherAlg entry carries their codes.
		if( val == ALG_RSA && cipherAlgo == ALG_RSAV20 )
			return true;
			
		return false;
	}
	
	// Maps an internal algorithm code to the id used by the native library.
	public static final int code2id(int code)
	{
		// A block cipher's bare and CBC codes map to one id, e.g. 0x0105 and 0x0106 both give 82.
		// SHA1 and SHA1HMAC share id 1, and SHA256 and SHA256HMAC share 4, because MessageDigest
		// and Mac already call different native methods.
		switch(code)
		{
		case ALG_SEED:
		case ALG_SEED_CBC:
			return 48;
		case ALG_3DES:
		case ALG_3DES_CBC:
			return 32;
		case ALG_ARIA:
		case ALG_ARIA_CBC:
			return 64;
		case ALG_ARIA_192BIT:
		case ALG_ARIA_192BIT_CBC:
			return 65;
		case ALG_ARIA_256BIT:
		case ALG_ARIA_256BIT_CBC:
			return 66;
		case ALG_AES:
		case ALG_AES_CBC:
			return 80;
		case ALG_AES_192BIT:
		case ALG_AES_192BIT_CBC:
			return 81;
		case ALG_AES_256BIT:
		case ALG_AES_256BIT_CBC:
			return 82;
		case ALG_MD5:
			return 2;
		case ALG_SHA1:
			return 1;
		case ALG_SHA256:
			return 4;
		case ALG_SHA1_HMAC:
			return 1;
		case ALG_SHA256_HMAC:
			return 4;
		}
		
		// Key pair codes and unknown codes end here with 0. Cipher passes its hashAlg to this
		// method, which is 0 unless an RSAV20 hash was set, so the native call then receives 0.
		return 0;
	}
	
	// Maps a key pair algorithm code and key length to the native library id; 0 if the length is unsupported.
	public static final int code2id(int code, String keyLen)
	{
		// keyLen must be non-null, since length() is called on it, and an empty keyLen accepts the
		// default size. Example: RSA with "2048" returns 0, and with "" or "1024" returns 16.
		switch( code )
		{
		case ALG_RSA:
			if( keyLen.length() != 0 && !keyLen.equals("1024") )
				return 0;
			return 16;
			
		case ALG_KCDSA:
			if( keyLen.length() != 0 && !keyLen.equals("1024") )
				return 0;
			return 32;
		
		case ALG_ECC:
			if( keyLen.length() != 0 && !keyLen.equals("5") )
				return 0;
			return 48;
		}
		return 0;
	}
}

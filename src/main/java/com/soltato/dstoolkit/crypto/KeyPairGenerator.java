package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * 
 * This class is used to generate a pair of public and private keys for asymmetric key algorithm.
 *
 */
public class KeyPairGenerator
{
	private int algCode = 0;
	private String algName = "";
	private String keyLen = "";
	private byte[] priKeyBuff = null;
	private byte[] pubKeyBuff = null;
	
	protected KeyPairGenerator(){		
	}	
	
	/**
	 * Generates a keypair object for a specified algorithm.
	 * If the standard name for the specified algorithm is inappropriate, an exception will be thrown. 
	 * @param algorithm The standard name of the requested algorithm. e.g. "RSA"
	 * @return The keypair object for the specified algorithm
	 * @throws DSToolkitException
	 */	
	public static final KeyPairGenerator getInstance(String algorithm) throws DSToolkitException
	{
		if(algorithm == null || algorithm.length() == 0)
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		
		KeyPairGenerator anAlg = new KeyPairGenerator();
		int length = algorithm.length();
		int pos = 0;
		boolean isKeySize = false;

		// Scans from the end for the last '/'. After the loop, pos is the index just past it, e.g.
		// "RSA/2048" gives pos 4.
		for(pos = length; pos > 0; pos--)
		{
			if(algorithm.charAt(pos-1) == '/')
			{
				isKeySize = true;
				break;
			}
		}

		if(isKeySize == true)
		{
			// "RSA/2048" splits into algName "RSA" and keyLen "2048". "RSA/" leaves keyLen empty,
			// so the defaults below apply.
			anAlg.keyLen = algorithm.substring(pos);
			anAlg.algName = algorithm.substring(0,pos - 1);
		}
		else
		{
			anAlg.algName = algorithm;
		}
		
		anAlg.algCode= Algorithm.getKeyPairAlg(anAlg.algName);
		if(anAlg.algCode == 0)
			throw new DSToolkitException("Unknown algorithm. (input :" + algorithm + ")" );
			
		return anAlg;
	}

	
	/**
	 * Generates an asymmetric key pair.
	 * @return The generated key pair
	 * @throws DSToolkitException
	 */
	public final KeyPair generateKey() throws DSToolkitException {	
		// The native id depends on both the algorithm and keyLen. 0 means the combination is
		// unsupported.
		int algID = Algorithm.code2id(algCode, keyLen);
		if(algID == 0)
			throw new DSToolkitException("Unknown algorithm. (input : algCode=" + algCode + ", keyLen=" + keyLen + ")" );
		
		// the native call fills priKeyBuff and pubKeyBuff
		_generateKeyPair (algID);
		
		// RSA and KCDSA default to "1024 Bits" and ECC to "WTLS 5". "ECC/3" gives "WTLS 3". Other
		// algorithms get "".
		String keySize = "";
		if( algName.equals("RSA") ) {
			if( keyLen.length() == 0 ) {
				keySize = "1024 Bits";
			} else {
				keySize = keyLen + " Bits";
			}
		} else if( algName.equals("ECC") ) {
			if( keyLen.length() == 0) {
				keySize = "WTLS 5";
			} else {
				keySize = "WTLS " + keyLen;
			}
		} else if( algName.equals("KCDSA") ) {
			if( keyLen.length() == 0 ) {
				keySize = "1024 Bits";
			} else {
				keySize = keyLen + " Bits";
			}
		}
		PrivateKey priKey = new PrivateKey(algName, keySize, priKeyBuff);
		PublicKey pubKey = new PublicKey(algName, keySize, pubKeyBuff);
		KeyPair keyPair = new KeyPair(pubKey, priKey);
		
		return keyPair;
	}
	private native void _generateKeyPair(int algID) throws DSToolkitException;
}

package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * 
 * Holds a key pair (a public key and a 
 * private key for asymmetric key algorithm).
 *
 */
public class KeyPair{

	PrivateKey priKey = null;
	PublicKey pubKey = null;
	
	/**
	 * Constructs a key pair using a PrivateKey and PublicKey
	 * @param pubKey A PublicKey
	 * @param priKey A PrivateKey
	 * @throws DSToolkitException
	 */
	public KeyPair(PublicKey pubKey,PrivateKey priKey) throws DSToolkitException {
		
		// Both halves are required, but this does not test that they belong together; use check
		// for that.
		if(pubKey == null){
			throw new DSToolkitException("The pubKey is empty. You must input a value for it.");
		}
		if(priKey == null){
			throw new DSToolkitException("The priKey is empty. You must input a value for it.");
		}
		
		this.priKey = priKey;
		this.pubKey = pubKey; 	
	}

	/**
	 * Returns a reference to the private component of the key pair held by this
	 * object.
	 * @return The private key held by this key pair
	 */	
	public PrivateKey getPrivate()
	{	
		return priKey;
	}
	
	/**
	 * Returns a reference to the public component of the key pair held by this
	 * object.
	 * @return The public key held by this key pair
	 */	
	public PublicKey getPublic()
	{		
		return pubKey;
	}
	
	/**
	 * Check the matching of public key and private key. 
	 * @param privateKey Private key
	 * @param publicKey Public key
	 * @return true or false
	 * @throws DSToolkitException
	 */
	public static boolean check(PrivateKey privateKey, PublicKey publicKey) throws DSToolkitException
	{
		
		// Signs a fixed message with the private key and verifies it with the public key. The
		// algorithm name is "SHA1with" plus the key algorithm, e.g. "SHA1withRSA".
		Signature dsSignature = null;
		byte[] message = null;
		
		dsSignature = Signature.getInstance("SHA1with" + privateKey.getKeyAlg());		

		// getBytes uses the default charset. The same bytes feed both sign and verify, so the
		// outcome does not depend on it.
		message = " Copyright \u24d22001-2007 EXAMPLE VENDOR Co.,Ltd. All rights reserved ".getBytes();
		
		dsSignature.initSign( privateKey, publicKey);
		byte[] signMessage = dsSignature.sign(message);
		dsSignature.initVerify(publicKey);
		// Only a verify failure returns false. Failures in getInstance, initSign or sign propagate
		// as exceptions.
		try{
			dsSignature.verify(message, signMessage);	
		} catch (DSToolkitException e){
				return false;					
		}	
			
		return true;
			
	}	
	
}

package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * 
 * It applies to symmetric key information.
 *
 */
public class SecretKey implements Key{
	private String keyAlg = "";
	private byte[] key = null;
	private byte[] iv = null;

	/**
	 * While non-null, these replace key and iv in getKey and getIv. Cipher sets them after each
	 * symmetric operation.
	 */
	private byte[] changedKey = null;
	private byte[] changedIv = null;
	
	/**
	 * Generates an object of the secret key with the given symmetric key and IV.
	 * @param keyAlg key algorithm for symmetric key algorithm
	 * @param keyObj key digest
	 * @param ivObj IV
	 * @throws DSToolkitException
	 */
	public SecretKey(String keyAlg, byte[] keyObj, byte[] ivObj) throws DSToolkitException {		
		if(keyAlg == null || keyAlg.length() == 0){
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		}
		
		if(keyObj == null || keyObj.length == 0){
			throw new DSToolkitException("The key is empty. You must input a value for it.");
		}
		
		// An IV is required for every algorithm, and Cipher.init also rejects a SecretKey without
		// one.
		if(ivObj == null || ivObj.length == 0){
			throw new DSToolkitException("The iv is empty. You must input a value for it.");			
		}
		
		this.keyAlg = keyAlg;
		this.key = keyObj;
		this.iv = ivObj;
	}
	
	
	/**
	 * Reset symmetric key and Iv.
	 * @param keyObj 
	 * @param ivObj
	 * @throws DSToolkitException
	 */
	public void setKeyAndIv(byte[] keyObj, byte[] ivObj) throws DSToolkitException {
		
		if(keyObj == null || keyObj.length == 0){
			throw new DSToolkitException("The key is empty. You must input a value for it.");
		}
		if(ivObj == null || ivObj.length == 0){
			throw new DSToolkitException("The iv is empty. You must input a value for it.");			
		}
		this.iv = ivObj;
		this.key = keyObj;

		// Clearing these makes the new key and IV visible. Otherwise getKey and getIv would keep
		// returning the changed values.
		changedKey = null;
		changedIv = null;
		return;
	}
	
	/**
	 * Returns the standard algorithm name for this SecretKey. 
	 * <br>e.g. "AES" for the AES key, "SEED" for the SEED key.
	 * @return The standard name of the algorithm for this secret key
	 */
	public String getKeyAlg(){	
		return this.keyAlg;
	}
		
	/**
	 * Returns the key for this SecretKey.
	 * @return The key in byte array 
	 */
	public byte[] getKey(){
		byte[] retKey = null;
		
		if(changedKey != null){
			retKey = changedKey;
		} else {
			retKey = key;
		}
		return retKey;
	}	
	
	/**
	 * Returns the IV for this SecretKey.
	 * @return The IV in byte array 
	 */
	public byte[] getIv(){
		byte[] retIV = null;
		
		if(changedIv != null){
			retIV = changedIv;
		} else {
			retIV = iv;
		}
		return retIV;
	}
	
	/**
	 * Callable from Cipher in this package. Passing nulls makes getKey and getIv fall back to key
	 * and iv.
	 */
	protected void setChangedKeyAndIV(byte[] changedKey, byte[] changedIV){
		this.changedKey = changedKey;
		this.changedIv = changedIV;
	}
	
}

/*
 * Computes and checks message authentication codes over byte arrays or files through native calls.
 * getInstance fixes the MAC algorithm, and init must then store the key. Each generate or verify
 * call converts the code to a native id and passes the stored key along. Results come back through
 * outBuff, and a positive return code becomes a DSToolkitException built from errBuff.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

public class Mac
{
	private int algCode = 0;
	
	private byte[] macKey = null;
	
	private byte[] outBuff = null;
	
	private byte[] errBuff;
	
	protected Mac()
	{
	}
	
	public static final Mac getInstance(String algo) throws DSToolkitException
	{
		if( algo == null || algo.length() == 0 )
		{
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		}
		
		Mac mac = new Mac();
		
		mac.algCode = Algorithm.getMacAlg(algo);
		
		if (mac.algCode == 0 )
		{
			throw new DSToolkitException("Unknown algorithm. (input :" + algo + ")");
		}
		
		return mac;
	}
	
	/**
	 * The array is kept by reference, not copied, so later changes to it affect later MACs.
	 * Without init, macKey stays null and is passed as null to the native calls.
	 */
	public final void init(byte[] key) throws DSToolkitException
	{
		if( key == null || key.length == 0 )
		{
			throw new DSToolkitException("The key is empty. You must input a value for it.");
		}
		
		this.macKey = key;
	}
	
	public final byte[] generate(byte[] data) throws DSToolkitException
	{
		if( data == null )
		{
			throw new DSToolkitException("The data is empty. You must input a value for it.");
		}
		
		int ret = 0;
		
		// Example: "SHA256HMAC" is code 0x4000, sent as id 4. Empty data is accepted; only null is
		// rejected.
		ret = _generate(Algorithm.code2id(algCode), macKey, data);
		
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
		
		return outBuff;
	}
	
	public final byte[] generate_File(String filePath) throws DSToolkitException
	{
		if( filePath == null || filePath.length() == 0 )
		{
			throw new DSToolkitException("The filePath is empty. You must input a value for it.");
		}
		
		int ret = 0;
		
		ret = _generateFile(Algorithm.code2id(algCode), macKey, filePath);
		
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
		
		return outBuff;
	}
	
	/**
	 * There is no boolean result: a positive native code throws, and any other code returns
	 * normally.
	 */
	public final void verify(byte[] data, byte[] mac) throws DSToolkitException
	{
		if( data == null )
		{
			throw new DSToolkitException("The data is empty. You must input a value for it.");
		}
		
		if( mac == null )
		{
			throw new DSToolkitException("The mac is empty. You must input a value for it.");
		}
		
		int ret = 0;
		
		ret = _verify(Algorithm.code2id(algCode), macKey, data, mac);
		
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
	}
	
	public final void verify_File(String filePath, byte[] mac) throws DSToolkitException
	{
		if( filePath == null || filePath.length() == 0 )
		{
			throw new DSToolkitException("The filePath is empty. You must input a value for it.");
		}
		
		if( mac == null )
		{
			throw new DSToolkitException("The mac is empty. You must input a value for it.");
		}
		
		int ret = 0;
		
		// The file is read by the native side from filePath; only an empty or null path is
		// rejected here.
		ret = _verifyFile(Algorithm.code2id(algCode), macKey, filePath, mac);
		
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
	}
	
	private String errBuff2String()
	{
		try {
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException e) {
		}
		
		return new String(errBuff);
	}
	
	private native int _generate(int algo, byte[] key, byte[] data);
	
	private native int _generateFile(int algo, byte[] key, String filePath);
	
	private native int _verify(int algo, byte[] key, byte[] data, byte[] mac);
	
	private native int _verifyFile(int algo, byte[] key, String filePath, byte[] mac);
}

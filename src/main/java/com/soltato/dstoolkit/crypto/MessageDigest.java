/*
 * Hashes data in one call or in several parts through native calls. digest(byte[]) hashes a whole
 * array at once. update starts a native context on its first call after creation or after a
 * finished digest, then feeds data, and digest() finalises it and clears the initialized flag. The
 * context handle _ctx is passed to the native update and final calls but never set in Java.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

public class MessageDigest
{
	private int algCode = 0;
	
	private byte[] outBuff = null;
	
	private byte[] errBuff;
	
	String _ctx;
	
	/**
	 * True between the first update and the next successful digest(); digest(byte[]) neither reads
	 * nor changes it.
	 */
	private boolean initialized = false;
	
	protected MessageDigest()
	{
	}
	
	public static final MessageDigest getInstance(String algo) throws DSToolkitException
	{
		if( algo == null || algo.length() == 0 )
		{
			throw new DSToolkitException("The algorithm is empty. You must input a value for it.");
		}
		
		MessageDigest mdDigest = new MessageDigest();
		
		mdDigest.algCode = Algorithm.getHashAlg(algo);
		
		if( mdDigest.algCode == 0 )
		{
			throw new DSToolkitException("Unknown algorithm. (input :" + algo + ")");
		}
		
		return mdDigest;
	}
	
	public final byte[] digest(byte[] data) throws DSToolkitException
	{
		if( data == null )
		{
			throw new DSToolkitException("The input is empty. You must input a value for it.");
		}
		
		int ret;
		
		// Example: "SHA256" is code 0x0400, sent as id 4; "MD5" is sent as 2.
		ret = _digest(Algorithm.code2id(algCode), data);
		
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
			
		return outBuff;
	}
	
	public final void update(byte[] data) throws DSToolkitException
	{
		if( data == null )
		{
			throw new DSToolkitException("The input is empty. You must input a value for it.");
		}
		
		int ret;
		
		// A failed init leaves the flag false, so the next update retries it; a failed update
		// after init keeps the flag true and continues the same context.
		if( initialized == false )
		{
			ret = _digest_init(Algorithm.code2id(algCode));
			
			if( ret > 0 )
				throw new DSToolkitException(errBuff2String());
			
			initialized = true;
		}
		
		ret = _digest_update(_ctx, data);
		
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
	}
	
	public final byte[] digest() throws DSToolkitException
	{
		if( initialized == false )
			throw new DSToolkitException("The multipart digest does not initialized.");
		
		int ret;
		
		ret = _digest_final(_ctx);
		
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
		
		// Reset only after a successful final; a failing final leaves the flag set.
		initialized = false;
		
		return outBuff;
	}
	
	private String errBuff2String()
	{
		try {
			return new String(errBuff, "KSC5601");
		} catch (UnsupportedEncodingException e) {
		}
		
		return new String(errBuff);
	}
	
	private native int _digest(int algo, byte[] data);
	
	private native int _digest_init(int algo);
	
	private native int _digest_update(String ctx, byte[] data);
	
	private native int _digest_final(String ctx);
}

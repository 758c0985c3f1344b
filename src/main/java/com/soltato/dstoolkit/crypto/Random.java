/*
 * Produces random bytes of a requested length through a native call, returning the buffer it fills
 * and throwing on a positive return code.
 */
package com.soltato.dstoolkit.crypto;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

public class Random
{
	private byte[] outBuff = null;
	
	private byte[] errBuff;
	
	public final byte[] generateRandom(int length) throws DSToolkitException
	{
		// Zero and negative lengths are rejected before the native call.
		if( length <= 0 )
			throw new DSToolkitException("The length value is more than 0.");
		
		int ret;
		
		ret = _random(length);
		
		if( ret > 0 )
			throw new DSToolkitException(errBuff2String());
		
		// outBuff is never assigned in Java, so this is whatever the native call left.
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
	
	private native int _random(int length);
}

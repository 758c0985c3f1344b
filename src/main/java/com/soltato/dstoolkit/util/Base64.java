/*
 * Wraps native Base64 encoding and decoding. Each call checks its input, then runs a native method
 * that returns only a status and leaves its output in a field of this instance. The method then
 * returns that field, or throws with the native error text.
 */
package com.soltato.dstoolkit.util;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.UnsupportedEncodingException;

/*************************************************************
 * Base64 인코더/디코더 클래스
 * 
 **************************************************************/
public class Base64
{
	
	public Base64()
	{
	}
	
	/**
	 * 인코딩
	 * @param data: 인코딩할 값
	 * @return 인코딩된 값
	 */
	public String encode(final byte[] data) throws DSToolkitException
	{
		int result;
		
		if(data == null || data.length == 0)
			throw new DSToolkitException("The data is empty. You must input a value for it.");
		
		result = _encode(data);
		
		// Any positive status is a failure; zero or below counts as success.
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
		
		return strBuff;
	}
	
	/**
	 * 디코딩
	 * @param data: 디코딩할 값
	 * @return 디코딩된 값
	 */
	public byte[] decode(final String data) throws DSToolkitException
	{
		int result;
		
		if(data == null || data.length() == 0)
			throw new DSToolkitException("The data is empty. You must input a value for it.");
		
		result = _decode(data);
		
		if(result > 0)
			throw new DSToolkitException(errBuff2String());
		
		return byteBuff;
	}
	
	private String errBuff2String()
	{
		try{
			// Native error text is decoded as KSC5601, and falls back to the platform charset if
			// that charset name is unsupported.
			return new String(errBuff, "KSC5601");
		}catch(UnsupportedEncodingException e)
		{
			return new String(errBuff);
		}
	}
	
	private native int _encode(final byte[] data);
	private native int _decode(final String data);
	
	private byte[] errBuff;
	private byte[] byteBuff = null;
	private String strBuff = "";
}

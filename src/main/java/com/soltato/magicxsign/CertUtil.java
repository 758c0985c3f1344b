/*
 * Static helpers for certificate bytes: a case-insensitive prefix check on a subject DN, a hex
 * dump, a bounds-checked array slice, and a reader for the tag and length header of a DER value.
 */
package com.soltato.magicxsign;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public final class CertUtil
{
	private static final String []PREFIXES = { "ORG", "TSA", "SSL", "SVR", "WCP", "CAR" };
	private static final String NEW_LINE = new String(new byte[] { 0x0d, 0x0a });
	
	
//	DN 패턴이 MagicXSign 내 규정된 항목에 해당하는 패턴인지 검사한다.
	public static boolean hasKnownPrefix( String subjectDN )
	{
        if ( subjectDN == null )
        	return false;
        
        // Strings under four characters fail before the loop, so a bare "ORG" gives false while
        // "ORG1" gives true.
        if ( subjectDN.length() < 4 )
           return false;
        
		for ( int i = 0; i < PREFIXES.length; i++ )
		{
			if ( subjectDN.toLowerCase(  ).startsWith( PREFIXES[ i ].toLowerCase(  ) ) )
				return true;
		}
		return false;
	}
	
//	배열 형식의 바이트 정보를 16진계수 문자열로 전환
	public static String toHex(byte[] src, int length) 
	{
		StringBuffer sb = new StringBuffer();
		int temp;
		
		for (int i=0; i<length; i++) 
		{
			// Masking before the shift drops sign extension: byte 0xA0 (-96) masks to 0xA0, shifts
			// to 10 and prints 'A', so {0x1F, 0xA0} gives "1F A0 " with a trailing space.
			temp = src[i] & 0xF0;
			temp >>= 4;
			sb.append( "0123456789ABCDEF".toCharArray()[temp] );
			temp = src[i] & 0x0F;
			sb.append( "0123456789ABCDEF".toCharArray()[temp] );
			sb.append( " " );
		}
		
		return sb.toString();
	}
		
//	배열의 지정된 범위를 복사하여 새 배열로 반환한다.	
	public static byte [] copyRange(byte[] target, int startNum, int requiredLength) throws Exception
	{
		if (startNum >= target.length || startNum < 0 || ((startNum+requiredLength) > target.length))
			throw new MagicXSign_Exception("Not Invalid Input", MagicXSign_Err.ERR_INVALID_INPUT);
		
		byte []returnBytes = new byte[requiredLength];
		
		System.arraycopy(target, startNum, returnBytes, 0, requiredLength);
		
		return returnBytes;
	}
	
//	인자로 넘겨진 배열 객체에 포함된 길이 정보 바이트를 기준으로 바인딩 값을 추출한다.
	public static byte[] unwrapDerValue( byte[] data, int []dataLength) throws Exception
	{
		int offset = 0;
		ByteBuffer bb = null;
		int length = 0;
		
		offset++;	// for data[0] value
		
		// In long form the low seven bits count the big-endian length bytes that follow, so 0x82
		// 0x01 0x2C gives length 300 and offset 4. In short form data[1] is the length itself.
		if ( ( data[ 1 ] & 0x80 ) != 0x00)
		{
			byte[] src = new byte[data[1] & 0x7f];
			System.arraycopy(data, 2, src, 0, (data[1] & 0x7f));
			length = new BigInteger(1, src).intValue();
			offset += (1 + src.length);
		}
		else
		{
			length = data[1];
			offset++;
		}
		
	  	// For tag 0x03, a BIT STRING, one leading 0x00 unused-bits byte is skipped. The returned
	  	// bytes run from offset to the end of data, not only length bytes.
	  	if ( data[ 0 ] == 0x03 )
        {
     		if ( data[ offset ] == 0x00 )
     			offset++;
        }
		
     	if ( (bb = ByteBuffer.allocate(data.length - offset)) == null)	
     		throw new MagicXSign_Exception("Output ByteBuffer Allocation is Failed", MagicXSign_Err.ERR_MEM_ALLOC);
     	
	    bb.put(data, offset, data.length - offset);
	    
	    dataLength[0] = length;
	    
	    return bb.array();
	}
}

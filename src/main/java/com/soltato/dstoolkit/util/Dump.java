/*
 * Formats byte arrays as hex dumps. Each row holds 16 bytes and starts with a 6-digit hex offset,
 * then shows the bytes as two-digit hex and an ASCII column where non-printable bytes appear as
 * '.'. The dump methods check their input and print the string built by toHexString to standard
 * output, while the stream overload writes the same rows one at a time. Both builders use
 * getHexString for the offsets and the byte values.
 */
package com.soltato.dstoolkit.util;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.io.OutputStream;

public class Dump {
  
  public static String logFilePathName = "dump.log";  
    
  protected Dump() {
  }
  
  public static void dump( byte[] ba ) throws DSToolkitException {
    if ( ba == null || ba.length == 0 )
      throw new DSToolkitException( "The ba is empty. You must input a value for it." );
    dump( ba, 16 );        
  }
  
  /**
   * Only radix 16 is accepted; any other value throws after the empty check, so nothing is
   * printed.
   */
  public static void dump( byte[] ba, int radix ) throws DSToolkitException {
    if ( ba == null || ba.length == 0 )
      throw new DSToolkitException( "The ba is empty. You must input a value for it." );
    if( radix == 16 )
    	System.out.println( toHexString( ba, 0, ba.length ) );
    else
    	throw new DSToolkitException( "is not supportable Radix.");
  }  
  
  /**
   * lIndex is both the start position and the printed offset, so a range starting at 32 labels its
   * first row 000020; lLength 0 returns an empty string.
   */
  public static String toHexString( byte[] ba, long lIndex, long lLength ) throws DSToolkitException {
    if ( ba == null || ba.length == 0 )
      throw new DSToolkitException( "The ba is empty. You must input a value for it." );
    String hex="", ascii="";
  	StringBuffer sbBuf = new StringBuffer(512);
  	long index=0L;
  	for( index=lIndex; index < lIndex+lLength; index++) {
  		if( (index-lIndex)%16 == 0) 
  			hex += ( Dump.getHexString( index, 6) ) + "-";
  		hex += ( Dump.getHexString( ba[(int) index]) ) + " ";
  		int unsignedByte = (ba[(int)index] & 0x00ff);
  		// printable ASCII is shown as is, everything else as '.'
  		if( unsignedByte >= 32 && unsignedByte < 127 ) ascii += (char)unsignedByte;
  		else
  			ascii += (".");
  		if( (index-lIndex)%16 == 15 ) {
  			hex += " | " + ascii;
  			hex += System.getProperty("line.separator"); 
  			sbBuf.append( hex );
    		hex = ""; ascii = "";
  		}
  	}
  	if( hex != "" ) {
  		// pad the last partial row so the ASCII column lines up
  		int space = 16 - (int)((index-lIndex)%16);
  		for( int i=0; i < space; i++) {
  			hex += "   ";
  		}
  		hex += " | " + ascii;
  		hex +=System.getProperty("line.separator");
  		sbBuf.append( hex );
  	}
  	return sbBuf.toString();
  }
  
  /**
   * Each finished row is written to fout as bytes in the platform default charset; any exception,
   * including a write failure, is rethrown as DSToolkitException carrying only its message.
   */
  public synchronized static void toHexString( byte[] ba, long lIndex, long lLength, OutputStream fout ) throws DSToolkitException {
    if ( ba == null || ba.length == 0 )
      throw new DSToolkitException( "The ba is empty. You must input a value for it." );
    String hex="", ascii="";
  	long index=0L;
  	try {
  		for( index=lIndex; index < lIndex+lLength; index++) {
  			if( (index-lIndex)%16 == 0) 
  				hex += ( Dump.getHexString( index, 6) ) + "-";
  			hex += ( Dump.getHexString( ba[(int) index]) ) + " ";
  			int unsignedByte = (ba[(int)index] & 0x00ff);

  			if( unsignedByte >= 32 && unsignedByte < 127 ) ascii += (char)unsignedByte;
  			else
  				ascii += (".");
  			if( (index-lIndex)%16 == 15 ) {
  				hex += " | " + ascii;
  				hex += System.getProperty("line.separator"); 
  				fout.write(hex.getBytes());
  				hex = ""; ascii = "";
  			}
  		}
  		if( hex != "" ) {
  			int space = 16 - (int)((index-lIndex)%16);
  			for( int i=0; i < space; i++) {
  				hex += "   ";
  			}
  			hex += " | " + ascii;
  			hex +=System.getProperty("line.separator");
  			fout.write(hex.getBytes());
  		}
  	} catch(Exception e) {
  		throw new DSToolkitException(e.getMessage());
  	}
  }  
   
  static public String getHexString( final byte b ) {
    return getHexString( ( (long)b ) & 0x00FFL, 2 );
  }
  
  /**
   * Takes the lowest nibble of g, prepends it as a lowercase digit and shifts g right by 4, digi
   * times; higher bits are dropped, so g=0x1A3 with digi 2 gives "a3".
   */
  static public String getHexString( long g, final int digi ) {
  	String ret = "";
  	for(int i=0; i < digi; i++) {
  		String digit = Integer.toHexString( (int)(( g & 0x000000FFL ) % 16L) );
  		ret = digit + ret;
  		g = g >> 4;
  	}
  	return ret;
  }

}

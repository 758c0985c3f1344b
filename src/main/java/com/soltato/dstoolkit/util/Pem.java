package com.soltato.dstoolkit.util;

import com.soltato.dstoolkit.exception.DSToolkitException;

/**
PEM encoding/decoding Class. <br>
PEM encoding Processes<br>
<li>1. Ready for data as binary format </li>
<li>2. BASE64-encoding. </li>
<li>3. Add a header and a tail. </li>
You can input and get datas as following:
<li>input data format : byte[] binary</li> 
<li>output data format : String </li>
<p>
PEM decoding Processes<br>
<li>1. Remove a header and a tail. </li>
<li>2. BASE64-decoding. </li>
You can input and get datas as following: <br>
<li>input data format : String </li>
<li>output data format : byte[] binary </li>
 
<br>
*/
public class Pem {
  /**
   * These codes are passed unchecked to the native encoder to choose the header and tail.
   */
  public static final int DATA_NO_HEADER_TAIL = 1;
  public static final int DATA_X509_CERT= 2;
  public static final int DATA_WTLS_CERT= 3;
  public static final int DATA_CRL= 4;
  public static final int DATA_CTL= 5;
  public static final int DATA_PKCS7 = 6;
  
  /**
  PEM encoding method.<br>
  The input(byte[]) will be BASE64-encoded and wrapped with the header and tail of the given data type.<br>
	@param  nDataType  The data type that will be PEM-encoded.<br>    
    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; DATA_NO_HEADER_TAIL<br>    
    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; DATA_X509_CERT<br>
    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; DATA_WTLS_CERT<br>
    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; DATA_CRL<br>
    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; DATA_CTL<br>
    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp; DATA_PKCS7<br>
  <br>
	@param  p_aInput      binary data to be PEM-encoded. <br>
  @return              PEM-encoded string.<br>
  @exception DSToolkitException throws this exception if the input is empty or encoding is failed<br> 
  */
  public String encode( int nDataType, byte[] p_aInput ) throws DSToolkitException {
    // Only empty data is rejected here; nDataType goes to native code without any range check.
    if ( p_aInput == null || p_aInput.length == 0 )
      throw new DSToolkitException( "The data is empty. You must input a value for it." );
    return _encode( nDataType, p_aInput );
  }

  /**
  PEM decoding method.<br>
  The input(String) will be BASE64-decoded after removing its header and tail.<br>
  @param  p_sInput   PEM-encoded data as a String. <br>
  @return              Binary
  @exception DSToolkitException throws this exception if the input is empty or decoding is failed<br>
  */
  public byte[] decode( String p_sInput ) throws DSToolkitException {
    // Decoding takes no data type, so removing the header and tail is left entirely to the native
    // decoder.
    if ( p_sInput == null || p_sInput.length() == 0 )
      throw new DSToolkitException( "The data is empty. You must input a value for it." );
    
    // Malformed PEM or Base64 is reported by the native decoder as a DSToolkitException.
    return _decode( p_sInput );
  }
	

  private native String _encode( int nDataType, byte[] p_aInput ) throws DSToolkitException;
 
  private native byte[] _decode( String p_aInput ) throws DSToolkitException;
  
}

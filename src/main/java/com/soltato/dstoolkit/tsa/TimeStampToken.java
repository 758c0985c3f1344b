package com.soltato.dstoolkit.tsa;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.exception.DSToolkitException;

import java.math.BigInteger;
import java.util.Date;

/**
 * TimeStampToken
 * 
 * 
 */
public class TimeStampToken {

	// Fields below are filled in by the native _getInfo call.
	private String cnBuff = "";
	private String dnBuff = "";
	private String policyBuff = "";
	private String hashAlgBuff = "";	
	private long genTimeBuff = 0L;
	private long genTime_microBuff = 0L;
	private byte[] serialNumBuff = null;
	private byte[] nonceBuff = null;
	private byte[] msgImprintBuff = null;
	private byte[] timeStampToken = null;
	private byte[] tsaCertBuff = null;
		
	public TimeStampToken(byte[] tst) 
			throws DSToolkitException {
		if (tst == null || tst.length == 0) {
			throw new DSToolkitException("The tst is empty. You must input a value for it.");
		}

		// The token is stored before _getInfo parses it and fills the fields, so verify and the
		// getters all work from these same bytes.
		this.timeStampToken = tst;
		_getInfo(tst);
	}
	
	/**
	 * verify tsTokenInfo
	 * 
	 * @param tstInfo
	 * @throws DSToolkitException
	 */
	public void verify(byte[] tstInfo) throws DSToolkitException {		
		// This checks tstInfo against the stored token; a failure is reported by
		// DSToolkitException from the native call.
		_verify(tstInfo, timeStampToken);
	}
	
	/**
	 * get TimeStampToken
	 * 
	 * @return byte[]
	 */
	public byte[] getTimeStampToken(){
		// This returns the stored array itself, so changes made by the caller also affect later
		// verify calls.
		return timeStampToken;
	}

	/**
	 * get Policy
	 * 
	 * @return String
	 */
	public String getPolicy(){
		return policyBuff;
	}

	/**
	 * get Hash Algorithm
	 * 
	 * @return String
	 */
	public String getHashAlgorithm(){
		return hashAlgBuff;
	}

	/**
	 * get Message imprint 
	 * 
	 * @return byte[]
	 */	
	public byte[] getMessageImprint(){
		return msgImprintBuff;
	}

	/**
	 * get serial number
	 * 
	 * @return BigInteger
	 */
	public BigInteger getSerialNumber(){
		// The sign is forced positive, so a single byte 0x80 gives 128, not -128.
		return new BigInteger(1, serialNumBuff);
	}

	/**
	 * get generated time
	 * 
	 * @return Date
	 */
	public Date getGeneratedTime() {
		// genTimeBuff holds seconds, while Date takes milliseconds; for example, 1,700,000,000
		// becomes 1,700,000,000,000.
		return new Date(genTimeBuff * 1000);
	}

	/**
	 * get nonce
	 * 
	 * @return byte[]
	 */
	public byte[] getNonce(){
		return nonceBuff;
	}

	/**
	 * get TSA certificate
	 * 
	 * @return X509Certificate
	 */
	public X509Certificate getTSACert()	throws DSToolkitException {
		// tsaCertBuff stays null whenever _getInfo does not fill it.
		if (tsaCertBuff == null) {
			throw new DSToolkitException("The TSACert does not exist. first, request TimeStampToken");
		}

		return new X509Certificate(tsaCertBuff);
	}
	
	/**
	 * 
	 * @param tstInfo
	 * @param tst
	 * @throws DSToolkitException
	 */
	private native void _verify(byte[] tstInfo, byte[] tst) throws DSToolkitException;	
	
	/**
	 * get TSTInfo
	 * 
	 * @param tst
	 * @throws DSToolkitException
	 */
	private native void _getInfo(byte[] tst) throws DSToolkitException;	
}

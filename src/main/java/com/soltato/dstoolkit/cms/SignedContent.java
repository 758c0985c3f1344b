package com.soltato.dstoolkit.cms;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * This class represents a signed content.
 */
public class SignedContent {
	/**
	 * msgBuff and certBuff have no setter in this class. The getters return what they hold after
	 * verify(), and both start as null.
	 */
	private byte[] msgBuff = null;
	private byte[] certBuff = null;
	
	/**
	 * Constructor.
	 */
	public SignedContent() {
	}
	
	/**
	 * Generates the signed data of a message.
	 * <em>Before calling the method, a message, signer's certificate, and the  
	 *     corresponding private key must be provided.</em>
	 * @param msg             	message
	 * @param signCertificate 	signer's certificate
	 * @param key             	private key corresponding to signer's certificate
	 * @return                  generated signed data of a message (ASN.1 format)
	 * @throws com.soltato.dstoolkit.exception.DSToolkitException          Exception occurred
	 */
	public byte[] generate(byte[] msg, X509Certificate signCertificate, PrivateKey key) throws DSToolkitException {
		// An empty message passes. Only null is rejected, whereas verify also rejects an empty
		// array.
		if( msg == null )
		{
			throw new DSToolkitException("The msg is null. You must input a value for it.");
		}
		
		if( signCertificate == null )
		{
			throw new DSToolkitException("The signCert is empty. You must input a value for it.");
		}
		
		if( key == null )
		{
			throw new DSToolkitException("The priKey is empty. You must input a value for it.");
		}
		
		return _generate(msg, signCertificate.getCert(), key.getKey());
	}
	
	/**
	 * Verify the signed data.
	 * @param signedContent		signed data of a message encoded in a ASN.1
	 * @throws com.soltato.dstoolkit.exception.DSToolkitException			Exception occurred
	 */
	public void verify(byte[] signedContent) throws DSToolkitException {
		if( signedContent == null || signedContent.length == 0 )
		{
			throw new DSToolkitException("The signedContent is empty. You must input a value for it.");
		}
		
		// Nothing is returned: failure shows only as an exception. On success, read the message
		// and signer certificate through the getters.
		_verify(signedContent);
	}
	
	/**
	 * Return the plain message contained in the signed data.
	 * <em>Before calling the method, verify method must first be called.</em>
	 * @return         plain message
	 */
	public byte[] getMessage() {
		return this.msgBuff;
	}
	
	/**
	 * Returns the signer's certificate contained in the signed data.
	 * @return              signer's certificate
	 * @throws com.soltato.dstoolkit.exception.DSToolkitException          Exception occurred
	 */
	public X509Certificate getSignerCert() throws DSToolkitException {
		// Wraps certBuff as it stands, so call verify first.
		return new X509Certificate(this.certBuff);
	}
	
	private native void _verify(byte[] signedContent) throws DSToolkitException;
	private native byte[] _generate(byte[] msg, byte[] signCert, byte[] key) throws DSToolkitException;
}

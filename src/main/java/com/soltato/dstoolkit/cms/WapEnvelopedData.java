package com.soltato.dstoolkit.cms;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.crypto.SecretKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * This class provide the method for wap enveloped data
 */
public class WapEnvelopedData 
{
	private int algCode		= 0;
	private String algBuff	= "";
	private byte[] keyBuff	= null;
	private byte[] ivBuff	= null;
	/**
	 * Both stay null until setMyCert is called; generate and process pass them on as they are.
	 */
	private byte[] myCert	= null;
	private byte[] myPriKey	= null;
	
	
	/**
	 * constructor to work envelope with SEED algorithm.
	 * 
	 * @throws DSToolkitException if unknown algorithm is used
	 */
	public WapEnvelopedData() throws DSToolkitException
	{
		// SEED gives code 0x0010, which generate turns into id 0x30.
		algCode	= Algorithm.getSecretKeyAlg("SEED");
	}
	

	/**
	 * constructor to work envelop with the specified algorithm name.
	 * 
	 * @param symAlgName symmetric key algorithm to be used.
	 * SEED : SEED algorithm, 3DES : TDES algorithm, ARIA : ARIA algorithm
	 * @throws DSToolkitException if the input is empty
	 */
	public WapEnvelopedData(String symAlgName) throws DSToolkitException
	{
		if(symAlgName==null||symAlgName.length()==0)
			throw new DSToolkitException("The algorithm is empty. " +
					"You must input a value for it.");
		
		// Matched case-insensitively; "ARIA" and "ARIA128" give the same 128-bit code.
		algCode	= Algorithm.getSecretKeyAlg(symAlgName);
	}
	
	/**
	 * set sender's certificate to make key-agreement.
	 * 
	 * @param myCert sender's certificate 
	 * @param myPriKey sender's private key
	 * @throws DSToolkitException if input is empty
	 */
	public void setMyCert(X509Certificate myCert, PrivateKey myPriKey) throws DSToolkitException
	{
		if(myCert==null)
			throw new DSToolkitException("The cert is empty. " +
					"You must input a value for it.");
		if(myPriKey==null)
			throw new DSToolkitException("The prikey is empty. " +
					"You must input a value for it.");
		
		// Only the encoded bytes are kept, not the wrapper objects.
		this.myCert		= myCert.getCert();
		this.myPriKey	= myPriKey.getKey();
	}
	
	/**
	 * generate a enveloped data 
	 * 
	 * @param msg message to be enveloped 
	 * @param receiverCert receiver's certificate
	 * @return enveloped data 
	 * @throws DSToolkitException if input is null or an invalid operation is requested.
	 */
	public byte[] generate(byte[] msg, X509Certificate receiverCert) throws DSToolkitException
	{
		if (msg==null)
			throw new DSToolkitException("The msg is null. " +
					"You must input a value for it.");
		if (receiverCert==null)
			throw new DSToolkitException("The recipientCert is empty. " +
					"You must input a value for it.");
		
		// The algorithm is turned into its id only here, e.g. ARIA256 code 0x0034 becomes 0x42.
		return _generate(msg, Algorithm.code2id(algCode), receiverCert.getCert(), myCert, myPriKey);
	}
	
	/**
	 * process the results of the envelope method.
	 * 
	 * @param envData enveloped data to process 
	 * @return message processed from enveloped data
	 * @throws DSToolkitException if input is null or an invalid operation is requested.
	 */
	public byte[] process(byte[] envData) throws DSToolkitException
	{
		// An empty array is rejected here, while generate accepts an empty message and only
		// rejects null.
		if(envData==null || envData.length==0)
			throw new DSToolkitException("The recipientCert is empty. " +
					"You must input a value for it.");
		
		return _process(envData, myCert, myPriKey);
	}
	
	public SecretKey getSecretKey() throws DSToolkitException
	{
		return new SecretKey(algBuff, keyBuff, ivBuff);
	}
	
	private native byte[] _generate(byte[] msg, int nKeyAlg, byte[] receiverCert, 
				byte[] myCert, byte[] myPriKey) throws DSToolkitException;
	
	private native byte[] _process(byte[] envData, byte[] myCert, byte[] myPriKey) throws DSToolkitException;
	
}

package com.soltato.dstoolkit.tsa;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.exception.DSToolkitException;

/**
 * TimeStamp
 * 
 * 
 */
public class TimeStamp {

	/**
	 * This holds the algorithm code from Algorithm.getHashAlg, which is converted to an id with
	 * code2id only when a request is sent.
	 */
	private int hashAlg = 0;
	/**
	 * policy defaults to empty. message, myCert and myPriKey stay null until set and are passed to
	 * the request as they are.
	 */
	private String policy = "";
	private byte[] message = null;
	private byte[] myCert = null;
	private byte[] myPriKey = null;

	/**
	 * Constructor (SHA1)
	 */
	public TimeStamp() throws DSToolkitException {
		// SHA1 is the hash used when no algorithm is named.
		this.hashAlg = Algorithm.getHashAlg("SHA1");
	}

	/**
	 * Constructor with the given hash algorithm.
	 */
	public TimeStamp(String hashAlg) throws DSToolkitException {
		this.hashAlg = Algorithm.getHashAlg(hashAlg);
	}

	/**
	 * Set message.
	 * @param message: message
	 * @throws DSToolkitException
	 */
	public void setMessage(byte[] message)
		throws DSToolkitException {

		if (message == null) {
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		}

		this.message = message;
	}
	
	/**
	 * Set time stamp authority policy.
	 * @param policy: policy
	 */
	public void setPolicy(String policy) {
		// No check is made here, so null is stored and sent as is.
		this.policy = policy;
	}

	/**
	 * Set client certificate and private key.
	 * @param myCert: my certificate
	 * @param myPriKey: my private key 
	 * @throws DSToolkitException
	 */
	public void setMyCert(X509Certificate myCert, PrivateKey myPriKey)
		throws DSToolkitException {

		if (myCert == null) {
			throw new DSToolkitException("The cert is empty. You must input a value for it.");
		}

		if (myPriKey == null) {
			throw new DSToolkitException("The priKey is empty. You must input a value for it.");
		}

		// Only the encoded bytes are kept, so later requests use these bytes rather than the
		// objects.
		this.myCert = myCert.getCert();
		this.myPriKey = myPriKey.getKey();
	}
	
	/**
	 * JNI routine.
	 * Request TimeStampToken from TimeStampAuthority.
	 * @param tsaIp: tsaIp
	 * @param tsaPort: tsaPort
	 * @return TimeStampToken
	 */
	public TimeStampToken reqTimeStampToken(String tsaIp, int tsaPort)
		throws DSToolkitException {

		if (tsaIp.length() == 0) {
			throw new DSToolkitException("The ip is empty. You must input a value for it.");
		}

		// Only 0 is rejected; any other value, including a negative one, is passed to native code.
		if (tsaPort == 0) {
			throw new DSToolkitException("The port is empty. You must input a value for it.");
		}

		// If their setters were never called, message, myCert and myPriKey may still be null here.
		byte[] tst = _reqTimeStampToken(tsaIp, tsaPort, Algorithm.code2id(hashAlg), policy, message, myCert, myPriKey);
		return new TimeStampToken(tst);
	}

	/**
	 * JNI routine.
	 * Request a time stamp token from the time stamp authority.
	 * @param tsaIp TimeStamp authority IP
	 * @param tsaPort TimeStamp authority Port
	 * @param hashAlg hash algorithm id
	 * @param policy Policy
	 * @param message message
	 * @param myCert myCert
	 * @param myPriKey myPriKey
	 * @return time stamp token
	 */
	private native byte[] _reqTimeStampToken(String tsaIp, int tsaPort, int hashAlg, String policy, byte[] message, byte[] myCert, byte[] myPriKey)
		throws DSToolkitException;	
}

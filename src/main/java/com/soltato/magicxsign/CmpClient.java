/*
 * Runs certificate issue, update and revocation requests through the toolkit's CMP classes and
 * keeps what issue and update return, so the getters show the latest of those. Identity values
 * from setIdentity feed issueCert and updateCert, and the hash name from setRevokeAlgorithm feeds
 * revokeCert, so each setter must come before the request it affects. Every request checks the CA
 * type first, then picks the CA address form by type and runs.
 */
package com.soltato.magicxsign;

import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.cmp.CA;
import com.soltato.dstoolkit.cmp.CertIssue;
import com.soltato.dstoolkit.cmp.CertRevoke;
import com.soltato.dstoolkit.cmp.CertUpdate;
import com.soltato.dstoolkit.crypto.Algorithm;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.pkcs.Pkcs5;

/**
 * Issues, updates or revokes certificates over CMP. It keeps each certificate and its private key, with the
 * key encrypted under the caller's password using PKCS#5 and SEED. Plain key objects are cleared
 * once they are encrypted.
 */
public final class CmpClient
{
	private X509Certificate signCert = null;
	private byte []			encSignKey = null;
	
	/**
	 * Decrypted signing key read from updateCert's input and handed to the update request.
	 */
	private PrivateKey signKey = null;
	
	private X509Certificate kmCert = null;
	private byte []			encKmKey = null;
	
	private PrivateKey kmKey = null;

	/**
	 * setIdentity sets idn and caPath together and clearIdentity clears them together, so both are
	 * null or both are non-empty. Both null selects the built-in defaults.
	 */
	private String idn = null;
	private String caPath = null;
	/**
	 * Null until setRevokeAlgorithm succeeds; while null, revokeCert sets no hash.
	 */
	private String revokeAlg = null;
		
	private boolean initialized = false;
	
	public final void clearIdentity()
	{
		this.idn = null;
		this.caPath = null;
	}
	
	public final void setIdentity( String idn, String caPath ) throws Exception
	{
		// Both checks come before any assignment, so a rejected call leaves the earlier identity
		// in place.
		if (idn == null || idn.length() <= 0)
			throw new Exception("IDN value null");
		
		if (caPath == null || caPath.length() <= 0)
			throw new Exception("CaPath value null");
			
		this.idn = idn;
		this.caPath = caPath;
	}
	
	public final void issueCert( CA caType, String caIP, int caPort, String password, String refNo, String authCode ) throws Exception
	{	
		// String.getBytes uses the platform default charset, and updateCert and revokeCert convert
		// the password the same way. A null password throws here, before logging.
		byte []	pw = password.getBytes();
		MagicXSign_Exception.log("MagicXSign_CMP", "IssueCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		// Rejects an out-of-range CA type before any request object is built.
		checkCaType(caType);
		
		CertIssue issuer = new CertIssue();		
		
		// The XSIGN_CMP_SOLTATO form of setCAInfo takes no type. This branch and XSIGN_CMP_KTNET
		// fall back to a built-in identity and CA certificate location when none was set, while
		// other types set no identity unless one was given.
		if (caType == MagicXSign_Type.XSIGN_CMP_SOLTATO)
		{
			issuer.setCAInfo(caIP, caPort);
			if (this.idn == null && this.caPath == null)
				issuer.setVIDInfo("1234561234567","/sdcard/dstk/conf/rootcaoper.der");
			else
				issuer.setVIDInfo(this.idn, this.caPath);
		}
		else if (caType == MagicXSign_Type.XSIGN_CMP_KTNET)
		{
			issuer.setCAInfo(caType, caIP, caPort);
			if (this.idn == null && this.caPath == null)
				issuer.setVIDInfo("1234561234567","http://www.tradesign.net/cert/cert.der");
			else
				issuer.setVIDInfo(this.idn, this.caPath);
		}
		else
		{
			issuer.setCAInfo(caType, caIP, caPort);
			if (this.idn != null && this.caPath != null)
				issuer.setVIDInfo(this.idn, this.caPath);
		}
					
		
		issuer.issue(refNo, authCode);
		
		// Sign Cert
		signCert = issuer.getSignCert();
		PrivateKey tmpPri = issuer.getSignPriKey();
			
		Pkcs5 pkcs5 = new Pkcs5();
		
		encSignKey = pkcs5.encrypt(tmpPri, pw, "SEED");
		// The plain key is cleared right after encryption, so only the encrypted copy is kept.
		tmpPri.clear();
				
		
		// KM Cert
		kmCert = issuer.getKmCert();
		tmpPri = issuer.getKmPriKey();
		
		if (kmCert != null)
		{
			encKmKey = pkcs5.encrypt(tmpPri, pw, "SEED");
			tmpPri.clear();
		}
		
		
		MagicXSign_Exception.log("MagicXSign_CMP", "IssueCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
	}
	public final void updateCert( CA caType, String caIP, int caPort, String password, 
								  byte []signCertDER, byte []encSignKey, 
								  byte []kmCertDER, byte []encKmKey ) throws Exception
	{	
		byte []	pw = password.getBytes();		
		MagicXSign_Exception.log("MagicXSign_CMP", "UpdateCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		checkCaType(caType);
		
		CertUpdate updater = new CertUpdate();
		
		if (caType == MagicXSign_Type.XSIGN_CMP_SOLTATO)
		{
			updater.setCAInfo(caIP, caPort);
			// Unlike issueCert, this branch passes idn and caPath even when both are null.
			updater.setVIDInfo(this.idn, this.caPath);
		}
		else if (caType == MagicXSign_Type.XSIGN_CMP_KTNET)
		{
			updater.setCAInfo(caType, caIP, caPort);	
			if (this.idn == null && this.caPath == null)
				updater.setVIDInfo("1234561234567", "http://www.tradesign.net/cert/cert.der");
			else
				updater.setVIDInfo(this.idn, this.caPath);
		}
		else
		{
			updater.setCAInfo(caType, caIP, caPort);
			if (this.idn != null && this.caPath != null)
				updater.setVIDInfo(this.idn, this.caPath);
		}
		
		
		
		
		MagicXSign_Exception.log("MagicXSign_CMP", "ReadCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);		
			// The signCert field is overwritten with the caller's certificate before the update
			// runs, and kmCert too when a KM pair is given. A failed update leaves these fields
			// holding the input, not the earlier result.
			signCert = new X509Certificate(signCertDER);
			signKey = new Pkcs5().decrypt(encSignKey, pw);
			
			if (kmCertDER != null && encKmKey != null)
			{
				kmCert = new X509Certificate(kmCertDER);
				kmKey = new Pkcs5().decrypt(encKmKey, pw);
			}
		MagicXSign_Exception.log("MagicXSign_CMP", "ReadCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		
		
		// Chooses the update form by whether this call supplied a KM pair; one kept from an
		// earlier call is not used.
		if (kmCertDER == null || encKmKey == null)
			updater.update(signCert, signKey);
		else
			updater.update(signCert, signKey, kmCert, kmKey);
		
		
		// Sign Cert
		signCert = updater.getSignCert();
		PrivateKey tmpPri = updater.getSignPriKey();
			
		Pkcs5 pkcs5 = new Pkcs5();
		
		// "this." is needed because the encSignKey parameter shadows the field. Without it the new
		// key would go to the parameter and be lost.
		this.encSignKey = pkcs5.encrypt(tmpPri, pw, "SEED");
		tmpPri.clear();
				
		
		// KM Cert
		kmCert = updater.getKmCert();
		tmpPri = updater.getKmPriKey();
		
		if (kmCert != null)
		{
			this.encKmKey = pkcs5.encrypt(tmpPri, pw, "SEED");
			tmpPri.clear();
		}
		
		MagicXSign_Exception.log("MagicXSign_CMP", "UpdateCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
	}
	/**
	 * The hash of revokeCert's request; an unknown name throws and the previous one stays.
	 */
	public final void setRevokeAlgorithm( String algorithm ) throws Exception
	{
		Algorithm.getHashAlg(algorithm);
		this.revokeAlg = algorithm;
	}
	/**
	 * Decrypts the keys with the password and revokes the signing certificate, with the KM one when
	 * both its certificate and key are supplied, for the reason (CertRevoke.REASON_CODE_XXX).
	 */
	public final void revokeCert( CA caType, String caIP, int caPort, String password, int reason,
								  byte []signCertDER, byte []encSignKey,
								  byte []kmCertDER, byte []encKmKey ) throws Exception
	{
		byte []	pw = password.getBytes();
		MagicXSign_Exception.log("MagicXSign_CMP", "RevokeCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		checkCaType(caType);
		
		CertRevoke revoker = new CertRevoke();
		
		if (caType == MagicXSign_Type.XSIGN_CMP_SOLTATO)
			revoker.setCAInfo(caIP, caPort);
		else
			revoker.setCAInfo(caType, caIP, caPort);
		
		revoker.setReasonCode(reason);
		if (this.revokeAlg != null)
			revoker.setHashAlg(this.revokeAlg);
		
		// The decrypted keys stay local and revocation changes no field, so the getters still
		// return the last issued or updated pair.
		X509Certificate cert = new X509Certificate(signCertDER);
		PrivateKey priKey = new Pkcs5().decrypt(encSignKey, pw);
		
		if (kmCertDER != null && encKmKey != null)
			revoker.revoke(cert, priKey, new X509Certificate(kmCertDER), new Pkcs5().decrypt(encKmKey, pw));
		else
			revoker.revoke(cert, priKey);
		
		MagicXSign_Exception.log("MagicXSign_CMP", "RevokeCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
	}
	public final byte [] getSignCert()
	{
		// signCert is null until issueCert or updateCert sets it, so calling this first throws
		// NullPointerException.
		return signCert.getCert();
	}
	public final byte [] getEncSignKey()
	{
		return this.encSignKey;
	}
	public final byte [] getKmCert()
	{
		if (this.kmCert == null)
			return null;
		else
			return this.kmCert.getCert();
	}
	public final byte [] getEncKmKey()
	{
		if (this.encKmKey == null)
			return null;
		else
			return this.encKmKey;
	}	
	
	private static void checkCaType( CA caType ) throws Exception
	{		
		int value = caType.toInt();
		
		// Accepts any type whose toInt lies between XSIGN_CMP_SOLTATO and XSIGN_CMP_YESSIGN
		// inclusive. A null caType throws NullPointerException at toInt.
		if (value < MagicXSign_Type.XSIGN_CMP_SOLTATO.toInt() ||
			value > MagicXSign_Type.XSIGN_CMP_YESSIGN.toInt())
			throw new Exception("INVALID CAType");			
	}
}

/*
 * Collects the numeric and string codes shared across the library: certificate attribute
 * selectors, PKI and certificate kinds, media and option flags, symmetric algorithm codes, debug
 * levels, verification and revocation flags, CMP revocation reasons and CA handles, and padding
 * and algorithm names. The int and String members are compile-time constants, so other classes
 * inline their values when compiled and must be rebuilt if one changes. The CA members are
 * assigned when this class initializes.
 */
package com.soltato.magicxsign;

import com.soltato.dstoolkit.cmp.CA;

public class MagicXSign_Type
{
  /**
   * Attribute selectors run from 1 to 18 in declaration order, except SERIAL_DECIMAL, which takes
   * 19; a new selector needs a value not yet used.
   */
  public static final int XSIGN_CERT_ATTR_VERSION              = 1;	
  public static final int XSIGN_CERT_ATTR_SERIAL               = 2;	
  public static final int XSIGN_CERT_ATTR_SERIAL_DECIMAL       = 19;	
  public static final int XSIGN_CERT_ATTR_ISSUER_DN            = 3;	
  public static final int XSIGN_CERT_ATTR_EXPIRATION_FROM      = 4;	
  public static final int XSIGN_CERT_ATTR_EXPIRATION_TO        = 5;	
  public static final int XSIGN_CERT_ATTR_SUBJECT_DN           = 6;	
  public static final int XSIGN_CERT_ATTR_PUBLIC_KEY_ALGO      = 7;	
  public static final int XSIGN_CERT_ATTR_PUBLIC_KEY           = 8;	
  public static final int XSIGN_CERT_ATTR_AIA                  = 9;	
  public static final int XSIGN_CERT_ATTR_AKI                  = 10;	
  public static final int XSIGN_CERT_ATTR_SKI                  = 11;	
  public static final int XSIGN_CERT_ATTR_KEY_USAGE            = 12;	
  public static final int XSIGN_CERT_ATTR_POLICY               = 13;	
  public static final int XSIGN_CERT_ATTR_POLICY_ID            = 14;	
  public static final int XSIGN_CERT_ATTR_SUBJECT_ALT_NAME     = 15;	
  public static final int XSIGN_CERT_ATTR_CRL                  = 16;	
  public static final int XSIGN_CERT_ATTR_REAL_NAME            = 17;		
  public static final int XSIGN_CERT_ATTR_SIGN_ALGO            = 18;
	
  /**
   * CertFileHandler.getFilePath and deleteFiles compare store.pkiType with these, and
   * getFilePath's case labels need them to stay distinct constants. NPKI through MPKI are single
   * bits, while NHIC is 0x99.
   */
  public static final int XSIGN_PKI_TYPE_NPKI                  = 0x01;	
  public static final int XSIGN_PKI_TYPE_GPKI                  = 0x02;	
  public static final int XSIGN_PKI_TYPE_PPKI                  = 0x04;	
  public static final int XSIGN_PKI_TYPE_MPKI                  = 0x08;	
  public static final int XSIGN_PKI_TYPE_NHIC                  = 0x99;	
	
  /**
   * Values for store.certPolicy: getFilePath gives fixed names only to USER, and GPKI-style names
   * to CA under MPKI.
   */
  public static final int XSIGN_PKI_CERT_TYPE_ROOTCA           = 1;	
  public static final int XSIGN_PKI_CERT_TYPE_CA               = 2;	
  public static final int XSIGN_PKI_CERT_TYPE_USER             = 3;	
	
  /**
   * keyType values: getFilePath tests only for SIGN, and any other value, KM included, is treated
   * as the non-sign key.
   */
  public static final int XSIGN_PKI_CERT_ALL                   = 0;	
  public static final int XSIGN_PKI_CERT_SIGN                  = 1;	
  public static final int XSIGN_PKI_CERT_KM                    = 2;	
  public static final int XSIGN_PKI_CERT_OCSP                  = 3;
  public static final int XSIGN_PKI_CERT_TSA                   = 4;
  public static final int XSIGN_PKI_CERT_CA                    = 5;
	
  /**
   * ALL is DISK | REMOVABLE (0x01 | 0x02) and leaves out SMART_SD (0x04).
   */
  public static final int XSIGN_PKI_MEDIA_TYPE_DISK            = 0x01;	
  public static final int XSIGN_PKI_MEDIA_TYPE_REMOVABLE       = 0x02;	
  public static final int XSIGN_PKI_MEDIA_TYPE_ALL             = 0x03;	
  public static final int XSIGN_PKI_MEDIA_TYPE_SMART_SD        = 0x04;	
	
  /**
   * Each non-zero option is a single bit, so options can be OR-ed together.
   */
  public static final int XSIGN_PKI_OPT_NONE                   = 0x00;	
  public static final int XSIGN_PKI_OPT_USE_PKCS7              = 0x01;	
  public static final int XSIGN_PKI_OPT_USE_CONTENT_INFO       = 0x02;	
  public static final int XSIGN_PKI_OPT_NO_CONTENT             = 0x04;	
  public static final int XSIGN_PKI_OPT_SET_CAPUBS             = 0x08;
  public static final int XSIGN_PKI_OPT_SIGNGATE               = 0x20;
	
  public static final int XSIGN_PKI_OPT_SK_SECUIRTIES_FORMAT   = 0x20;
	
  public static final int XSIGN_SYM_ALG_DES_CBC                = 0x10;	
  public static final int XSIGN_SYM_ALG_DES_OFB                = 0x12;	
  public static final int XSIGN_SYM_ALG_3DES_CBC               = 0x20;	
  public static final int XSIGN_SYM_ALG_SEED_CBC               = 0x30;	
  public static final int XSIGN_SYM_ALG_ARIA_CBC               = 0x40;	
  public static final int XSIGN_SYM_ALG_NEAT_CBC               = 0xE0;	
  public static final int XSIGN_SYM_ALG_NES_CBC                = 0xF0;	
				
  /**
   * Debug levels rise in steps of 100 from 0.
   */
  public static final int XSIGN_DEBUG_LEVEL_0                  = 0;		
  public static final int XSIGN_DEBUG_LEVEL_1                  = 100;	
  public static final int XSIGN_DEBUG_LEVEL_2                  = 200;	
  public static final int XSIGN_DEBUG_LEVEL_3                  = 300;
			
  /**
   * Verification flags are separate bits and can be combined, e.g. FULL_PATH | ROOTCA = 0x3.
   */
  public static final int XSIGN_CERT_VERIFY_FULL_PATH          = 0x1;		
  public static final int XSIGN_CERT_VERIFY_ONLY_USER          = 0x4;		
  public static final int XSIGN_CERT_VERIFY_POLICY_NONE        = 0x10;		
  public static final int XSIGN_CERT_VERIFY_ROOTCA             = 0x2;
	
  /**
   * REVOKE_ALL is ARL | CRL, 0x1 | 0x2 = 0x3; NONE is 0 and adds nothing when combined.
   */
  public static final int XSIGN_CERT_VERIFT_REVOKE_NONE        = 0x0;		
  public static final int XSIGN_CERT_VERIFT_REVOKE_ARL         = 0x1;		
  public static final int XSIGN_CERT_VERIFT_REVOKE_CRL         = 0x2;		
  public static final int XSIGN_CERT_VERIFT_REVOKE_ALL         = 0x3;
	
  /**
   * Revocation reasons run consecutively from 1 to 6.
   */
  public static final int XSIGN_CMP_REVOKE_UNUSED              = 1;	
  public static final int XSIGN_CMP_REVOKE_KEY_COMPROMISE      = 2;	
  public static final int XSIGN_CMP_REVOKE_AFFILIATION_CHANGED = 3;	
  public static final int XSIGN_CMP_REVOKE_SUPERSEDED          = 4;	
  public static final int XSIGN_CMP_REVOKE_CESSATION_OF_OPERATION  = 5;	
  public static final int XSIGN_CMP_REVOKE_CERTIFICATE_HOLD    = 6;

  /**
   * The first handle is built here with new CA(0); the other five reuse instances held by CA.
   */
  public static CA XSIGN_CMP_SOLTATO = new CA(0);	
  public static CA XSIGN_CMP_KTNET         = CA.KTNET;	
  public static CA XSIGN_CMP_CROSSCERT     = CA.CROSS_CERT;	
  public static CA XSIGN_CMP_KOSCOM        = CA.KOSCOM;	
  public static CA XSIGN_CMP_SIGNGATE      = CA.SIGN_GATE;	
  public static CA XSIGN_CMP_YESSIGN       = CA.YES_SIGN;	
				
  public static final String XSIGN_CRYPTO_PADDING_NONE   = "NONE";
  public static final String XSIGN_CRYPTO_PADDING_SSL    = "SSL";	
  public static final String XSIGN_CRYPTO_PADDING_PKCS5  = "PKCS5";	
				
  public static final String XSIGN_CRYPTO_ALG_SEED       = "SEED";	
  public static final String XSIGN_CRYPTO_ALG_3DES       = "3DES";	
  public static final String XSIGN_CRYPTO_ALG_ARIA       = "ARIA";	
}

package com.soltato.magicxsign;

import android.content.Context;
import android.text.format.DateFormat;

import com.soltato.dstoolkit.DSToolkit;
import com.soltato.dstoolkit.cert.CertPathValidator;
import com.soltato.dstoolkit.cert.X509Certificate;
import com.soltato.dstoolkit.cmp.CA;
import com.soltato.dstoolkit.cms.EnvelopedData;
import com.soltato.dstoolkit.cms.SignedData;
import com.soltato.dstoolkit.crypto.Cipher;
import com.soltato.dstoolkit.crypto.KeyGenerator;
import com.soltato.dstoolkit.crypto.MessageDigest;
import com.soltato.dstoolkit.crypto.PrivateKey;
import com.soltato.dstoolkit.crypto.PublicKey;
import com.soltato.dstoolkit.crypto.Random;
import com.soltato.dstoolkit.crypto.SecretKey;
import com.soltato.dstoolkit.crypto.Signature;
import com.soltato.dstoolkit.pkcs.Pkcs5;
import com.soltato.dstoolkit.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An instance can be used again after Finish only by calling Init or init again. Finish drops the
 * CmpClient and the storage handles but leaves certPathValidator, secretKey, confDirPath,
 * paddingType and the saved media settings as they were.
 */
public class MagicXSign {

    // CMS variables
    private X509Certificate certificate = null;
    /**
     * Holds the decrypted key only while one call runs: every method that assigns it from
     * pkcs5.decrypt sets it back to null in its finally block.
     */
    private PrivateKey privateKey = null;
    /**
     * Carries the staged CMS signature from CMS_Sign_Init to CMS_Sign_GetTBSData and
     * CMS_Sign_Compose. CMS_SignData and CMS_VerifyData also assign it, and CMS_SignData nulls it
     * afterwards, which ends any staged signing still in progress.
     */
    private SignedData signedData = null;
    private Pkcs5 pkcs5 = null;
    /**
     * Read by CRYPTO_Encrypt, CRYPTO_Decrypt, CRYPTO_GetKey and CRYPTO_GetIV. It is set by
     * CRYPTO_GenKeyAndIV and CRYPTO_SetKeyAndIV, and also by CMS_EncryptData, which keeps the key
     * of the envelope it has just built. Until one of these succeeds it is null, and the readers
     * then return null.
     */
    private SecretKey secretKey = null;

    /**
     * Created lazily by the first trust or verify call and never reset, not even by Finish.
     * Trusted certificates, the verify range and the revocation option therefore build up across
     * calls for the life of the instance.
     */
    private CertPathValidator certPathValidator = null;


    // 인증서저장매체관련
    private CertDatabase dbMedia = null;
    private DiskCertStore diskMedia = null;

    /**
     * Created by Init and init and set to null by Finish. The CMP_Get* methods call it outside any
     * try block, so they need it to exist.
     */
    private CmpClient cmpClient = null;
    /**
     * Cached count of database entries for the current slot, used as the offset for disk entries.
     * With 3 database entries, combined index 4 means disk entry 4 - 3 = 1. It is refreshed only
     * on paths where the database bit of mediaFlags is set, and MEDIA_UnLoad resets it to 0.
     */
    private int dbCertCount = 0;
    /**
     * Set only by Init(Context, int). CERT_CopyVerifyConf, CMP_VIDInfo and the database branch of
     * MEDIA_Load and MEDIA_ReLoad all read it.
     */
    private Context appContext = null;

    private int slotType = 0;
    private int slotNumber = 0;
    private int mediaMode = 0;
    /**
     * Bit mask saved by MEDIA_Load from its sourceType: bit 1 selects the database, bit 2 the
     * disk, and 3 selects both. MEDIA_UnLoad leaves it as it is, so MEDIA_ReLoad can reopen the
     * same media.
     */
    private int mediaFlags = 0;
    /**
     * Disk path from the last MEDIA_Load that had the disk bit set, kept for MEDIA_ReLoad.
     */
    private String mediaPath = null;
    /**
     * Directory written by CERT_CopyVerifyConf and also by CMP_VIDInfo when it copies the bundled
     * CMP certificate. The EX verification methods call CERT_CopyVerifyConf before reading it, so
     * they see the configuration directory rather than the CMP one.
     */
    private String confDirPath = null;

    private boolean inited = false;
    private boolean finished = false;


    private static boolean debugEnabled = false;
    /**
     * Padding part of the CBC transformation name built by CRYPTO_Encrypt and CRYPTO_Decrypt;
     * CRYPTO_SetPaddingType changes it for all later calls.
     */
    private String paddingType = "PKCS5";
    
    public final static String O_MPKI_CA = "org";

    public MagicXSign() {
    }

    /**
     * MagicXSign 제품 데이터 초기화
     *
     * @param context
     *            Application Context
     * @param status
     *            Debug Level
     * @throws MagicXSign_Exception
     */
    public void Init(Context context, int status) throws MagicXSign_Exception {
        try {

            // The log level is set before the first log call, so the start entry is already
            // written under the requested level.
            MagicXSign_Exception.setLogLevel(status, 0);
            MagicXSign_Exception.log("MagicXSign", "Init", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

            // The toolkit is initialised with the current directory here, whereas init takes a
            // configuration path from the caller.
            DSToolkit.init(".");
            cmpClient = new CmpClient();
            // Storing the context is what separates this entry point from init; the database
            // store, the configuration copy and the CMP certificate copy all depend on it.
            appContext = context;

        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "Init", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * MagicXSign 제품 데이터 초기화
     *
     * @param confPath
     *            DSToolkit 설정 경로
     * @param status
     *            Debug Level
     * @throws MagicXSign_Exception
     */
    public void init(String confPath, int status) throws MagicXSign_Exception {
        // Unlike Init, this overload leaves appContext unset, so the methods that need a context
        // fail and only log their error after this entry point alone.
        try {

            MagicXSign_Exception.setLogLevel(status, 0);
            MagicXSign_Exception.log("MagicXSign", "init", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

            DSToolkit.init(confPath);
            cmpClient = new CmpClient();
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "Init", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * MagicXSign 버전 확인
     *
     * @return 버전 정보
     */
    public String GetVersion() {
        return "1.0.7.2";
    }

    /**
     * MagicXSign 자원 해제
     *
     * @throws MagicXSign_Exception
     */
    public void Finish() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "Finish", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        // The close, release and clearIdentity steps share one try block, so an exception in an
        // earlier step skips the later cleanup steps and leaves their references in place.
        try {

            certificate = null;
            privateKey = null;

            signedData = null;
            pkcs5 = null;

            if (dbMedia != null)
                dbMedia.close();

            dbMedia = null;

            if (diskMedia != null)
                diskMedia.release();

            diskMedia = null;

            if (cmpClient != null)
                cmpClient.clearIdentity();

            cmpClient = null;
            dbCertCount = 0;

        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "Finish", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * CMS 서명 데이터 사전 생성 (전자서명 1)
     *
     * @param binCert
     *            사용자 인증서
     * @param type
     *            전자서명 포멧 종류
     * @param inBuf
     *            원문
     * @throws MagicXSign_Exception
     */
    public void CMS_Sign_Init(byte[] binCert, int type, byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMS_Sign_Init", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        // Step one of the staged signature: the signer certificate and a SignedData holding the
        // message are kept in fields for the next three calls. If SignedData creation fails after
        // the certificate parsed, the new certificate sits beside the previous signedData, and the
        // failure is only logged.
        try {
            certificate = new X509Certificate(binCert);
            signedData = new SignedData(type);
            signedData.setMessage(inBuf);
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMS_Sign_Init", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * CMS 서명 데이터 해쉬 알고리즘 질의 (서명 2)
     *
     * @return CMS 서명 알고리즘
     * @throws MagicXSign_Exception
     */
    public String CMS_Sign_GetHashAlgo() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMS_Sign_GetHashAlgo", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        // Stays null when no certificate has been staged, because the NullPointerException from
        // reading the certificate is caught and logged.
        String algorithm = null;
        try {

            String sigAlgorithm = certificate.getSigAlgName();

            // The mapping uses case-sensitive substrings, and sha1 is tested first. A name such as
            // sha256WithRSAEncryption gives SHA256, and a name containing sha1 gives SHA1. Every
            // other name, including upper-case spellings such as SHA256withRSA, falls back to
            // SHA1.
            if (sigAlgorithm.contains("sha1")) {
                algorithm = "SHA1";
            } else if (sigAlgorithm.contains("sha256")) {
                algorithm = "SHA256";
            } else {
                algorithm = "SHA1";
            }
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMS_Sign_GetHashAlgo", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return algorithm;
    }

    /**
     * CMS 서명 데이터의 서명대상도출 (서명 3)
     *
     * @param algo
     *            해쉬 알고리즘
     * @return 서명할 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_Sign_GetTBSData(String algo) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMS_Sign_GetTBSData", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] tbsData = null;
        try {
            // A null algo lets the staged certificate choose through CMS_Sign_GetHashAlgo, so a
            // caller may skip step two. The returned bytes are meant to be signed outside this
            // class and passed back to CMS_Sign_Compose.
            if (algo == null)
                algo = CMS_Sign_GetHashAlgo();

            // Uses both the certificate and the signedData left by CMS_Sign_Init. If either is
            // missing, the caught exception makes the result null.
            tbsData = signedData.makeTBSData(certificate, algo);
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMS_Sign_GetTBSData", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return tbsData;
    }

    /**
     * CMS 서명 데이터 최종 합성 (서명 4)
     *
     * @param signature
     *            서명된 데이터
     * @return 전자서명
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_Sign_Compose(byte[] signature) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMS_Sign_Compose", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] encBuf = null;
        try {
            // Expects a signature over the bytes from CMS_Sign_GetTBSData made with the same
            // signedData. The staged objects are not cleared here, so Compose can be called again
            // until another method replaces or nulls them.
            encBuf = signedData.compose(signature);
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMS_Sign_Compose", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return encBuf;
    }

    /**
     * CMS 전자서명 생성
     *
     * @param type
     *            전자서명 포멧
     * @param source
     *            사용할 저장매체 인증서 인덱스
     * @param inBuf
     *            전자서명할 원문
     * @return CMS 전자서명 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_SignData(int type, int source, String keyPw, byte[] inBuf) throws MagicXSign_Exception {
        // getBytes makes a new array, so the zeroing done by the byte[] overload touches only that
        // copy and never the caller's String.
        return CMS_SignData(type, source, keyPw.getBytes(), inBuf);
    }

    /**
     * CMS 전자서명 생성
     *
     * @param type
     *            전자서명 포멧
     * @param source
     *            사용할 저장매체 인증서 인덱스
     * @param inBuf
     *            전자서명할 원문
     * @return CMS 전자서명 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_SignData(int type, int source, byte[] keyPw, byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMS_SignData", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] encBuf;
        try {
            // 인증서 및 개인키 불러온다.

            byte[] binCert = MEDIA_ReadCert(source, MagicXSign_Type.XSIGN_PKI_CERT_SIGN, null);
            // source is a combined media index, and both reads use the signing key type. A null
            // from either read means the media lookup failed and has already logged why.
            if (binCert == null)
                throw new Exception("Read Cert is Failed");

            MagicXSign_Exception.log("MagicXSign", "binCert : " + binCert.length, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            byte[] binKey = MEDIA_ReadPriKey(source, MagicXSign_Type.XSIGN_PKI_CERT_SIGN);
            if (binKey == null)
                throw new Exception("Read Key is Failed");

            MagicXSign_Exception.log("MagicXSign", "binKey : " + binKey.length, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

            MagicXSign_Exception.log("MagicXSign", "inBuf : " + new String(inBuf) + " inBuf Len : " + inBuf.length, MagicXSign_Exception.CONTENT_ENTRY,
                    MagicXSign_Exception.DEBUG_TRACE);

            // Builds the whole signature in one generate call instead of the staged sequence.
            // Because it reuses the shared fields and nulls them in finally, it also wipes any
            // state left by CMS_Sign_Init.
            signedData = new SignedData(type);
            pkcs5 = new Pkcs5();
            certificate = new X509Certificate(binCert);
            // A wrong keyPw fails here, before any signature is made, and the method returns null.
            privateKey = pkcs5.decrypt(binKey, keyPw);

            signedData.setMessage(inBuf);

            encBuf = signedData.generate(certificate, privateKey);
        } catch (Exception e) {
            encBuf = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            // The caller's keyPw array is zeroed on success and on failure alike, so callers must
            // not reuse it after this call.
            Arrays.fill(keyPw, (byte) 0);
            signedData = null;
            pkcs5 = null;
            certificate = null;
            privateKey = null;
        }
        MagicXSign_Exception.log("MagicXSign", "CMS_SignData", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return encBuf;
    }

    /**
     * 간편서명 VID암호값 생성
     *
     * @param rcvCert
     *            암호화 인증서
     * @param vid
     * 			  VID 값
     *
     * @return VID 암호값
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_SF_makeEnvelopedVID(byte[] rcvCert, String vid, String passwd, int source) throws MagicXSign_Exception {
        // Both getBytes calls create new arrays, so the zeroing in the byte[] overload does not
        // affect the caller's Strings.
        return CMS_SF_makeEnvelopedVID(rcvCert, vid.getBytes(), passwd.getBytes(), source);
    }

    /**
     * 간편서명 VID암호값 생성
     *
     * @param rcvCert
     *            암호화 인증서
     * @param vid
     *            VID 값
     *
     * @return VID 암호값
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_SF_makeEnvelopedVID(byte[] rcvCert, byte[] vid, byte[] passwd, int source) throws MagicXSign_Exception {
        // The signing certificate and key at index source are used to check vid. A fresh 16-byte
        // session key is then encrypted for rcvCert, and the DER-encoded VID and random are
        // encrypted under that session key. The result is the two ciphertexts joined.
        byte[] inBuf;
        byte[] binCert, binKey, ivBuf;
        //SessionKey
        byte[] sk;
        // tmpCompBuf has room for 64 bytes of encoded VID and random. A longer pair makes put
        // throw BufferOverflowException, which the catch turns into a null result. compBuf is only
        // read from, to fill the IV.
        ByteBuffer tmpCompBuf = ByteBuffer.allocate(64), compBuf = ByteBuffer.allocate(32);
        int compareLen = 0;

        // Sixteen bytes, matching the 128-bit SEED block used for CBC below.
        ivBuf = new byte[0x10];

        try {
            // 인증서 및 개인키 불러온다.
            binCert = MEDIA_ReadCert(source, MagicXSign_Type.XSIGN_PKI_CERT_SIGN, null);
            // These early returns still run the finally block, so passwd and vid are zeroed on
            // these paths too.
            if (binCert == null) {
                MagicXSign_Exception.log("CMS_SF_makeEnvelopedVID", "Get Km Cert is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
                return null;
            }
            binKey = MEDIA_ReadPriKey(source, MagicXSign_Type.XSIGN_PKI_CERT_SIGN);
            if (binKey == null) {
                MagicXSign_Exception.log("CMS_SF_makeEnvelopedVID"," Get Km PriKey is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
                return null;
            }


            // inBuf starts as the caller's vid array. It is replaced by new arrays further down,
            // so the finally block's zeroing of vid does not reach the encoded or encrypted
            // buffers.
            inBuf = vid;


            pkcs5 = new Pkcs5();
            certificate = new X509Certificate(binCert);
            // A wrong passwd fails here, before any session key is made.
            privateKey = pkcs5.decrypt(binKey, passwd);

            // 개인키에 담긴 VID 난수로 VID 검증
            byte[] random = privateKey.getRandomForVID();
            // The VID is checked against the random stored in the signer's private key. Any
            // exception here skips the envelope, and the method returns null.
            certificate.verifyVID(inBuf, random);

            // 세션키 생성
            sk = new Random().generateRandom(0x10);


            // From here the field holds the recipient's certificate instead of the signer's; only
            // its public key is used.
            certificate = new X509Certificate(rcvCert);

            // 비대칭키 암호화 수행 (세션키)
            Cipher rsaCipher = Cipher.getInstance(certificate.getSubjectPublicKeyInfo().getKeyAlg());
            // The cipher takes the algorithm name from the recipient key itself, so the session
            // key is wrapped with whatever algorithm that certificate carries.
            rsaCipher.init(Cipher.ENCRYPT_MODE, certificate.getSubjectPublicKeyInfo());
            // rcptBuf is the session key encrypted under the recipient key and goes first in the
            // output. For an RSA key its length equals the modulus size, for example 256 bytes for
            // a 2048-bit key.
            byte[] rcptBuf = rsaCipher.doFinal(sk);


            // SEQUENCE { PrintableString vid, BIT STRING random }
            tmpCompBuf.put((byte) 0x30);
            // The length byte counts the two-byte PrintableString header, the BIT STRING header
            // with its unused-bits byte (three bytes), and both contents. A 2-byte VID and a
            // 20-byte random give 5 + 2 + 20 = 27, and the whole encoding is 2 + 27 = 29 bytes.
            tmpCompBuf.put((byte) (0x05 + inBuf.length + random.length));

            // Tag 0x13 is PrintableString, followed by a single length byte holding the VID
            // length.
            tmpCompBuf.put((byte) 0x13);
            tmpCompBuf.put((byte) inBuf.length);
            tmpCompBuf.put(inBuf, 0, inBuf.length);

            // Tag 0x03 is BIT STRING. Its length counts the leading 0x00 unused-bits byte plus the
            // random, so 21 for a 20-byte random.
            tmpCompBuf.put((byte) 0x03);
            tmpCompBuf.put((byte) (random.length + 0x01));
            tmpCompBuf.put((byte) 0x00);
            tmpCompBuf.put(random, 0, random.length);

            // The position after the last put is the encoded length, 29 in the example above, and
            // it sizes the array copied out next.
            compareLen = tmpCompBuf.position();

            inBuf = new byte[compareLen];



            //buf 포장완료
            tmpCompBuf.flip();
            // After flip the buffer reads from index 0, so exactly the encoded bytes are copied
            // into inBuf.
            tmpCompBuf.get(inBuf, 0, inBuf.length);


            // 새로 할당된 버퍼에서 읽으므로 IV는 0으로 채워짐
            compBuf.get(ivBuf, 0, ivBuf.length);


            // 세션키로 VID 데이터 암호화
            SecretKey secretKey = KeyGenerator.getInstance("SEED").generateKey();
            // The generated key only provides a SEED key object; setKeyAndIv replaces its key with
            // sk and its IV with the zero bytes. This local shadows the secretKey field, which
            // stays as it was.
            secretKey.setKeyAndIv(sk, ivBuf);
            // The padding is fixed to PKCS5 here and does not follow CRYPTO_SetPaddingType.
            Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // With PKCS5 padding on 16-byte blocks, the 29-byte example becomes 32 bytes of
            // ciphertext.
            inBuf = cipher.doFinal(inBuf);



            // 암호화된 세션키 + 암호 데이터
            ByteBuffer bf = ByteBuffer.allocate(rcptBuf.length + inBuf.length);
            bf.put(rcptBuf, 0, rcptBuf.length);
            bf.put(inBuf, 0, inBuf.length);
            return bf.array();
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            // Depending on where the method stopped, the field holds either the signer's or the
            // recipient's certificate; both cases are cleared.
            certificate = null;
            privateKey = null;
            pkcs5 = null;
            // The caller's passwd and vid arrays are zeroed on every path, including the early
            // returns.
            Arrays.fill(passwd, (byte) 0);
            Arrays.fill(vid, (byte) 0);
        }
        return null;
    }
    
    /**
     * CMS 전자서명 검증
     *
     * @param target
     *            사용되지 않음
     * @param inBuf
     *            전자서명값
     * @return 원문
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_VerifyData(int target, byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMS_VerifyData", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] unEncBuf = null;
        try {
            // The no-argument constructor is used because the format comes from the encoded
            // signature rather than from the caller; target plays no part.
            signedData = new SignedData();

            // The message is read only if verify returns without throwing. Any exception leaves
            // the result null.
            signedData.verify(inBuf);
            MagicXSign_Exception.log("MagicXSign", "inBuf : " + inBuf + " inBuf Len : " + inBuf.length, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            unEncBuf = signedData.getMessage();

        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMS_VerifyData", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return unEncBuf;
    }

    /**
     * CMS 암호 데이터 생성
     *
     * @param type
     *            암호 데이터 포멧
     * @param symAlgName
     *            암호 알고리즘
     * @param recptCert
     *            수신자 인증서
     * @param inBuf
     *            암호화할 원문
     * @return 암호 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_EncryptData(int type, String symAlgName, byte[] recptCert, byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMS_EncryptData", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] encBuf = null;
        try {

            // type picks the envelope format and symAlgName the content cipher.
            EnvelopedData envData = new EnvelopedData(type, symAlgName);
            // The recipient certificate goes into the shared field only for this call; the finally
            // block clears it.
            certificate = new X509Certificate(recptCert);

            envData.addRecipient(certificate);
            encBuf = envData.generate(inBuf);

            // Keeps the envelope's content key so that CRYPTO_GetKey and CRYPTO_GetIV can return
            // it after this call. A failure earlier in the try leaves the previous secretKey in
            // place.
            this.secretKey = envData.getSecretKey();

        } catch (Exception e) {
            encBuf = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            certificate = null;
        }
        MagicXSign_Exception.log("MagicXSign", "CMS_EncryptData", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return encBuf;
    }

    /**
     * CMS 암호 데이터 복호화
     *
     * @param recipCert
     *            암호 수신자 인증서
     * @param recipKey
     *            암호 수신자 개인키
     * @param keyPw
     *            개인키 접근 암호
     * @param inBuf
     *            암호 데이터
     * @return 원문
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_DecryptData(byte[] recipCert, byte[] recipKey, String keyPw, byte[] inBuf) throws MagicXSign_Exception {
        // getBytes creates a new array, so the zeroing in the byte[] overload never reaches the
        // caller's String.
        return CMS_DecryptData(recipCert, recipKey, keyPw.getBytes(), inBuf);
    }

    /**
     * CMS 암호 데이터 복호화
     *
     * @param recipCert
     *            암호 수신자 인증서
     * @param recipKey
     *            암호 수신자 개인키
     * @param keyPw
     *            개인키 접근 암호
     * @param inBuf
     *            암호 데이터
     * @return 원문
     * @throws MagicXSign_Exception
     */
    public byte[] CMS_DecryptData(byte[] recipCert, byte[] recipKey, byte[] keyPw, byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMS_DecryptData", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] unEncBuf = null;
        try {
            EnvelopedData envData = new EnvelopedData();

            // Decryption needs the recipient certificate together with recipKey decrypted by
            // keyPw.
            certificate = new X509Certificate(recipCert);
            pkcs5 = new Pkcs5();
            // A wrong keyPw fails here, before process runs, and the result is null.
            privateKey = pkcs5.decrypt(recipKey, keyPw);

            unEncBuf = envData.process(inBuf, certificate, privateKey);
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            // The caller's keyPw array is zeroed whether decryption succeeded or not.
            Arrays.fill(keyPw, (byte) 0);
            certificate = null;
            pkcs5 = null;
            privateKey = null;
        }
        MagicXSign_Exception.log("MagicXSign", "CMS_DecryptData", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return unEncBuf;
    }

    /**
     * 사용자 인증서 속성 검색
     *
     * @param binCert
     *            사용자 인증서
     * @param type
     *            속성 값
     * @param reload
     *            인증서 재 load
     * @return 검색 결과 문자열
     * @throws MagicXSign_Exception
     */
    public String CERT_GetAttribute(byte[] binCert, int type, boolean reload) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CERT_GetAttribute", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        String info = null;
        try {
            // reload decides whether binCert is parsed or the certificate already in the field is
            // reused. With reload false, binCert is ignored and may be null, as
            // MEDIA_WriteCertAndPriKey passes it. If no certificate is loaded, reuse ends in a
            // caught NullPointerException and a null result.
            if (reload) {
                MagicXSign_Exception.log("MagicXSign", "First Load Cert : " + binCert + " CertLen : " + binCert.length, MagicXSign_Exception.CONTENT_ENTRY,
                        MagicXSign_Exception.DEBUG_TRACE);
                certificate = new X509Certificate(binCert);
            }

            MagicXSign_Exception.log("MagicXSign", "CERT TYPE[" + type + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            // Each case reads one property of the same certificate. An unsupported type and a
            // failed lookup both return null.
            switch (type) {
                case MagicXSign_Type.XSIGN_CERT_ATTR_VERSION: // 버전
                    // The version is prefixed with V, so a version of 3 becomes V3.
                    info = "V" + certificate.getVersion();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_SERIAL: // 일련번호 (hex)

                    BigInteger serNum = certificate.getSerialNumber();
                    // toByteArray gives two's-complement bytes. A serial whose top bit is set,
                    // such as 128, therefore yields the two bytes 00 80, and both are passed to
                    // toHex.
                    byte[] binSerNum = serNum.toByteArray();
                    info = CertUtil.toHex(binSerNum, binSerNum.length);

                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_ISSUER_DN: // 발급자 DN
                    info = certificate.getIssuerDN();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_EXPIRATION_FROM: // 인증서 유효기간
                    // The validity bounds use the pattern yyyy-MM-dd HH:mm:ss, where HH is the
                    // 24-hour clock from 00 to 23.
                    info = "" + DateFormat.format("yyyy-MM-dd HH:mm:ss", certificate.getNotBefore());
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_EXPIRATION_TO: // 인증서 유효기간
                    info = "" + DateFormat.format("yyyy-MM-dd HH:mm:ss", certificate.getNotAfter());
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_SUBJECT_DN: // 주체 DN
                    info = certificate.getSubjectDN();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_PUBLIC_KEY_ALGO: // 키알고리즘
                    PublicKey pKey = certificate.getSubjectPublicKeyInfo();
                    // Algorithm and key length are joined, so an algorithm RSA with length 2048
                    // gives RSA(2048).
                    info = pKey.getKeyAlg() + "(" + pKey.getKeyLen() + ")";
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_PUBLIC_KEY: // 공개키
                    pKey = certificate.getSubjectPublicKeyInfo();
                    // extractRsaPublicKey returns null when parsing fails. Reading its length then
                    // throws, the catch below logs it, and the result is null.
                    byte[] binsubPubKey = extractRsaPublicKey(pKey.getKey());
                    info = CertUtil.toHex(binsubPubKey, binsubPubKey.length);
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_AIA: // AIA
                    info = certificate.getAIA();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_AKI: // 기관키 식별자
                    info = certificate.getAuthorityKeyID();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_SKI: // 사용자키 식별
                    info = certificate.getSubjectKeyID();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_KEY_USAGE: // 키용
                    info = certificate.getKeyUsage();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_POLICY:// 인증서 정책
                    info = certificate.getCertPolicy(false);
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_POLICY_ID:// qaulified 인증서 정책
                    info = certificate.getCertPolicy(true);
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_SUBJECT_ALT_NAME:// 주체별명
                    info = certificate.getSubjectAltName();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_CRL:// crl 배치
                    info = certificate.getCRLDP();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_REAL_NAME:// 인증서 방식 실명확인정보
                    info = certificate.getRealName();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_SIGN_ALGO: // 서명 알고리즘
                    info = certificate.getSigAlgName();
                    break;
                case MagicXSign_Type.XSIGN_CERT_ATTR_SERIAL_DECIMAL: // 일련번호 (10진수)
                    BigInteger bSerial = certificate.getSerialNumber();
                    // The decimal form carries no sign byte: serial 128 gives "128", while the hex
                    // case above passes the two bytes 00 80.
                    info = bSerial.toString();
                    break;
                default:
                    info = null;
                    // Unknown types are logged with the unsupported-function code. They return the
                    // same null as a failed lookup, so callers cannot tell the two apart by the
                    // result alone.
                    MagicXSign_Exception.writeEntry("PKI", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION, "Not Supported Attribute Type[" + type + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
                    break;
            }
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CERT_GetAttribute", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return info;
    }

    /**
     * 사용자 인증서 KeyID (SHA-1(사용자공개키)) 생성
     *
     * @param binCert
     *            사용자 인증서
     * @return KeyID
     * @throws MagicXSign_Exception
     */
    public byte[] CERT_GetKeyID(byte[] binCert) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CERT_GeyKeyID", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] keyID = null;
        try {

            // A local certificate is parsed here, so the shared certificate field is not touched.
            X509Certificate x509Cert = new X509Certificate(binCert);
            byte[] binPubKey = extractRsaPublicKey(x509Cert.getSubjectPublicKeyInfo().getKey());

            // SHA1 over the key bytes returned by extractRsaPublicKey gives a 20-byte identifier.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            keyID = md.digest(binPubKey);
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CERT_GetKeyID", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return keyID;
    }

    /**
     * 사용자 인증서 SubjectKeyID 값 출력
     *
     * @param binCert
     *            사용자 인증서
     * @return KeyID
     * @throws MagicXSign_Exception
     */
    public byte[] CERT_GetSubjectKeyID(byte[] binCert) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CERT_GetSubjectKeyID", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] keyID = null;
        try {

            X509Certificate x509Cert = new X509Certificate(binCert);

            // getSubjectKeyID yields a String, and getBytes encodes that text in the platform
            // charset. The result is therefore the bytes of its string form, not a decoded binary
            // identifier.
            keyID = x509Cert.getSubjectKeyID().getBytes();
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CERT_GetSubjectKeyID", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return keyID;
    }

    /**
     * 개인키 복호화 (암호)
     *
     * @param encKey
     *            암호 개인키
     * @param keyPw
     *            개인키 접근 암호
     * @return 복호화된 개인키
     * @throws MagicXSign_Exception
     */
    public byte[] PRIKEY_Decrypt(byte[] encKey, String keyPw) throws MagicXSign_Exception {
        // getBytes makes a new array, so only that copy is zeroed by the byte[] overload.
        return PRIKEY_Decrypt(encKey, keyPw.getBytes());
    }

    /**
     * 개인키 복호화 (암호)
     *
     * @param encKey
     *            암호 개인키
     * @param keyPw
     *            개인키 접근 암호
     * @return 복호화된 개인키
     * @throws MagicXSign_Exception
     */
    public byte[] PRIKEY_Decrypt(byte[] encKey, byte[] keyPw) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "PRIKEY_Decrypt", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] decKey = null;
        try {
            pkcs5 = new Pkcs5();
            // This local shadows the privateKey field, so the field stays as it was. The returned
            // bytes are whatever getKey gives for the decrypted key.
            PrivateKey privateKey = pkcs5.decrypt(encKey, keyPw);
            decKey = privateKey.getKey();
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            // The caller's keyPw array is zeroed on success and on failure alike.
            Arrays.fill(keyPw, (byte) 0);
            pkcs5 = null;
        }
        MagicXSign_Exception.log("MagicXSign", "PRIKEY_Decrypt", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return decKey;
    }

    /**
     * 신뢰 CA 인증서 추가
     *
     * @param rootCert
     *            CA 인증서
     * @return 동작 결과
     * @throws MagicXSign_Exception
     */
    public boolean CERT_AddTrustedCert(byte[] rootCert) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CERT_AddTrustedCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean rtnValue = true;
        // The validator is created without a configuration file when none exists yet. Every trust
        // and verify method shares this one instance.
        if (certPathValidator == null)
            certPathValidator = new CertPathValidator();

        try {
            X509Certificate x509Cert = new X509Certificate(rootCert);
            // The certificate is added to the shared validator and stays there for the life of
            // this instance; nothing shown removes it.
            certPathValidator.addCACert(x509Cert);
            MagicXSign_Exception.log("MagicXSign", "CERT_AddTrustedCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            rtnValue = true;
        } catch (Exception e) {
            rtnValue = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CERT_AddTrustedCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return rtnValue;
    }

    /**
     * 최상위 인증서 설정
     *
     * @param rootCert
     *            최상위 인증서
     * @return 동작 결과
     * @throws MagicXSign_Exception
     */
    public boolean CERT_AddTrustedRootCert(byte[] rootCert) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CERT_AddTrustedCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean rtnValue = true;
        if (certPathValidator == null) {
            certPathValidator = new CertPathValidator();
        }

        try {
            X509Certificate x509Cert = new X509Certificate(rootCert);
            // Uses the same lazily created validator as CERT_AddTrustedCert, but registers the
            // certificate through addTrustedRootCert.
            certPathValidator.addTrustedRootCert(x509Cert);
            MagicXSign_Exception.log("MagicXSign", "CERT_AddTrustedCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            rtnValue = true;
        } catch (Exception e) {
            rtnValue = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CERT_AddTrustedCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return rtnValue;
    }

    /**
     * 최상위 인증서 추가 (설정 파일 사용)
     *
     * @param rootCert
     *            최상위 인증서
     * @return 동작 결과
     * @throws MagicXSign_Exception
     */
    public boolean CERT_AddTrustedCertEX(byte[] rootCert) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CERT_AddTrustedCertEX", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean retValue = true;

        // The configuration is copied before the validator is created, so the file path given to
        // its constructor exists. A failed copy is only logged, and the method goes on.
        CERT_CopyVerifyConf();
        try {
            // The constructor that takes a configuration file runs only when no validator exists
            // yet. If CERT_AddTrustedCert, CERT_AddTrustedRootCert or CERT_VerifyCert created one
            // first, that one is reused without the file.
            if (certPathValidator == null)
                certPathValidator = new CertPathValidator(new StringBuilder().append(confDirPath).append("/").append("DSToolkitV30.conf").toString());

            X509Certificate x509Cert = new X509Certificate(rootCert);
            certPathValidator.addTrustedRootCert(x509Cert);
            MagicXSign_Exception.log("MagicXSign", "CERT_AddTrustedCertEX", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            retValue = true;
        } catch (Exception e) {
            retValue = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CERT_AddTrustedCertEX", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return retValue;

    }

    /**
     * 사용자 인증서 검증
     *
     * @param type
     *            검증 범위
     * @param binCert
     *            사용자 인증서
     * @return 인증서 검증 결과
     * @throws MagicXSign_Exception
     */
    public boolean CERT_VerifyCert(int type, byte[] binCert) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CERT_VerifyCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean rtnValue = true;

        // The verify range is applied either through the constructor or through setVerifyRange,
        // and it stays on the validator for later calls.
        if (certPathValidator == null)
            certPathValidator = new CertPathValidator(type);
        else
            certPathValidator.setVerifyRange(type);

        try {
            X509Certificate x509Cert = new X509Certificate(binCert);
            // Success is signalled only by validate returning normally; any exception gives false.
            certPathValidator.validate(x509Cert);
            MagicXSign_Exception.log("MagicXSign", "CERT_VerifyCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            rtnValue = true;

        } catch (Exception e) {
            rtnValue = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CERT_VerifyCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return rtnValue;
    }

    /**
     * 사용자 인증서 검증 (설정 파일 사용)
     *
     * @param type
     *            검증 종류
     * @param option
     *            폐지 확인 옵션
     * @param binCert
     *            사용자 인증서
     * @return 인증서 검증 결과
     * @throws MagicXSign_Exception
     */
    public boolean CERT_VerifyCertEX(int type, int option, byte[] binCert) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CERT_VerifyCertEX", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean rtnValue = true;

        // The configuration file is copied again on every call, overwriting the earlier copy.
        CERT_CopyVerifyConf();

        try {
            // Only null is tested, so a validator created by any trust or verify method passes
            // this check. The exception thrown here is caught below, and the method returns false.
            if (certPathValidator == null)
                throw new MagicXSign_Exception("Did't perform CERT_AddTrustedCertEX()", MagicXSign_Err.ERR_NOT_SETROOTCA);

            // Reinitialises the toolkit with the directory that CERT_CopyVerifyConf has just
            // stored in confDirPath.
            DSToolkit.init(confDirPath);
            // The revocation option is set on the shared validator and remains for later
            // validations.
            certPathValidator.setRevokationCheck(option);

            X509Certificate x509Cert = new X509Certificate(binCert);
            // This overload passes type to validate with each call instead of setting it through
            // setVerifyRange.
            certPathValidator.validate(type, x509Cert);
            MagicXSign_Exception.log("MagicXSign", "CERT_VerifyCertEX", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            rtnValue = true;
        } catch (Exception e) {
            rtnValue = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CERT_VerifyCertEX", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return rtnValue;
    }

    /**
     * Copies DSToolkitV30.conf from the app assets into the private dstkconf directory,
     * overwriting any earlier copy, and points confDirPath at that directory. Every failure,
     * including the missing-asset exception thrown inside, is caught by the outer catch and only
     * logged, so callers carry on either way.
     */
    private void CERT_CopyVerifyConf() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CERT_SetVerifyConf", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        try {
            String confFileName = "DSToolkitV30.conf";
            Context context = appContext;
            // getDir creates the directory when it is absent. With no context, because only init
            // was called, this line throws and confDirPath keeps its earlier value.
            confDirPath = context.getDir("dstkconf", Context.MODE_PRIVATE).getAbsolutePath();
            String confPathS = confDirPath + "/" + confFileName;
            InputStream assetStream = null;

            File confFilePath = new File(confPathS);

            try {
                // A missing asset is turned into the ERR_NOT_EXISTCONFFILE exception, which the
                // outer catch of this same method logs.
                assetStream = context.getAssets().open("DSToolkitV30.conf");
            } catch (IOException e) {
                throw new MagicXSign_Exception("Don't Exist ConfigFile", MagicXSign_Err.ERR_NOT_EXISTCONFFILE);
            }

            ByteArrayOutputStream assetBytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // 아래는 Assets에 있는 conf파일을 ByteArray 형식으로(바이너리 파일이기 때문) 저장
            while ((len = assetStream.read(buffer, 0, buffer.length)) != -1) {
                // The loop stops when read returns -1, so the whole asset is buffered in memory
                // before anything is written.
                assetBytes.write(buffer, 0, len);
            }
            assetBytes.flush();
            assetStream.close();

            // 설정 디렉터리에 DSToolkitV30.conf 파일로 기록 (쓰기가 실패해도 스트림은 닫는다)
            try (FileOutputStream confFileOs = new FileOutputStream(confFilePath)) {
                // The file is written in one piece from the buffered bytes.
                confFileOs.write(assetBytes.toByteArray());
            }
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CERT_SetVerifyConf", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * 전자서명 저장매체 load
     *
     * @param slotType
     *            저장매체 종류
     * @param slotNumber
     *            슬롯번호
     * @param mediaType
     *            모듈 작동 종류
     * @param sourceType
     *            사용할 저장매체 (1 : DB, 2 : DISK)
     * @param pathName
     *            저장매체 경로
     * @throws MagicXSign_Exception
     */
    public void MEDIA_Load(int slotType, int slotNumber, int mediaType, int sourceType, String pathName) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "MEDIA_Load", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        this.slotType = slotType;
        this.slotNumber = slotNumber;
        this.mediaMode = mediaType;

        // sourceType becomes the bit mask for all later MEDIA_* calls: 1 for the database, 2 for
        // the disk, 3 for both.
        this.mediaFlags = sourceType;

        try {
            if ((mediaFlags & 1) != 0) {
                // A database from an earlier load is closed before the new one opens.
                if (dbMedia != null)
                    dbMedia.close();

                // The database needs appContext, so a load with bit 1 set requires Init with a
                // context.
                dbMedia = new CertDatabase(appContext);
                dbMedia.open();
            }
            if ((mediaFlags & 2) != 0) {
                diskMedia = new DiskCertStore();
                diskMedia.load(this.slotType, this.slotNumber, mediaType, pathName);
                // pathName is saved only in the disk branch, for MEDIA_ReLoad.
                mediaPath = pathName;
            }

        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_Load", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

    }

    /**
     * 전자서명 저장매체 re load
     *
     * @throws MagicXSign_Exception
     */
    public void MEDIA_ReLoad() throws MagicXSign_Exception {
        // Reopens the media with the saved slot, mode, flags and path. After MEDIA_UnLoad the
        // saved slot values are 0, not those of the last MEDIA_Load.
        MagicXSign_Exception.log("MagicXSign", "MEDIA_Load", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        try {
            if ((mediaFlags & 1) != 0) {
                if (dbMedia != null)
                    dbMedia.close();

                dbMedia = new CertDatabase(appContext);
                dbMedia.open();
            }
            if ((mediaFlags & 2) != 0) {
                if (diskMedia != null)
                    diskMedia.release();

                diskMedia = new DiskCertStore();
                // The earlier disk store is released before the new one is loaded.
                diskMedia.load(slotType, slotNumber, mediaMode, mediaPath);
            }

        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_ReLoad", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

    }

    /**
     * 전자서명 저장매체 인증서 개수 추출
     *
     * @return 저장매체에 저장된 인증서 개수
     * @throws MagicXSign_Exception
     */
    public int MEDIA_GetCertCount() throws MagicXSign_Exception {
        int certCount = 0;
        MagicXSign_Exception.log("MagicXSign", "MEDIA_GetCertCount", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        try {

            if ((mediaFlags & 1) != 0) {
                if (dbMedia == null)
                    throw new MagicXSign_Exception("DB is not Ready", MagicXSign_Err.ERR_OPEN_DB);

                // refresh
                try {
                    // The database view is refreshed before counting. A failure here is ignored,
                    // so the count still comes back even if the refresh did not happen.
                    dbMedia.requeryCursors();
                } catch (Exception e) { /* ignore */ }

                // The database count starts the total, and disk entries are added below.
                certCount = dbMedia.getTableCount(slotType, slotNumber);
            }

            if ((mediaFlags & 2) != 0) {
                if (diskMedia == null)
                    throw new MagicXSign_Exception("DISK is not Ready", MagicXSign_Err.ERR_OPEN_SD_CARD);

                // The total is database entries for the slot plus disk entries. If either store
                // required by the flags is missing, the thrown exception turns the whole result
                // into 0.
                certCount += diskMedia.getCertCount();
            }

        } catch (Exception e) {
            certCount = 0;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_GetCertCount", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return certCount;
    }

    /**
     * 전자서명 저장매체 release
     *
     * @throws MagicXSign_Exception
     */
    public void MEDIA_UnLoad() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "MEDIA_UnLoad", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        // Slot values and the cached count are reset, but mediaFlags and mediaPath stay for
        // MEDIA_ReLoad.
        slotType = 0;
        slotNumber = 0;
        mediaMode = 0;
        dbCertCount = 0;

        try {

            // Handles are closed or cleared, but the references are kept, so later MEDIA_* calls
            // do not report "not ready" until Finish nulls them.
            if ((mediaFlags & 1) != 0) {
                if (dbMedia != null)
                    dbMedia.close();
            }
            if ((mediaFlags & 2) != 0) {
                if (diskMedia != null)
                    diskMedia.clear();
            }

        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_UnLoad", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * 전자서명 저장매체 인증서 경로 추출
     *
     * @param idx
     *            인증서 인덱스
     * @return 인증서 실제 경로
     * @throws MagicXSign_Exception
     */
    public String[] MEDIA_ReadCertFilePath(int idx) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "MEDIA_ReadCertFilePath", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        String[] path = null;
        try {

            // This branch only refreshes dbCertCount. Paths are returned only for disk entries,
            // and with the disk bit clear the result stays null.
            if ((mediaFlags & 1) != 0) {
                if (dbMedia != null)
                    dbCertCount = dbMedia.getTableCount(slotType, slotNumber);
            }

            if ((mediaFlags & 2) != 0) {
                if (diskMedia == null)
                    throw new MagicXSign_Exception("DISK is not Ready", MagicXSign_Err.ERR_OPEN_SD_CARD);

                // Disk entries follow the database ones in the combined index, so 2 database
                // entries and idx 3 give disk entry 1.
                path = diskMedia.getCertPaths(idx - dbCertCount);

            }

        } catch (Exception e) {
            path = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_ReadCertFilePath", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        return path;
    }

    /**
     * 전자서명 저장매체 인증서 추출
     *
     * @param idx
     *            인증서 인덱스
     * @param certType
     *            전자서명 인증서 (1) , 암호 인증서 (2)
     * @param source
     *            읽은 저장매체 반환 (1 : DB, 2 : DISK)
     * @return 인증서
     * @throws MagicXSign_Exception
     */
    public byte[] MEDIA_ReadCert(int idx, int certType, int[] source) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "MEDIA_ReadCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] binCert = null;
        try {

            if ((mediaFlags & 1) != 0) {

                if (dbMedia == null)
                    throw new MagicXSign_Exception("DB is not Ready", MagicXSign_Err.ERR_OPEN_DB);

                // The count is refreshed on every read so that the disk offset matches the current
                // table.
                dbCertCount = dbMedia.getTableCount(slotType, slotNumber);


                MagicXSign_Exception.log("MagicXSign", "nThreadCount=" + dbCertCount, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

                // For a non-negative idx this holds exactly when idx is below the count. With 3
                // entries, idx 0 to 2 are read from the database, and idx 3 goes to the disk as
                // entry 0.
                if (dbCertCount > 0 && dbCertCount >= (idx + 1)) {

                    binCert = dbMedia.getCert(slotType, slotNumber, certType, idx);
                    // source, when given, reports which store answered; only its first element is
                    // written.
                    if (source != null)
                        source[0] = 1;


                }
            }
            if ((mediaFlags & 2) != 0) {
                if (diskMedia == null)
                    throw new MagicXSign_Exception("DISK is not Ready", MagicXSign_Err.ERR_OPEN_SD_CARD);

                // The disk is tried only when the database gave nothing, and source then reports
                // 2, replacing a 1 written above.
                if (binCert == null) {
                    binCert = diskMedia.getCert(idx - dbCertCount, certType);
                    if (source != null)
                        source[0] = 2;
                }
            }

        } catch (Exception e) {
            binCert = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_ReadCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        return binCert;
    }

    /**
     * 전자서명 저장매체 개인키 추출
     *
     * @param idx
     *            인증서 인덱스
     * @param certType
     *            전자서명 개인키 (1) , 암호 개인키 (2)
     * @return 전자서명 , 암호 개인키
     * @throws MagicXSign_Exception
     */
    public byte[] MEDIA_ReadPriKey(int idx, int certType) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "MEDIA_ReadPriKey", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] binKey = null;
        try {

            if ((mediaFlags & 1) != 0) {
                if (dbMedia == null)
                    throw new MagicXSign_Exception("DB is not Ready", MagicXSign_Err.ERR_OPEN_DB);

                // Refreshes the same cached count that MEDIA_ReadCert uses, so a key and its
                // certificate read with the same idx use the same split.
                dbCertCount = dbMedia.getTableCount(slotType, slotNumber);
                MagicXSign_Exception.log("MagicXSign", "nThreadCount=" + dbCertCount, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
                // Applies the same range test as MEDIA_ReadCert: idx below the database count
                // selects the database.
                if (dbCertCount > 0 && dbCertCount >= (idx + 1)) {

                    binKey = dbMedia.getPrivateKey(slotType, slotNumber, certType, idx);
                }
            }
            if ((mediaFlags & 2) != 0) {
                if (diskMedia == null)
                    throw new MagicXSign_Exception("DISK is not Ready", MagicXSign_Err.ERR_OPEN_SD_CARD);

                // Falls back to the disk with the offset index only when the database read
                // returned nothing.
                if (binKey == null)
                    binKey = diskMedia.getKey(idx - dbCertCount, certType);
            }

        } catch (Exception e) {
            binKey = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_ReadPriKey", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        return binKey;
    }

    /**
     * 전자서명 저장매체 인증서 및 개인키 삭제
     *
     * @param idx
     *            인증서 인덱스
     * @return 삭제 성공 유무
     * @throws MagicXSign_Exception
     */
    public boolean MEDIA_DeleteCertificate(int idx) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "MEDIA_DeleteCertificate", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean rtnValue = false;
        try {
            if ((mediaFlags & 1) != 0) {
                if (dbMedia == null)
                    throw new MagicXSign_Exception("DB is not Ready", MagicXSign_Err.ERR_OPEN_DB);

                dbCertCount = dbMedia.getTableCount(slotType, slotNumber);
                MagicXSign_Exception.log("MagicXSign", "nThreadCount=" + dbCertCount, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
                // Database deletion is attempted only for indexes inside the database range.
                if (dbCertCount > 0 && dbCertCount >= (idx + 1)) {
                    rtnValue = dbMedia.deleteCert(slotType, slotNumber, idx);
                }
            }
            if ((mediaFlags & 2) != 0) {
                if (diskMedia == null)
                    throw new MagicXSign_Exception("DISK is not Ready", MagicXSign_Err.ERR_OPEN_SD_CARD);

                // If the database did not delete, the disk is tried with the offset index, so the
                // result reports whether either store deleted the entry.
                if (!rtnValue)
                    rtnValue = diskMedia.removeCert(idx - dbCertCount);
            }

        } catch (Exception e) {
            rtnValue = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_DeleteCertificate", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return rtnValue;

    }

    /**
     * 전자서명 저장매체 개인키 암호 변경 (저장매체내에서만 동작, 실제 개인키 변경)
     *
     * @param idx
     *            대상 저장매체 인덱스
     * @param oldPwd
     *            개인키 접근 암호
     * @param newPwd
     *            변경할 개인키 접근 암호
     * @return 동작 결과
     * @throws MagicXSign_Exception
     */
    public boolean MEDIA_ChangePassword(int idx, String oldPwd, String newPwd) throws MagicXSign_Exception {
        // Both getBytes calls make new arrays, so the zeroing in the byte[] overload leaves the
        // caller's Strings untouched.
        return MEDIA_ChangePassword(idx, oldPwd.getBytes(), newPwd.getBytes());
    }

    /**
     * 전자서명 저장매체 개인키 암호 변경 (저장매체내에서만 동작, 실제 개인키 변경)
     *
     * @param idx
     *            대상 저장매체 인덱스
     * @param oldPwd
     *            개인키 접근 암호
     * @param newPwd
     *            변경할 개인키 접근 암호
     * @return 동작 결과
     * @throws MagicXSign_Exception
     */
    public boolean MEDIA_ChangePassword(int idx, byte[] oldPwd, byte[] newPwd) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "MEDIA_ChangePassword", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean success = false;

        try {
            byte[] prvKey = null;
            // 1 : 전자서명용 개인키, 2 : 암호용 개인키
            for (int i = 0; i < 2; i++) {
                // Two passes run, the signing key first and then the KM key. Each key is decrypted
                // with oldPwd, re-encrypted with newPwd under SEED, and written back to the store
                // that holds it.
                pkcs5 = new Pkcs5();
                int type;
                switch (i) {
                    case 0:
                        type = MagicXSign_Type.XSIGN_PKI_CERT_SIGN;
                        break;
                    default:
                        type = MagicXSign_Type.XSIGN_PKI_CERT_KM;
                        break;
                }
                try {
                    // MEDIA_ReadPriKey logs its own errors and returns null, so the null check
                    // below is the usual failure path. This catch handles anything that still
                    // comes out of the call.
                    prvKey = MEDIA_ReadPriKey(idx, type);
                } catch (Exception e) {
                    // An exception on the signing pass ends the whole change with false. On the KM
                    // pass it only marks the KM key as absent.
                    if (type == MagicXSign_Type.XSIGN_PKI_CERT_SIGN)
                        throw e;
                    else {
                        prvKey = null;
                        success = true;
                    }
                }

                if (prvKey == null) {
                    // A missing KM key is logged but not treated as an error; the break keeps the
                    // result of the signing pass.
                    if (type == MagicXSign_Type.XSIGN_PKI_CERT_KM)
                        MagicXSign_Exception.log("MagicXSign", "MEDIA_ChangePassword - kmPri is null.", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
                    else
                        throw new MagicXSign_Exception("ReadKey is Failed", MagicXSign_Err.ERR_READ_CERT);
                    // A missing signing key throws before this point, so the break is reached only
                    // on the KM pass.
                    break;
                }
                // Without a KM key the signing key's result stands; with one, this pass gives it.
                success = false;

                // A wrong oldPwd fails here, before anything is written. If the KM pass fails
                // after the signing pass has written, the signing key stays encrypted under newPwd
                // while the method returns false.
                PrivateKey priKey = pkcs5.decrypt(prvKey, oldPwd);
                if (priKey == null)
                    throw new MagicXSign_Exception("Decrypt Key is Failed", MagicXSign_Err.ERR_DECRYPT_DATA);

                // The new encryption always uses SEED, whatever algorithm protected the key
                // before.
                byte[] encKey = pkcs5.encrypt(priKey, newPwd, "SEED");
                if (encKey == null)
                    throw new MagicXSign_Exception("Encrypt Key is Failed", MagicXSign_Err.ERR_ENCRYPT_PRIKEY);

                if ((mediaFlags & 1) != 0) {
                    if (dbMedia == null || success)
                        throw new MagicXSign_Exception("DB is not Ready", MagicXSign_Err.ERR_OPEN_DB);

                    dbCertCount = dbMedia.getTableCount(slotType, slotNumber);
                    // The key is written to the database only when idx is inside its range;
                    // otherwise success stays false and the disk branch handles the entry.
                    if (dbCertCount > 0 && dbCertCount >= (idx + 1))
                        success = dbMedia.updateKey(slotType, slotNumber, type, idx, encKey);

                }
                if ((mediaFlags & 2) != 0) {
                    if (diskMedia == null)
                        throw new MagicXSign_Exception("DISK is not Ready", MagicXSign_Err.ERR_OPEN_SD_CARD);

                    // The disk write uses the offset index and runs only if the database did not
                    // already report success.
                    if (!success)
                        success = diskMedia.setData(idx - dbCertCount, type, encKey);
                }

            }
        } catch (Exception e) {
            success = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            // Both caller arrays are zeroed whatever the outcome, so neither password array can be
            // reused afterwards.
            Arrays.fill(newPwd, (byte) 0);
            Arrays.fill(oldPwd, (byte) 0);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_ChangePassword", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return success;
    }

    /**
     * getRSAPublicKey - Subject Public Key Info 파싱
     *
     * @param subPubKeyInfo
     *            tbs 데이터의 subject public key info 값
     * @return rsa public key
     * @throws Exception
     */
    private static byte[] extractRsaPublicKey(byte[] subPubKeyInfo) throws Exception {
        MagicXSign_Exception.log(MagicXSign.class.getSimpleName(), "CERT_GetRSAPubKey", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] rsaPubKey = null;
        int[] parsingPoint = new int[1];
        int[] parsingPoint2 = new int[1];
        try {

            // Three unwrap steps follow. The first unwraps the outer value. The second unwraps the
            // next level and stores an offset in parsingPoint2, and that many leading bytes are
            // dropped before the last unwrap. parsingPoint is reused as the offset output for the
            // first and third calls.
            byte[] pubKey = CertUtil.unwrapDerValue(subPubKeyInfo, parsingPoint);
            MagicXSign_Exception.log(MagicXSign.class.getSimpleName(), "SubKeyInfo : " + CertUtil.toHex(subPubKeyInfo, subPubKeyInfo.length), MagicXSign_Exception.CONTENT_ENTRY,
                    MagicXSign_Exception.DEBUG_TRACE);
            pubKey = CertUtil.unwrapDerValue(pubKey, parsingPoint2);
            // copyRange takes everything after the first parsingPoint2[0] bytes; its length is
            // whatever remains of pubKey.
            pubKey = CertUtil.copyRange(pubKey, parsingPoint2[0], pubKey.length - parsingPoint2[0]);
            rsaPubKey = CertUtil.unwrapDerValue(pubKey, parsingPoint);
            MagicXSign_Exception.log(MagicXSign.class.getSimpleName(), "RSA Pub Key : " + CertUtil.toHex(rsaPubKey, rsaPubKey.length), MagicXSign_Exception.CONTENT_ENTRY,
                    MagicXSign_Exception.DEBUG_TRACE);
        } catch (Exception e) {
            // Callers receive null on any parse failure. CERT_GetAttribute and CERT_GetKeyID both
            // rely on this value.
            rsaPubKey = null;
            MagicXSign_Exception.logException(MagicXSign.class.getSimpleName(), e);
        }
        MagicXSign_Exception.log(MagicXSign.class.getSimpleName(), "CERT_GetRSAPubKey", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return rsaPubKey;
    }

    /**
     * Returns the text after the first occurrence of kindOf, up to the next comma. For
     * "cn=abc,ou=x,o=y" and "o=", the match is at 12, the value starts at 14, no comma follows,
     * and the result is "y".
     */
    private static String getDataFromDN(String kindOf, String data) throws Exception {
        MagicXSign_Exception.log(MagicXSign.class.getSimpleName(), "CERT_GetDataFromDN", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        String logInfo = " DN: " + data + " Type: " + kindOf;
        int start = 0, end = 0;
        String value = null;
        // The match is a plain case-sensitive substring search, so it can land inside another
        // attribute whose name ends with the same letters.
        start = data.indexOf(kindOf);

        // When kindOf is absent, the literal string "null" is returned rather than a null
        // reference; callers compare against that text.
        if (start >= 0)
            start += (kindOf.length());
        else if (start < 0)
            return "null";

        logInfo += " StartO[" + start + "]";
        end = data.indexOf(",", start);
        logInfo += " EndO[" + end + "]";
        // With no comma after the value, the rest of the string is taken.
        if (end > 0)
            value = data.substring(start, end);
        else
            value = data.substring(start);

        logInfo += " O[" + value + "]";
        MagicXSign_Exception.log(MagicXSign.class.getSimpleName(), logInfo, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        MagicXSign_Exception.log(MagicXSign.class.getSimpleName(), "CERT_GetDataFromDN", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return value;
    }

    /**
     * 전자서명 저장매체 인증서 및 개인키 쓰기
     *
     * @param binCert
     *            저장하고자 하는 인증서
     * @param binKey
     *            저장하고자 하는 개인키
     * @param target
     *            인증서 및 개인키 저장처 (1 : DB, 2 : DISK)
     * @return 동작 결과
     * @throws MagicXSign_Exception
     */
    public boolean MEDIA_WriteCertAndPriKey(byte[] binCert, byte[] binKey, int target) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "MEDIA_WriteCertAndPriKey", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        int keyType = 0;
        boolean rtnValue = false;
        try {
            // Parses binCert once into the shared field with reload true. The two lookups that
            // follow read subject and key usage from that same certificate with reload false.
            String dnIssuer = CERT_GetAttribute(binCert, MagicXSign_Type.XSIGN_CERT_ATTR_ISSUER_DN, true);
            String dnSubject = CERT_GetAttribute(null, MagicXSign_Type.XSIGN_CERT_ATTR_SUBJECT_DN, false);
            String keyUsage = CERT_GetAttribute(null, MagicXSign_Type.XSIGN_CERT_ATTR_KEY_USAGE, false);
            // The issuer organization drives the PKI type chosen below. If the issuer DN has no o=
            // part, the value is the text "null", which matches no list and leads to PPKI.
            String issuerOrg = getDataFromDN("o=", dnIssuer);
            MagicXSign_Exception.log("MagicXSign", "IssuerDN[" + dnIssuer + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            MagicXSign_Exception.log("MagicXSign", "SubjectDN[" + dnSubject + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            MagicXSign_Exception.log("MagicXSign", "KeyUsage[" + keyUsage + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

            // 인증서 종류 (1 : 자체 서명, 2 : CA, 3 : 사용자), 키 종류 (1 : 전자서명, 2 : 암호)
            int readCertType = 0x00;
            // Identical issuer and subject strings mark a self-issued root. keyType stays 0 for
            // it, so a database write then fails on the unsupported key type, while a disk write
            // receives 0.
            if (dnIssuer.compareTo(dnSubject) == 0) {
                readCertType = MagicXSign_Type.XSIGN_PKI_CERT_TYPE_ROOTCA;
            } else if (keyUsage.contains("digitalSignature") || keyUsage.contains("nonRepudiation")) {
                // Signing usages are tested before encipherment ones, so a certificate carrying
                // both is stored as a signing certificate.
                readCertType = MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER;

                keyType = MagicXSign_Type.XSIGN_PKI_CERT_SIGN;

            } else if (keyUsage.contains("keyEncipherment") || keyUsage.contains("dataEncipherment") || keyUsage.contains("keyAgreement")
                    || keyUsage.contains("encipherOnly")) {
                // Encipherment or key agreement without a signing usage marks a KM certificate.
                readCertType = MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER;
                keyType = MagicXSign_Type.XSIGN_PKI_CERT_KM;
            } else if (keyUsage.contains("keyCertSign") || keyUsage.contains("crlSign")) {
                // keyCertSign or crlSign without any of the usages above marks a CA certificate,
                // which keeps keyType 0.
                readCertType = MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA;
            } else {
                // should not go
                throw new MagicXSign_Exception("This Cert's Key Usage is not conisdered in this module", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION);
            }
            // Each branch below assigns pkiType, so the starting value never reaches the writes.
            int pkiType = 0xFF;

            // The first government issuer name combined with MPKI in the issuer DN is checked
            // before the wider government list, and it also forces the CA certificate type.
            if ((issuerOrg.compareTo("Government of Korea") == 0) && (dnIssuer.contains("MPKI")))
            {

                pkiType = MagicXSign_Type.XSIGN_PKI_TYPE_MPKI;
                readCertType = MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA;
            }
            else if ((issuerOrg.compareTo("Government of Korea") == 0) || (issuerOrg.compareTo("Public of Korea") == 0)
                    || (issuerOrg.compareTo("Private of Korea") == 0)) {
                // Any of the three organization names in this condition counts as GPKI.
                pkiType = MagicXSign_Type.XSIGN_PKI_TYPE_GPKI;
            } else if ((issuerOrg.compareTo("TradeSign") == 0) || (issuerOrg.compareTo("SignKorea") == 0) || (issuerOrg.compareTo("NCASign") == 0)
                    || (issuerOrg.compareTo("CrossCert") == 0) || (issuerOrg.compareTo("KICA") == 0) || (issuerOrg.compareTo("INIPASS") == 0)
                    || (issuerOrg.compareTo("yessign") == 0) || (issuerOrg.compareTo("KISA") == 0)) {
                // Issuers in this fixed list count as NPKI; an issuer matching no list falls
                // through to PPKI.
                pkiType = MagicXSign_Type.XSIGN_PKI_TYPE_NPKI;
            } else if (issuerOrg.compareTo("Ministry of National Defense") == 0) {
                pkiType = MagicXSign_Type.XSIGN_PKI_TYPE_MPKI;
            } else {
                pkiType = MagicXSign_Type.XSIGN_PKI_TYPE_PPKI;
            }

            MagicXSign_Exception.log("MagicXSign", "PKITYPE[" + pkiType + "]" + " CERTTYPE[" + readCertType + "]" + " KEYTYPE[" + keyType + "]",
                    MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            MagicXSign_Exception.log("MagicXSign", "binCert=" + binCert + " binCertLen" + binCert.length + " binKey" + binKey + " binKeyLen"
                    + binKey.length, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            // target bits choose the stores the same way as mediaFlags. With both bits set, both
            // writes run and the returned value is the disk write's result.
            if ((target & 1) != 0) {
                MagicXSign_Exception.log("MagicXSign", "Write To DB", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
                if (dbMedia == null)
                    throw new MagicXSign_Exception("DB is not Ready", MagicXSign_Err.ERR_OPEN_DB);

                // Only signing and KM pairs can go to the database; root and CA certificates with
                // keyType 0 reach the default branch and fail.
                switch (keyType) {
                    case MagicXSign_Type.XSIGN_PKI_CERT_SIGN:
                        // A signing pair fills the first certificate and key arguments, and a KM
                        // pair fills the second, with nulls in the unused pair.
                        rtnValue = dbMedia.insertCert(pkiType, readCertType, dnSubject, binCert, binKey, null, null);
                        break;
                    case MagicXSign_Type.XSIGN_PKI_CERT_KM:
                        rtnValue = dbMedia.insertCert(pkiType, readCertType, dnSubject, null, null, binCert, binKey);
                        break;
                    default:
                        throw new MagicXSign_Exception("Not Supported KEY Type[" + keyType + "] ", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION);
                }
            }
            if ((target & 2) != 0) {
                MagicXSign_Exception.log("MagicXSign", "Wirte To DISK", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
                if (diskMedia == null)
                    throw new MagicXSign_Exception("DISK is not Ready", MagicXSign_Err.ERR_OPEN_SD_CARD);

                if (pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_GPKI) {
                    // GPKI entries on disk are named by the subject's cn value.
                    String orgUnit = getDataFromDN("cn=", dnSubject);
                    // Without a cn, the whole subject DN names the entry and the certificate is
                    // treated as CA.
                    if ("null".equalsIgnoreCase(orgUnit)) {
                        orgUnit = dnSubject;
                        readCertType = MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA;
                    }
                    else if(CertUtil.hasKnownPrefix(orgUnit)){
                        readCertType = MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA;
                    }
                    // A cn with a prefix known to CertUtil also marks the certificate as CA before
                    // it is saved.
                    rtnValue = diskMedia.saveGpkiCert(orgUnit, readCertType, keyType, binCert, binKey);
                } else if (pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_NPKI) {
                    // NPKI and PPKI both use saveUserCert, keyed by issuer organization and
                    // subject DN; only the final flag differs, true here and false for PPKI.
                    rtnValue = diskMedia.saveUserCert(issuerOrg, dnSubject, readCertType, keyType, binCert, binKey, true);
                } else if (pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_MPKI)
                {

                    // MPKI entries are named by cn, or by ou when the subject has no cn, and a
                    // missing cn also marks the certificate as CA.
                    String org  = getDataFromDN("cn=", dnSubject);
                    if("null".equalsIgnoreCase(org)){
                        org = getDataFromDN("ou=", dnSubject);
                        readCertType = MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA;
                    }

                    rtnValue = diskMedia.saveMpkiCert(org, readCertType, keyType, binCert, binKey);

                }
                else {
                    rtnValue = diskMedia.saveUserCert(issuerOrg, dnSubject, readCertType, keyType, binCert, binKey, false);
                }

            }
        } catch (Exception e) {
            rtnValue = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "MEDIA_WriteCertAndPriKey", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return rtnValue;
    }

    /**
     * 난수 생성
     *
     * @param length
     *            난수 생성 길이
     * @return 생성된 난수
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_GenRandom(int length) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_GenRandom", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        byte[] rtnBytes = null;
        try {

            Random rand = new Random();
            // length is passed straight to the toolkit, and a failure returns null.
            rtnBytes = rand.generateRandom(length);
        } catch (Exception e) {
            rtnBytes = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_GenRandom", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        return rtnBytes;
    }

    /**
     * 대칭키 암호 키 , IV 생성
     *
     * @param algorithm
     *            알고리즘
     * @return 동작 결과
     * @throws MagicXSign_Exception
     */
    public boolean CRYPTO_GenKeyAndIV(String algorithm) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_GenKeyAndIV", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        boolean rtnValue = true;
        try {

            KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
            // The generated key replaces secretKey for CRYPTO_Encrypt, CRYPTO_Decrypt and the
            // getters. A failure leaves the earlier key in place and returns false.
            secretKey = keyGen.generateKey();
        } catch (Exception e) {
            rtnValue = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_GenKeyAndIV", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return rtnValue;
    }

    /**
     * 대칭키 key 및 IV 설정
     *
     * @param oid
     *            알고리즘
     * @param key
     *            셋팅하고자 하는 암호 키값
     * @param iv
     *            셋팅하고자 하는 IV 값
     * @return 동작 결과
     * @throws MagicXSign_Exception
     */
    public boolean CRYPTO_SetKeyAndIV(String oid, byte[] key, byte[] iv) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_SetKeyAndIV", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean rtnValue = true;
        try {
            // oid is passed to KeyGenerator as the algorithm name. The generated key only supplies
            // the object, whose key and IV are then replaced with the caller's.
            KeyGenerator keyGen = KeyGenerator.getInstance(oid);

            secretKey = keyGen.generateKey();
            secretKey.setKeyAndIv(key, iv);
        } catch (Exception e) {
            rtnValue = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_SetKeyAndIV", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return rtnValue;
    }

    /**
     * 대칭키 key 조회
     *
     * @return secret key
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_GetKey() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagiCXSign", "CRYPTO_GetKey", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] key = null;
        try {

            // Before any key has been set, secretKey is null; the exception is caught and the
            // result is null.
            key = secretKey.getKey();
        } catch (Exception e) {
            key = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_GetKey", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return key;
    }

    /**
     * 대칭키 IV 조회
     *
     * @return iv
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_GetIV() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_GetIV", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] iv = null;
        try {

            // Returns the IV of the current secretKey, which may come from CRYPTO_GenKeyAndIV,
            // CRYPTO_SetKeyAndIV or the last CMS_EncryptData.
            iv = secretKey.getIv();
        } catch (Exception e) {
            iv = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagiCXsign", "CRYPTO_GetIV", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return iv;
    }

    /**
     * 대칭키 암호화 (CBC)
     *
     * @param inBuf
     *            암호화하고자 하는 데이터
     * @return 암호화된 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_Encrypt(byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_Encrypt", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] encBuf = null;
        try {

            // The transformation is built from the key's algorithm, for example "SEED/CBC/PKCS5"
            // with the default padding. The IV comes from secretKey, not from the data.
            Cipher cipher = Cipher.getInstance(secretKey.getKeyAlg() + "/CBC/" + paddingType);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            encBuf = cipher.doFinal(inBuf);

        } catch (Exception e) {
            encBuf = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_Encrypt", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return encBuf;
    }

    /**
     * 대칭키 복호화 (CBC)
     *
     * @param inBuf
     *            복호화하고자 하는 데이터
     * @return 복호화된 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_Decrypt(byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_Decrypt", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        byte[] unEncBuf = null;
        try {

            // Decryption must use the same key, IV and paddingType that the encryption used.
            Cipher cipher = Cipher.getInstance(secretKey.getKeyAlg() + "/CBC/" + paddingType);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            unEncBuf = cipher.doFinal(inBuf);
        } catch (Exception e) {
            unEncBuf = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_Decrypt", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return unEncBuf;
    }

    /**
     * padding type 설정
     *
     * @param paddingType
     *            설정하고자 하는 padding type 값
     * @throws MagicXSign_Exception
     */
    public void CRYPTO_SetPaddingType(String paddingType) throws MagicXSign_Exception {
        // Affects only later CRYPTO_Encrypt and CRYPTO_Decrypt calls; the VID envelope always uses
        // PKCS5.
        this.paddingType = paddingType;
    }

    /**
     * hash
     *
     * @param algorithm
     *            알고리즘
     * @param inBuf
     *            hash하고자 하는 Data 데이터
     * @return hash된 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_Hash(String algorithm, byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_Hash", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] digest = null;
        try {
            // algorithm is passed straight to MessageDigest, so an unknown name ends in a caught
            // exception and a null result.
            MessageDigest md = MessageDigest.getInstance(algorithm);

            digest = md.digest(inBuf);
        } catch (Exception e) {
            digest = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_Hash", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return digest;
    }

    /**
     * 공개키 , 개인키 암호화 (String type password)
     *
     * @param data
     *            개인키 또는 인증서 데이터
     * @param isPrivateKey
     *            개인키 true, 인증서 공개키 false 설정
     * @param passwd
     *            개인키 접근 암호
     * @param inBuf
     *            암호화할 데이터
     * @return 암호화된 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_AsymEncrypt(byte[] data, boolean isPrivateKey, String passwd, byte[] inBuf) throws MagicXSign_Exception {
        // A null passwd is replaced by the bytes of a single space. On the public-key path the
        // password is not used at all.
        if (passwd == null)
            return CRYPTO_AsymEncrypt(data, isPrivateKey, " ".getBytes(), inBuf);
        else {
            return CRYPTO_AsymEncrypt(data, isPrivateKey, passwd.getBytes(), inBuf);
        }
    }

    /**
     * 공개키 , 개인키 암호화 (byte[] type password)
     *
     * @param data
     *            개인키 또는 인증서 데이터
     * @param isPrivateKey
     *            개인키 true, 인증서 공개키 false 설정
     * @param passwd
     *            개인키 접근 암호
     * @param inBuf
     *            암호화할 데이터
     * @return 암호화된 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_AsymEncrypt(byte[] data, boolean isPrivateKey, byte[] passwd, byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_AsymEncrypt", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] encrypt = null;
        try {
            Cipher cipher;

            // isPrivateKey selects the source of the key: an encrypted private key in data
            // unlocked by passwd, or the public key of the certificate in data.
            if (isPrivateKey) {
                pkcs5 = new Pkcs5();
                privateKey = pkcs5.decrypt(data, passwd);
                cipher = Cipher.getInstance(privateKey.getKeyAlg());
                cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            } else {
                PublicKey publicKey = new X509Certificate(data).getSubjectPublicKeyInfo();
                cipher = Cipher.getInstance(publicKey.getKeyAlg());

                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            }

            encrypt = cipher.doFinal(inBuf);
        } catch (Exception e) {
            encrypt = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            // Only the private-key path zeroes passwd; on the public-key path the caller's array
            // is left as it is.
            if (isPrivateKey && passwd != null)
                Arrays.fill(passwd, (byte) 0);

            pkcs5 = null;
            privateKey = null;
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_AsymEncrypt", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return encrypt;
    }

    /**
     * 공개키 , 개인키 복호화 (String type password)
     *
     * @param data
     *            개인키 또는 인증서 데이터
     * @param isPrivateKey
     *            true(개인키), false(인증서 공개키)
     * @param passwd
     *            개인키 접근 암호
     * @param inBuf
     *            복호화하고자 하는 데이터
     * @return 복호화된 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_AsymDecrypt(byte[] data, boolean isPrivateKey, String passwd, byte[] inBuf) throws MagicXSign_Exception {
        // getBytes on a null passwd throws here, outside any try block, so this overload needs a
        // non-null password even for a public key.
        return CRYPTO_AsymDecrypt(data, isPrivateKey, passwd.getBytes(), inBuf);
    }

    /**
     * 공개키 , 개인키 복호화 (byte[] type password)
     *
     * @param data
     *            개인키 또는 인증서 데이터
     * @param isPrivateKey
     *            true(개인키), false(인증서 공개키)
     * @param passwd
     *            개인키 접근 암호
     * @param inBuf
     *            복호화하고자 하는 데이터
     * @return 복호화된 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_AsymDecrypt(byte[] data, boolean isPrivateKey, byte[] passwd, byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_AsymDecrypt", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

        byte[] decrypt = null;
        try {
            Cipher cipher;

            if (isPrivateKey) {
                pkcs5 = new Pkcs5();
                privateKey = pkcs5.decrypt(data, passwd);
                cipher = Cipher.getInstance(privateKey.getKeyAlg());
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
            } else {
                PublicKey publicKey = new X509Certificate(data).getSubjectPublicKeyInfo();
                cipher = Cipher.getInstance(publicKey.getKeyAlg());
                cipher.init(Cipher.DECRYPT_MODE, publicKey);
            }

            decrypt = cipher.doFinal(inBuf);
        } catch (Exception e) {
            decrypt = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {

            // Unlike CRYPTO_AsymEncrypt, passwd is zeroed on both paths, so it must be non-null
            // even when a public key is used.
            Arrays.fill(passwd, (byte) 0);
            pkcs5 = null;
            privateKey = null;
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_AsymDecrypt", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return decrypt;
    }

    /**
     * 데이터 서명 (String type password)
     *
     * @param binCert
     *            사용자 인증서
     * @param binKey
     *            사용자 개인키
     * @param password
     *            사용자 개인키 접근 암호
     * @param inBuf
     *            서명할 데이터
     * @return 전자서명된 값
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_SignData(byte[] binCert, byte[] binKey, String password, byte[] inBuf) throws MagicXSign_Exception {
        return CRYPTO_SignData(binCert, binKey, password.getBytes(), inBuf);
    }

    /**
     * 데이터 서명 (byte[] type password)
     *
     * @param binCert
     *            사용자 인증서
     * @param binKey
     *            사용자 개인키
     * @param password
     *            사용자 개인키 접근 암호
     * @param inBuf
     *            서명할 데이터
     * @return 전자서명된 값
     * @throws MagicXSign_Exception
     */
    public byte[] CRYPTO_SignData(byte[] binCert, byte[] binKey, byte[] password, byte[] inBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_SignData", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] signedData = null;
        try {
            certificate = new X509Certificate(binCert);
            pkcs5 = new Pkcs5();
            privateKey = pkcs5.decrypt(binKey, password);

            // The signature algorithm is taken from the certificate's own signature algorithm
            // name, so a certificate signed with sha256WithRSAEncryption makes this data signature
            // use that algorithm too.
            String signAlgorithm = certificate.getSigAlgName();
            MagicXSign_Exception.log("MagicXSign", "SignAlgorithm :" + signAlgorithm, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            Signature signature = Signature.getInstance(signAlgorithm);
            signature.initSign(privateKey);

            // Any failure, including a wrong password in the decrypt step above, gives null.
            signedData = signature.sign(inBuf);
        } catch (Exception e) {
            signedData = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            Arrays.fill(password, (byte) 0);
            privateKey = null;
            pkcs5 = null;
            certificate = null;
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_SignData", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return signedData;
    }

    /**
     * 데이터 서명 검증 (String type password)
     *
     * @param binCert
     *            사용자 인증서
     * @param binKey
     *            사용자 개인키
     * @param password
     *            사용자 개인키 접근 암호
     * @param inBuf
     *            서명 검증할 데이터
     * @param signedBuf
     *            전자서명된 값
     * @return 서명 검증 결과
     * @throws MagicXSign_Exception
     */
    public boolean CRYPTO_VerifyData(byte[] binCert, byte[] binKey, String password, byte[] inBuf, byte[] signedBuf) throws MagicXSign_Exception {
        return CRYPTO_VerifyData(binCert, binKey, password.getBytes(), inBuf, signedBuf);
    }

    /**
     * 데이터 서명 검증 (byte[] type password)
     *
     * @param binCert
     *            사용자 인증서
     * @param binKey
     *            사용자 개인키
     * @param password
     *            사용자 개인키 접근 암호
     * @param inBuf
     *            서명 검증할 데이터
     * @param signedBuf
     *            전자서명된 값
     * @return 서명 검증 결과
     * @throws MagicXSign_Exception
     */
    public boolean CRYPTO_VerifyData(byte[] binCert, byte[] binKey, byte[] password, byte[] inBuf, byte[] signedBuf) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_VerifyData", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean verify = false;
        try {
            certificate = new X509Certificate(binCert);
            pkcs5 = new Pkcs5();
            // The private key is decrypted even though verification uses only the public key, so a
            // wrong password makes the result false even when the signature matches.
            privateKey = pkcs5.decrypt(binKey, password);

            String signAlgorithm = certificate.getSigAlgName();
            MagicXSign_Exception.log("MagicXSign", "SignAlgorith :" + signAlgorithm, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            Signature signature = Signature.getInstance(signAlgorithm);
            // The verifying key comes from the certificate, paired with the algorithm taken from
            // the certificate's own signature.
            signature.initVerify(certificate.getSubjectPublicKeyInfo());

            // Success is signalled only by verify returning without throwing.
            signature.verify(inBuf, signedBuf);
            verify = true;
        } catch (Exception e) {
            verify = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            Arrays.fill(password, (byte) 0);
            privateKey = null;
            pkcs5 = null;
            certificate = null;
        }
        MagicXSign_Exception.log("MagicXSign", "CRYPTO_VerifyData", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return verify;
    }

    /**
     * Base64 인코딩
     *
     * @param binData
     *            대상 데이터
     * @return Base64 문자열
     * @throws MagicXSign_Exception
     */
    public String BASE64_Encode(byte[] binData) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "BASE64_Encode", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        String encResult = null;
        try {
            Base64 base64 = new Base64();

            // Encoding failures are logged and give null.
            encResult = base64.encode(binData);
        } catch (Exception e) {
            encResult = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "BASE64_Encode", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return encResult;
    }

    /**
     * Base64 디코딩
     *
     * @param base64String
     *            Base64 문자열
     * @return 대상 데이터
     * @throws MagicXSign_Exception
     */
    public byte[] BASE64_Decode(String base64String) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "BASE64_Decode", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] decResult = null;
        try {
            Base64 base64 = new Base64();

            // A malformed string ends in a caught exception and a null result.
            decResult = base64.decode(base64String);
        } catch (Exception e) {
            decResult = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "BASE64_Decode", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return decResult;
    }

    /**
     * VID 검증해주는 함수
     *
     * @param binCert
     *            사용자 인증서
     * @param binKey
     *            사용자 개인키
     * @param password
     *            사용자 개인키 접근 암호
     * @param inVID
     *            검증할 VID 값
     * @return 검증 결과
     * @throws MagicXSign_Exception
     */
    public boolean VID_Verify(byte[] binCert, byte[] binKey, String password, String inVID) throws MagicXSign_Exception {
        // Both getBytes calls make new arrays, so the zeroing in the byte[] overload leaves the
        // caller's Strings untouched.
        return VID_Verify(binCert, binKey, password.getBytes(), inVID.getBytes());
    }

    /**
     * VID 검증해주는 함수
     *
     * @param binCert
     *            사용자 인증서
     * @param binKey
     *            사용자 개인키
     * @param password
     *            사용자 개인키 접근 암호
     * @param inVID
     *            검증할 VID 값
     * @return 검증 결과
     * @throws MagicXSign_Exception
     */
    public boolean VID_Verify(byte[] binCert, byte[] binKey, byte[] password, byte[] inVID) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "VID_Verfiy", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        boolean verify = true;
        try {

            certificate = new X509Certificate(binCert);
            pkcs5 = new Pkcs5();
            privateKey = pkcs5.decrypt(binKey, password);
            // The VID random is read from the decrypted private key, so a wrong password fails
            // before any comparison.
            byte[] random = privateKey.getRandomForVID();

            // The result stays true only if verifyVID returns normally; any exception sets it to
            // false.
            certificate.verifyVID(inVID, random);
        } catch (Exception e) {
            verify = false;
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            Arrays.fill(password, (byte) 0);
            // The caller's inVID array is zeroed along with the password, so neither can be reused
            // afterwards.
            Arrays.fill(inVID, (byte) 0);
            certificate = null;
            pkcs5 = null;
            privateKey = null;
        }
        MagicXSign_Exception.log("MagicXSign", "VID_Verify", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return verify;
    }

    /**
     * 개인키에 들어있는 VID Random 값 추출
     *
     * @param binKey
     *            사용자 개인키
     * @param password
     *            사용자 개인키 접근 암호
     * @return Random값
     * @throws MagicXSign_Exception
     */
    public byte[] VID_GetRandom(byte[] binKey, String password) throws MagicXSign_Exception {
        return VID_GetRandom(binKey, password.getBytes());
    }

    /**
     * 개인키에 들어있는 VID Random 값 추출
     *
     * @param binKey
     *            사용자 개인키
     * @param password
     *            사용자 개인키 접근 암호
     * @return Random값
     * @throws MagicXSign_Exception
     */
    public byte[] VID_GetRandom(byte[] binKey, byte[] password) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "VID_GetRandom", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] random = null;
        try {
            pkcs5 = new Pkcs5();
            privateKey = pkcs5.decrypt(binKey, password);
            // Returns the random stored in the decrypted key; a wrong password or a key without it
            // gives null.
            random = privateKey.getRandomForVID();
        } catch (Exception e) {
            random = null;
            MagicXSign_Exception.logException("MagicXSign", e);
        } finally {
            Arrays.fill(password, (byte) 0);
            pkcs5 = null;
            privateKey = null;
        }
        MagicXSign_Exception.log("MagicXSign", "VID_GenRandom", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return random;
    }

    /**
     * 전자서명인증서 신규 발급
     *
     * @param ca
     *            사용할 CA
     * @param caIP
     *            CA 주소
     * @param caPort
     *            CA 포트
     * @param password
     *            개인키 암호
     * @param refNum
     *            참조번호
     * @param authCode
     *            승인코드
     * @throws MagicXSign_Exception
     */
    public void CMP_IssueCert(CA ca, String caIP, int caPort, String password, String refNum, String authCode) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMP_IssueCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        try {
            // The issued certificates and keys stay inside cmpClient and are read afterwards
            // through CMP_GetSignCert, CMP_GetSignPri, CMP_GetKMCert and CMP_GetKMPri. Failures
            // are only logged.
            cmpClient.issueCert(ca, caIP, caPort, password, refNum, authCode);

        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMP_IssueCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * 전자서명인증서 갱신
     *
     * @param ca
     *            사용할 CA
     * @param caIP
     *            CA 주소
     * @param caPort
     *            CA 포트
     * @param password
     *            개인키 암호
     * @param sigCert
     *            전자서명인증서
     * @param key
     *            전자서명인증서용 개인키
     * @param kmCert
     *            암호화인증서
     * @param kmKey
     *            암호화인증서용 개인키
     * @throws MagicXSign_Exception
     */
    public void CMP_UpdateCert(CA ca, String caIP, int caPort, String password, byte[] sigCert, byte[] key, byte[] kmCert, byte[] kmKey) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMP_UpdateCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        try {
            // The results likewise stay in cmpClient for the CMP_Get* methods, and failures are
            // only logged.
            cmpClient.updateCert(ca, caIP, caPort, password, sigCert, key, kmCert, kmKey);
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMP_UpdateCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * 전자서명인증서 폐지 (해시 알고리즘은 CMP_RevokeAlgorithm 으로 설정)
     *
     * @param ca
     *            사용할 CA
     * @param caIP
     *            CA 주소
     * @param caPort
     *            CA 포트
     * @param reason
     *            폐지사유
     * @param password
     *            개인키 암호
     * @param sigCert
     *            전자서명인증서
     * @param key
     *            전자서명인증서용 개인키
     * @param kmCert
     *            암호화인증서
     * @param kmKey
     *            암호화인증서용 개인키
     * @throws MagicXSign_Exception
     */
    public void CMP_RevokeCert(CA ca, String caIP, int caPort, int reason, String password, byte[] sigCert, byte[] key, byte[] kmCert, byte[] kmKey) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMP_RevokeCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        try {
            // revokeCert takes password before reason, the reverse of this method's parameter
            // order. Its hash algorithm is the one set earlier through CMP_RevokeAlgorithm.
            cmpClient.revokeCert(ca, caIP, caPort, password, reason, sigCert, key, kmCert, kmKey);
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMP_RevokeCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * Reads the signing certificate held by cmpClient after the last request. There is no try
     * block here, so this needs Init or init to have run and Finish not to have run since.
     */
    public byte[] CMP_GetSignCert() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMP_getSignCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] signCert = cmpClient.getSignCert();
        MagicXSign_Exception.log("MagicXSign", "CMP_getSignCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return signCert;
    }

    /**
     * Get Sign Key
     *
     * @return 암호화된 전자서명용 개인키
     */
    public byte[] CMP_GetSignPri() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMP_getSignPri", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        // Returns the signing key as cmpClient holds it after the last request.
        byte[] signKey = cmpClient.getEncSignKey();
        MagicXSign_Exception.log("MagicXSign", "CMP_getSignPri", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return signKey;
    }

    /**
     * Get KM Cert
     *
     * @return X509Cert.
     */
    public byte[] CMP_GetKMCert() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMP_getKMCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] kmCert = cmpClient.getKmCert();
        MagicXSign_Exception.log("MagicXSign", "CMP_getKMCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return kmCert;
    }

    /**
     * Get KM Key
     *
     * @return 암호화된 암호용 개인키
     */
    public byte[] CMP_GetKMPri() throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMP_getKMPri", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        byte[] kmKey = cmpClient.getEncKmKey();
        MagicXSign_Exception.log("MagicXSign", "CMP_getKMPri", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        return kmKey;
    }

    /**
     * EncodeIdentity 세팅
     *
     * @param EncodeIdentity
     * @param CMP_Cert
     * @throws MagicXSign_Exception
     */
    public void CMP_VIDInfo(String EncodeIdentity, String CMP_Cert) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMP_VIDInfo", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        String certPath = CMP_Cert;
        try {
            // Only the exact name cmpcert.der triggers the asset copy; any other value is passed
            // on unchanged as a file path.
            if ("cmpcert.der".equals(CMP_Cert)) {
                MagicXSign_Exception.log("MagicXSign", "CmpCert : Asset cmpcert.der Find", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
                // Reuses confDirPath for the cmpcert directory. CERT_CopyVerifyConf sets it again
                // before the EX verification methods read it.
                confDirPath = appContext.getDir("cmpcert", Context.MODE_PRIVATE).getAbsolutePath();
                MagicXSign_Exception.log("MagicXSign", "ContextDirPath [" + confDirPath + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
                String confPathS = confDirPath + "/" + "cmpcert.der";
                MagicXSign_Exception.log("MagicXSign", "ConfPath [" + confPathS + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

                // The identity is given the path of the copied file instead of the asset name.
                certPath = confPathS;

                File confFilePath = new File(confPathS);
                InputStream assetStream = appContext.getAssets().open("cmpcert.der");
                ByteArrayOutputStream assetBytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // 아래는 Assets에 있는 인증서 파일을 ByteArray 형식으로 저장
                while ((len = assetStream.read(buffer, 0, buffer.length)) != -1) {
                    assetBytes.write(buffer, 0, len);
                }
                assetBytes.flush();
                assetStream.close();

                // 앱 디렉터리에 cmpcert.der 파일로 기록 (쓰기가 실패해도 스트림은 닫는다)
                try (FileOutputStream confFileOs = new FileOutputStream(confFilePath)) {
                    confFileOs.write(assetBytes.toByteArray());
                }
            }
        } catch (Exception e) {
            // If the copy fails, the caller's value is used as given, and the error is only
            // printed, not logged.
            certPath = CMP_Cert;
            e.printStackTrace();
        }
        try {
            MagicXSign_Exception.log("MagicXSign", "CmpCert [" + certPath + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
            // Runs whether or not the copy succeeded, so the identity is always set with one of
            // the two paths.
            cmpClient.setIdentity(EncodeIdentity, certPath);
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMP_VIDInfo", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }

    /**
     * 폐지 알고리즘 설정 (CMP_RevokeCert 의 해시 알고리즘)
     *
     * @param algorithm
     * @throws MagicXSign_Exception
     */
    public void CMP_RevokeAlgorithm(String algorithm) throws MagicXSign_Exception {
        MagicXSign_Exception.log("MagicXSign", "CMP_RevokeAlgorithm", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
        try {
            // A null algorithm is rejected before it reaches cmpClient, and the rejection is only
            // logged.
            if (algorithm == null)
                throw new Exception("INVALID INPUT DATA");
            cmpClient.setRevokeAlgorithm(algorithm);
        } catch (Exception e) {
            MagicXSign_Exception.logException("MagicXSign", e);
        }
        MagicXSign_Exception.log("MagicXSign", "CMP_RevokeAlgorithm", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    }
}

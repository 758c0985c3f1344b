// Stand-in for the native library DSToolkitV30Jni: helpers shared by the shadows in this package,
// which do the native library's work in Java with Bouncy Castle (see README, "Stand-ins").
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.io.ByteArrayInputStream;

public final class Natives {

	/** Bouncy Castle's provider, handed to each builder and never registered globally. */
	public static final Provider BC = new BouncyCastleProvider();

	public static final Charset KSC5601 = Charset.forName("EUC-KR");

	private Natives() {
	}

	public static byte[] ksc(String text) {
		return text.getBytes(KSC5601);
	}

	public static String ksc(byte[] text) {
		return new String(text, KSC5601);
	}

	/** Sets the object's errBuff to "code text" and returns the code, as a failing int native does. */
	public static int fail(Object real, int code, String text) {
		ReflectionHelpers.setField(real, "errBuff", ksc(code + " " + text));
		return code;
	}

	/** The failure of an int native for a stand-in's DSToolkitException, whose text starts with its code. */
	public static int fail(Object real, DSToolkitException e) {
		ReflectionHelpers.setField(real, "errBuff", ksc(e.getMessage()));
		return Integer.parseInt(e.getMessage().split(" ")[0]);
	}

	/** Sets the class's static errBuff, for the static natives. */
	public static int failStatic(Class<?> type, int code, String text) {
		ReflectionHelpers.setStaticField(type, "errBuff", ksc(code + " " + text));
		return code;
	}

	/** The exception a byte[], String or void native throws. */
	public static DSToolkitException error(int code, String text) {
		return new DSToolkitException(code + " " + text);
	}

	/** Text of an unexpected exception, for an error message. */
	public static String text(Exception e) {
		return e.getClass().getSimpleName() + ": " + e.getMessage();
	}

	/** Java's hash name for a native hash id (1 SHA1, 2 MD5, 4 SHA256; 0 is the default SHA256). */
	public static String hashName(int id) throws DSToolkitException {
		switch (id) {
		case 0:
		case 4:
			return "SHA256";
		case 1:
			return "SHA1";
		case 2:
			return "MD5";
		default:
			throw error(1013, "The hash algorithm id " + id + " is not supported.");
		}
	}

	/** Java's hash name ("SHA1", "SHA256", ...) of a hash algorithm identifier. */
	public static String hashName(AlgorithmIdentifier alg) {
		return new DefaultAlgorithmNameFinder().getAlgorithmName(alg).replace("-", "");
	}

	public static X509Certificate certificate(byte[] der) throws DSToolkitException {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
					.generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			throw error(1501, "The certificate can't be decoded. " + text(e));
		}
	}

	/** The public key of a SubjectPublicKeyInfo DER. */
	public static PublicKey publicKey(byte[] spki) throws DSToolkitException {
		try {
			return keyFactory(SubjectPublicKeyInfo.getInstance(spki).getAlgorithm())
					.generatePublic(new X509EncodedKeySpec(spki));
		} catch (Exception e) {
			throw error(1010, "The public key can't be decoded. " + text(e));
		}
	}

	/** The private key of a PKCS#8 PrivateKeyInfo DER. */
	public static PrivateKey privateKey(byte[] pkcs8) throws DSToolkitException {
		try {
			return keyFactory(PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm())
					.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} catch (Exception e) {
			throw error(1011, "The private key can't be decoded. " + text(e));
		}
	}

	private static KeyFactory keyFactory(AlgorithmIdentifier alg) throws Exception {
		return KeyFactory.getInstance(X9ObjectIdentifiers.id_ecPublicKey.equals(alg.getAlgorithm()) ? "EC" : "RSA", BC);
	}

	/** The toolkit's key algorithm ("RSA" or "ECC") and size in bits of a public or private key. */
	public static String[] keyInfo(Key key) {
		if (key instanceof RSAKey)
			return new String[] { "RSA", String.valueOf(((RSAKey) key).getModulus().bitLength()) };
		return new String[] { "ECC", String.valueOf(((ECKey) key).getParams().getCurve().getField().getFieldSize()) };
	}
}

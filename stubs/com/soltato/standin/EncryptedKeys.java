// Stand-in for the native library's encrypted private keys: PKCS#8 EncryptedPrivateKeyInfo with
// PBES2 (PBKDF2-HMAC-SHA1, 8-byte salt, 2048 rounds) and a toolkit cipher in CBC (standin.md).
// Decryption takes the PBKDF2 PRF that the parameters name (HMAC-SHA1 to SHA512).
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Map;
import java.util.function.Supplier;

public final class EncryptedKeys {

	private static final int ROUNDS = 2048;
	/** The digest of each PBKDF2 PRF that decrypt takes (PBKDF2Params.getPrf gives HMAC-SHA1 when none is named). */
	private static final Map<ASN1ObjectIdentifier, Supplier<Digest>> PRFS = Map.of(
			PKCSObjectIdentifiers.id_hmacWithSHA1, SHA1Digest::new, PKCSObjectIdentifiers.id_hmacWithSHA224, SHA224Digest::new,
			PKCSObjectIdentifiers.id_hmacWithSHA256, SHA256Digest::new, PKCSObjectIdentifiers.id_hmacWithSHA384, SHA384Digest::new,
			PKCSObjectIdentifiers.id_hmacWithSHA512, SHA512Digest::new);

	private EncryptedKeys() {
	}

	/** Encrypts a PKCS#8 key under the password with the cipher of the toolkit id. */
	public static byte[] encrypt(byte[] pkcs8, byte[] password, int cipherId) throws DSToolkitException {
		Symmetric sym = Symmetric.of(cipherId);
		byte[] salt = new byte[8];
		byte[] iv = new byte[sym.ivLen];
		ShadowRandom.RANDOM.nextBytes(salt);
		ShadowRandom.RANDOM.nextBytes(iv);
		byte[] enc = sym.cbc(true, derive(new SHA1Digest(), password, salt, ROUNDS, sym.keyLen), iv, pkcs8, Symmetric.PAD_PKCS5);
		PBES2Parameters params = new PBES2Parameters(
				new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, ROUNDS)),
				new EncryptionScheme(sym.oid, new DEROctetString(iv)));
		try {
			return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, params), enc)
					.getEncoded("DER");
		} catch (java.io.IOException e) {
			throw Natives.error(2002, Natives.text(e));
		}
	}

	/** Decrypts an EncryptedPrivateKeyInfo to the PKCS#8 key; 2001 if it is not one, 2004 for a wrong password. */
	public static byte[] decrypt(byte[] encrypted, byte[] password) throws DSToolkitException {
		PBES2Parameters params;
		EncryptedPrivateKeyInfo info;
		Symmetric sym;
		try {
			info = EncryptedPrivateKeyInfo.getInstance(encrypted);
			params = PBES2Parameters.getInstance(info.getEncryptionAlgorithm().getParameters());
			sym = Symmetric.of(params.getEncryptionScheme().getAlgorithm());
		} catch (RuntimeException e) {
			throw Natives.error(2001, "The encrypted private key can't be decoded. " + Natives.text(e));
		}
		if (sym == null)
			throw Natives.error(2001, "The encrypted private key's cipher is not supported.");
		PBKDF2Params kdf = PBKDF2Params.getInstance(params.getKeyDerivationFunc().getParameters());
		byte[] iv = DEROctetString.getInstance(params.getEncryptionScheme().getParameters()).getOctets();
		Supplier<Digest> prf = PRFS.get(kdf.getPrf().getAlgorithm());
		if (prf == null)
			throw Natives.error(2001, "The encrypted private key's PBKDF2 PRF is not supported.");
		byte[] key = derive(prf.get(), password, kdf.getSalt(), kdf.getIterationCount().intValue(), sym.keyLen);
		byte[] pkcs8;
		try {
			pkcs8 = sym.cbc(false, key, iv, info.getEncryptedData(), Symmetric.PAD_PKCS5);
			org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pkcs8);
		} catch (DSToolkitException | RuntimeException e) {
			throw Natives.error(2004, "The password is wrong.");
		}
		return pkcs8;
	}

	private static byte[] derive(Digest prf, byte[] password, byte[] salt, int rounds, int keyLen) {
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(prf);
		gen.init(password, salt, rounds);
		return ((KeyParameter) gen.generateDerivedParameters(keyLen * 8)).getKey();
	}
}

// Stand-in for the native library's block ciphers: the symmetric ids (standin.md) and CBC
// encryption with the toolkit's padding types, done with Bouncy Castle.
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.nsri.NSRIObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Symmetric {

	public static final int PAD_PKCS5 = 1;
	public static final int PAD_SSL = 2;
	public static final int PAD_NONE = 3;

	/** The toolkit's id, Bouncy Castle's cipher name, key and IV sizes, and the CBC OID. */
	public final int id;
	public final String name;
	public final int keyLen;
	public final int ivLen;
	public final ASN1ObjectIdentifier oid;

	private Symmetric(int id, String name, int keyLen, int ivLen, ASN1ObjectIdentifier oid) {
		this.id = id;
		this.name = name;
		this.keyLen = keyLen;
		this.ivLen = ivLen;
		this.oid = oid;
	}

	private static final Symmetric[] ALL = {
			new Symmetric(48, "SEED", 16, 16, KISAObjectIdentifiers.id_seedCBC),
			new Symmetric(32, "DESede", 24, 8, PKCSObjectIdentifiers.des_EDE3_CBC),
			new Symmetric(64, "ARIA", 16, 16, NSRIObjectIdentifiers.id_aria128_cbc),
			new Symmetric(65, "ARIA", 24, 16, NSRIObjectIdentifiers.id_aria192_cbc),
			new Symmetric(66, "ARIA", 32, 16, NSRIObjectIdentifiers.id_aria256_cbc),
			new Symmetric(80, "AES", 16, 16, NISTObjectIdentifiers.id_aes128_CBC),
			new Symmetric(81, "AES", 24, 16, NISTObjectIdentifiers.id_aes192_CBC),
			new Symmetric(82, "AES", 32, 16, NISTObjectIdentifiers.id_aes256_CBC) };

	/** The cipher of a toolkit id; 5000 for an unknown id. */
	public static Symmetric of(int id) throws DSToolkitException {
		for (Symmetric s : ALL) {
			if (s.id == id)
				return s;
		}
		throw Natives.error(5000, "The symmetric algorithm id " + id + " is not supported.");
	}

	/** The cipher of a CBC OID, or null. */
	public static Symmetric of(ASN1ObjectIdentifier oid) {
		for (Symmetric s : ALL) {
			if (s.oid.equals(oid))
				return s;
		}
		return null;
	}

	/** The toolkit's name of the cipher, as Algorithm spells it (e.g. "SEED/CBC", "AES256/CBC"). */
	public String toolkitName() {
		String base = name.equals("DESede") ? "3DES" : name;
		if (!base.equals("SEED") && !base.equals("3DES"))
			base += keyLen * 8;
		return base + "/CBC";
	}

	/** CBC encryption or decryption with the padding type; 5002, 5003, 5005 and 5006 on failure. */
	public byte[] cbc(boolean encrypt, byte[] key, byte[] iv, byte[] data, int padType)
			throws DSToolkitException {
		if (key == null || key.length != keyLen)
			throw Natives.error(5002, "The key length is not " + keyLen + ".");
		if (iv == null || iv.length != ivLen)
			throw Natives.error(5003, "The IV length is not " + ivLen + ".");
		int block = ivLen;
		byte[] input = data;
		if (encrypt && padType != PAD_NONE) {
			int n = block - data.length % block;
			input = Arrays.copyOf(data, data.length + n);
			Arrays.fill(input, data.length, input.length, (byte) (padType == PAD_SSL ? n - 1 : n));
		}
		if (input.length % block != 0)
			throw Natives.error(encrypt ? 5005 : 5006,
					"The data length is not a multiple of the block size " + block + ".");
		byte[] out;
		try {
			Cipher c = Cipher.getInstance(name + "/CBC/NoPadding", Natives.BC);
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, name), new IvParameterSpec(iv));
			out = c.doFinal(input);
		} catch (Exception e) {
			throw Natives.error(encrypt ? 5005 : 5006, Natives.text(e));
		}
		if (encrypt || padType == PAD_NONE)
			return out;
		int n = out.length == 0 ? 0 : (out[out.length - 1] & 0xff) + (padType == PAD_SSL ? 1 : 0);
		if (n < 1 || n > block || n > out.length)
			throw Natives.error(5006, "The padding is wrong.");
		for (int i = out.length - n; i < out.length; i++) {
			if ((out[i] & 0xff) != (padType == PAD_SSL ? n - 1 : n))
				throw Natives.error(5006, "The padding is wrong.");
		}
		return Arrays.copyOf(out, out.length - n);
	}
}

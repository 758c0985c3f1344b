// Stand-in for the native library's pkcs.Pkcs12 natives: PKCS#12 (PFX) files made and read with Bouncy
// Castle. Each pair is a certificate bag and a shrouded key bag joined by a localKeyId; keys are
// encrypted in Pkcs5's format (EncryptedKeys, AES-256 on export), the file has a SHA-1 MAC. Import
// also opens encrypted bags (PBES2 or PKCS#12 PBE) with the PFX password.
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.pkcs.Pkcs12;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(Pkcs12.class)
public class ShadowPkcs12 {

	@RealObject
	private Pkcs12 real;

	@Implementation
	protected int _exportPFX(int option, String conf, int pairCnt, String[] cert, String[] prikey, String passwd) {
		try {
			PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
			for (int i = 0; i < pairCnt; i++) {
				byte[] der = Base64.getMimeDecoder().decode(cert[i]);
				byte[] key = Base64.getMimeDecoder().decode(prikey[i]);
				if ((option & Pkcs12.OPT_ENC_PRIKEY_FORMAT) == 0)
					key = EncryptedKeys.encrypt(key, passwd.getBytes(), 82);
				DEROctetString id = new DEROctetString(MessageDigest.getInstance("SHA-1").digest(der));
				pfx.addData(new PKCS12SafeBagBuilder(Certificate.getInstance(der))
						.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, id).build());
				pfx.addData(new PKCS12SafeBag(new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
						EncryptedPrivateKeyInfo.getInstance(key),
						new DERSet(new Attribute(PKCS12SafeBag.localKeyIdAttribute, new DERSet(id))))));
			}
			ReflectionHelpers.setField(real, "outBuff",
					pfx.build(new BcPKCS12MacCalculatorBuilder(), passwd.toCharArray()).getEncoded("DER"));
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		} catch (Exception e) {
			return Natives.fail(real, 2002, "The PFX can't be made. " + Natives.text(e));
		}
	}

	@Implementation
	protected int _importPFX(int option, byte[] pfxData, String passwd) {
		Map<String, byte[]> certs = new LinkedHashMap<>();
		Map<String, byte[]> keys = new LinkedHashMap<>();
		try {
			PKCS12PfxPdu pfx = new PKCS12PfxPdu(pfxData);
			if (pfx.hasMac() && !pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE),
					passwd.toCharArray()))
				return Natives.fail(real, 2004, "The password is wrong.");
			InputDecryptorProvider decryptors = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(Natives.BC)
					.build(passwd.toCharArray());
			for (ContentInfo info : pfx.getContentInfos()) {
				PKCS12SafeBagFactory bags = PKCSObjectIdentifiers.encryptedData.equals(info.getContentType())
						? new PKCS12SafeBagFactory(info, decryptors) : new PKCS12SafeBagFactory(info);
				for (PKCS12SafeBag bag : bags.getSafeBags()) {
					String id = String.valueOf(certs.size() + keys.size());
					for (Attribute a : bag.getAttributes()) {
						if (a.getAttrType().equals(PKCS12SafeBag.localKeyIdAttribute))
							id = Hex.toHexString(((DEROctetString) a.getAttrValues().getObjectAt(0)).getOctets());
					}
					Object value = bag.getBagValue();
					if (value instanceof X509CertificateHolder)
						certs.put(id, ((X509CertificateHolder) value).getEncoded());
					else if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
						// A key under PKCS#12's own PBE, not PBES2, is kept in Pkcs5's format, as export writes it.
						PKCS8EncryptedPrivateKeyInfo key = (PKCS8EncryptedPrivateKeyInfo) value;
						keys.put(id, PKCSObjectIdentifiers.id_PBES2.equals(key.getEncryptionAlgorithm().getAlgorithm())
								? key.getEncoded()
								: EncryptedKeys.encrypt(key.decryptPrivateKeyInfo(decryptors).getEncoded(), passwd.getBytes(), 82));
					}
				}
			}
		} catch (Exception e) {
			return Natives.fail(real, 2001, "The PFX can't be decoded. " + Natives.text(e));
		}
		try {
			List<String[]> pairs = new ArrayList<>();
			for (Map.Entry<String, byte[]> key : keys.entrySet()) {
				byte[] cert = certs.remove(key.getKey());
				if (cert == null)
					return Natives.fail(real, 2003, "The PFX has no certificate for a private key.");
				String[] info = { null, null };
				byte[] value = key.getValue();
				if ((option & Pkcs12.OPT_ENC_PRIKEY_FORMAT) == 0) {
					value = EncryptedKeys.decrypt(value, passwd.getBytes());
					info = Natives.keyInfo(Natives.privateKey(value));
				}
				pairs.add(new String[] { b64(cert), b64(value), info[0], info[1] });
			}
			ByteArrayOutputStream caPubs = new ByteArrayOutputStream();
			for (byte[] ca : certs.values())
				caPubs.write(ca);
			ReflectionHelpers.setField(real, "capubs", caPubs.size() == 0 ? null : caPubs.toByteArray());
			ReflectionHelpers.setField(real, "pairCnt2", pairs.size());
			for (int i = 0; i < pairs.size(); i++) {
				String[] p = pairs.get(i);
				ReflectionHelpers.callInstanceMethod(real, "setCertAndKeyPair", ClassParameter.from(int.class, i),
						ClassParameter.from(String.class, p[0]), ClassParameter.from(String.class, p[1]),
						ClassParameter.from(String.class, p[2]), ClassParameter.from(String.class, p[3]));
			}
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		} catch (java.io.IOException e) {
			return Natives.fail(real, 2001, Natives.text(e));
		}
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}

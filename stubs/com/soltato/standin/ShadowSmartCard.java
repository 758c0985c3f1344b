// Stand-in for the native library's storage.SmartCard natives: the card is a device, so each module
// (library path) is an in-memory token keeping a certificate and a private key per data type; a key
// written with a password is kept encrypted in Pkcs5's format (EncryptedKeys).
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.storage.SmartCard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(SmartCard.class)
public class ShadowSmartCard {

	private static final Map<String, byte[]> CERTS = new HashMap<>();
	private static final Map<String, byte[]> KEYS = new HashMap<>();
	private static final Set<String> ENCRYPTED = new HashSet<>();

	@RealObject
	private SmartCard real;

	private static String slot(String libPath, int dataType) {
		return libPath + "#" + dataType;
	}

	@Implementation
	protected int _readCert(String libPath, int dataType, String pin) {
		byte[] cert = CERTS.get(slot(libPath, dataType));
		if (cert == null)
			return Natives.fail(real, 2504, "No certificate of type " + dataType + " is on the token.");
		ReflectionHelpers.setField(real, "outBuff", cert.clone());
		return 0;
	}

	@Implementation
	protected int _writeCert(String libPath, int dataType, String pin, byte[] cert) {
		CERTS.put(slot(libPath, dataType), cert.clone());
		return 0;
	}

	@Implementation
	protected int _deleteCert(String libPath, int dataType, String pin) {
		if (CERTS.remove(slot(libPath, dataType)) == null)
			return Natives.fail(real, 2505, "No certificate of type " + dataType + " is on the token.");
		return 0;
	}

	@Implementation
	protected int _readPrikey(String libPath, int dataType, String pin, String passwd) {
		String slot = slot(libPath, dataType);
		byte[] key = KEYS.get(slot);
		if (key == null)
			return Natives.fail(real, 2507, "No private key of type " + dataType + " is on the token.");
		try {
			if (ENCRYPTED.contains(slot)) {
				if (passwd == null || passwd.isEmpty())
					return Natives.fail(real, 2004, "The password is wrong.");
				key = EncryptedKeys.decrypt(key, passwd.getBytes());
			}
			String[] info = Natives.keyInfo(Natives.privateKey(key));
			ReflectionHelpers.setField(real, "strBuff", info[0]);
			ReflectionHelpers.setField(real, "strBuff2", info[1]);
			ReflectionHelpers.setField(real, "outBuff", key.clone());
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	@Implementation
	protected int _writePrikey(String libPath, int dataType, String pin, String passwd, int algID, byte[] key) {
		String slot = slot(libPath, dataType);
		try {
			boolean encrypt = passwd != null && !passwd.isEmpty();
			KEYS.put(slot, encrypt ? EncryptedKeys.encrypt(key, passwd.getBytes(), algID) : key.clone());
			if (encrypt)
				ENCRYPTED.add(slot);
			else
				ENCRYPTED.remove(slot);
			return 0;
		} catch (DSToolkitException e) {
			return Natives.fail(real, e);
		}
	}

	@Implementation
	protected int _deletePrikey(String libPath, int dataType, String pin, String passwd) {
		ENCRYPTED.remove(slot(libPath, dataType));
		if (KEYS.remove(slot(libPath, dataType)) == null)
			return Natives.fail(real, 2508, "No private key of type " + dataType + " is on the token.");
		return 0;
	}
}

// Stand-in for the native library's util.Pem._encode/_decode: Base64 in 64-character lines between
// the header and tail of the data type.
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.util.Pem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Pem.class)
public class ShadowPem {

	private static String label(int dataType) throws DSToolkitException {
		switch (dataType) {
		case Pem.DATA_NO_HEADER_TAIL:
			return null;
		case Pem.DATA_X509_CERT:
			return "CERTIFICATE";
		case Pem.DATA_WTLS_CERT:
			return "WTLS CERTIFICATE";
		case Pem.DATA_CRL:
			return "X509 CRL";
		case Pem.DATA_CTL:
			return "CTL";
		case Pem.DATA_PKCS7:
			return "PKCS7";
		default:
			throw Natives.error(1004, "The data type " + dataType + " is not supported.");
		}
	}

	@Implementation
	protected String _encode(int dataType, byte[] input) throws DSToolkitException {
		String label = label(dataType);
		String body = java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(input) + "\n";
		if (label == null)
			return body;
		return "-----BEGIN " + label + "-----\n" + body + "-----END " + label + "-----\n";
	}

	@Implementation
	protected byte[] _decode(String input) throws DSToolkitException {
		StringBuilder body = new StringBuilder();
		for (String line : input.split("\r?\n")) {
			if (!line.startsWith("-----"))
				body.append(line.trim());
		}
		try {
			return java.util.Base64.getDecoder().decode(body.toString());
		} catch (IllegalArgumentException e) {
			throw Natives.error(1004, "The PEM data is not Base64. " + e.getMessage());
		}
	}
}

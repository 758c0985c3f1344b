// Stand-in for the native library's util.Utility natives: fetch by URL (http, https, file, ldap).
// The fetch is public for the other stand-ins (path validation, OCSP, CMP).
package com.soltato.standin;

import com.soltato.dstoolkit.exception.DSToolkitException;
import com.soltato.dstoolkit.util.Utility;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@Implements(Utility.class)
public class ShadowUtility {

	/** LDAP attribute of each Utility.DATA_* type (index = type; CTL has none). */
	private static final String[] ATTRIBUTES = { null, "cACertificate;binary", "userCertificate;binary",
			"userCertificate;binary", "authorityRevocationList;binary", "certificateRevocationList;binary",
			"deltaRevocationList;binary" };

	@Implementation
	protected byte[] _getDataByURL(String url, int dataType) throws DSToolkitException {
		return fetch(url, dataType);
	}

	/**
	 * The bytes at an http(s) or file URL, or for an ldap URL the attribute of dataType (Utility.DATA_*)
	 * of the entry it names. 6009 for a data type LDAP has no attribute for, 2500 when it can't be read.
	 */
	public static byte[] fetch(String url, int dataType) throws DSToolkitException {
		try {
			if (url.regionMatches(true, 0, "ldap:", 0, 5)) {
				if (dataType < 1 || dataType >= ATTRIBUTES.length)
					throw Natives.error(6009, "No LDAP attribute holds the data type " + dataType + ".");
				LDAPURL ldap = new LDAPURL(url);
				try (LDAPConnection c = new LDAPConnection(ldap.getHost(), ldap.getPort())) {
					SearchResultEntry entry = c.getEntry(ldap.getBaseDN().toString(), ATTRIBUTES[dataType]);
					byte[][] values = entry == null ? null : entry.getAttributeValueByteArrays(ATTRIBUTES[dataType]);
					byte[] value = null;
					// A user's entry holds both certificates: the KM one is that with keyEncipherment.
					for (int i = 0; values != null && value == null && i < values.length; i++)
						if (dataType != Utility.DATA_SIGN_CERT && dataType != Utility.DATA_KM_CERT
								|| isKmCert(values[i]) == (dataType == Utility.DATA_KM_CERT))
							value = values[i];
					if (value == null)
						throw Natives.error(2500, "The entry has no " + ATTRIBUTES[dataType] + ": " + url);
					return value;
				}
			}
			URLConnection c = new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() != 200)
				throw Natives.error(2500, "The server answered " + ((HttpURLConnection) c).getResponseCode() + ": " + url);
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (DSToolkitException e) {
			throw e;
		} catch (Exception e) {
			throw Natives.error(2500, "The data can't be read from " + url + ". " + Natives.text(e));
		}
	}

	private static boolean isKmCert(byte[] der) throws DSToolkitException {
		boolean[] usage = Natives.certificate(der).getKeyUsage();
		return usage != null && usage[2];
	}
}

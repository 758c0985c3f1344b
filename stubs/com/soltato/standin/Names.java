// Stand-in for the native library's distinguished-name text: "cn=...,ou=...,o=...,c=kr", names in
// lower case, most specific first (standin.md), parsed to and printed from X.500 names.
package com.soltato.standin;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public final class Names {

	private Names() {
	}

	/** The X.500 name of a DN text; the last RDN of the text is the first one encoded. */
	public static X500Name parse(String text) {
		String[] parts = text.split(",");
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		for (int i = parts.length - 1; i >= 0; i--) {
			int eq = parts[i].indexOf('=');
			ASN1ObjectIdentifier type = BCStyle.INSTANCE.attrNameToOID(parts[i].substring(0, eq).trim());
			builder.addRDN(type, parts[i].substring(eq + 1).trim());
		}
		return builder.build();
	}

	/** The DN text of an X.500 name. */
	public static String text(X500Name name) {
		RDN[] rdns = name.getRDNs();
		StringBuilder out = new StringBuilder();
		for (int i = rdns.length - 1; i >= 0; i--) {
			if (out.length() > 0)
				out.append(',');
			ASN1ObjectIdentifier type = rdns[i].getFirst().getType();
			String attr = BCStyle.INSTANCE.oidToDisplayName(type);
			out.append(attr == null ? type.getId() : attr.toLowerCase()).append('=')
					.append(IETFUtils.valueToString(rdns[i].getFirst().getValue()));
		}
		return out.toString();
	}

	public static String text(byte[] encodedName) {
		return text(X500Name.getInstance(encodedName));
	}
}

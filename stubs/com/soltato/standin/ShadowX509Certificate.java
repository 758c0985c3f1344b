// Stand-in for the native library's cert.X509Certificate natives (certificate fields, VID).
package com.soltato.standin;

import com.soltato.dstoolkit.cert.X509Certificate;

import org.robolectric.annotation.Implements;

@Implements(X509Certificate.class)
public class ShadowX509Certificate {
}

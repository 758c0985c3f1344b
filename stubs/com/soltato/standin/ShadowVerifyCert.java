// Stand-in for the native library's ivs.VerifyCert natives (OCSP).
package com.soltato.standin;

import com.soltato.dstoolkit.ivs.VerifyCert;

import org.robolectric.annotation.Implements;

@Implements(VerifyCert.class)
public class ShadowVerifyCert {
}

// Stand-in for the native library's pkcs.Pkcs12 natives.
package com.soltato.standin;

import com.soltato.dstoolkit.pkcs.Pkcs12;

import org.robolectric.annotation.Implements;

@Implements(Pkcs12.class)
public class ShadowPkcs12 {
}

// Stand-in for the native library's pkcs.Pkcs5 natives (encrypted private keys).
package com.soltato.standin;

import com.soltato.dstoolkit.pkcs.Pkcs5;

import org.robolectric.annotation.Implements;

@Implements(Pkcs5.class)
public class ShadowPkcs5 {
}

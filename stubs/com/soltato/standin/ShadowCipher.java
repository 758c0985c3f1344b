// Stand-in for the native library's crypto.Cipher natives.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.Cipher;

import org.robolectric.annotation.Implements;

@Implements(Cipher.class)
public class ShadowCipher {
}

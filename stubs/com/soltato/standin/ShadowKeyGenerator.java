// Stand-in for the native library's crypto.KeyGenerator natives.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.KeyGenerator;

import org.robolectric.annotation.Implements;

@Implements(KeyGenerator.class)
public class ShadowKeyGenerator {
}

// Stand-in for the native library's crypto.KeyPairGenerator natives.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.KeyPairGenerator;

import org.robolectric.annotation.Implements;

@Implements(KeyPairGenerator.class)
public class ShadowKeyPairGenerator {
}

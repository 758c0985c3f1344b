// Stand-in for the native library's crypto.PrivateKey natives (VID random).
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.PrivateKey;

import org.robolectric.annotation.Implements;

@Implements(PrivateKey.class)
public class ShadowPrivateKey {
}

// Stand-in for the native library's crypto.Signature natives.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.Signature;

import org.robolectric.annotation.Implements;

@Implements(Signature.class)
public class ShadowSignature {
}

// Stand-in for the native library's crypto.MessageDigest natives.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.MessageDigest;

import org.robolectric.annotation.Implements;

@Implements(MessageDigest.class)
public class ShadowMessageDigest {
}

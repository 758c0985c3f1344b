// Stand-in for the native library's crypto.Mac natives.
package com.soltato.standin;

import com.soltato.dstoolkit.crypto.Mac;

import org.robolectric.annotation.Implements;

@Implements(Mac.class)
public class ShadowMac {
}

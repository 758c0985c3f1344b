// Stand-in for the native library's util.Utility natives (fetch by URL).
package com.soltato.standin;

import com.soltato.dstoolkit.util.Utility;

import org.robolectric.annotation.Implements;

@Implements(Utility.class)
public class ShadowUtility {
}

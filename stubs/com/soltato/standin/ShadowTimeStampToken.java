// Stand-in for the native library's tsa.TimeStampToken natives.
package com.soltato.standin;

import com.soltato.dstoolkit.tsa.TimeStampToken;

import org.robolectric.annotation.Implements;

@Implements(TimeStampToken.class)
public class ShadowTimeStampToken {
}

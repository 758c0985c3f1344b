// Stand-in for the native library's tsa.TimeStamp natives.
package com.soltato.standin;

import com.soltato.dstoolkit.tsa.TimeStamp;

import org.robolectric.annotation.Implements;

@Implements(TimeStamp.class)
public class ShadowTimeStamp {
}

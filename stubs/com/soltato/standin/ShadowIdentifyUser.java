// Stand-in for the native library's ivs.IdentifyUser natives.
package com.soltato.standin;

import com.soltato.dstoolkit.ivs.IdentifyUser;

import org.robolectric.annotation.Implements;

@Implements(IdentifyUser.class)
public class ShadowIdentifyUser {
}

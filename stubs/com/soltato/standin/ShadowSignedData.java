// Stand-in for the native library's cms.SignedData natives.
package com.soltato.standin;

import com.soltato.dstoolkit.cms.SignedData;

import org.robolectric.annotation.Implements;

@Implements(SignedData.class)
public class ShadowSignedData {
}

// Stand-in for the native library's cms.SignedAndEnvelopedData natives.
package com.soltato.standin;

import com.soltato.dstoolkit.cms.SignedAndEnvelopedData;

import org.robolectric.annotation.Implements;

@Implements(SignedAndEnvelopedData.class)
public class ShadowSignedAndEnvelopedData {
}

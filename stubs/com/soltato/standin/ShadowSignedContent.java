// Stand-in for the native library's cms.SignedContent natives.
package com.soltato.standin;

import com.soltato.dstoolkit.cms.SignedContent;

import org.robolectric.annotation.Implements;

@Implements(SignedContent.class)
public class ShadowSignedContent {
}

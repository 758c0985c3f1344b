// Stand-in for the native library's cms.EnvelopedData natives.
package com.soltato.standin;

import com.soltato.dstoolkit.cms.EnvelopedData;

import org.robolectric.annotation.Implements;

@Implements(EnvelopedData.class)
public class ShadowEnvelopedData {
}

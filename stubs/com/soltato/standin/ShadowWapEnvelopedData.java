// Stand-in for the native library's cms.WapEnvelopedData natives.
package com.soltato.standin;

import com.soltato.dstoolkit.cms.WapEnvelopedData;

import org.robolectric.annotation.Implements;

@Implements(WapEnvelopedData.class)
public class ShadowWapEnvelopedData {
}

// Stand-in for the native library's cmp.CertRevoke natives.
package com.soltato.standin;

import com.soltato.dstoolkit.cmp.CertRevoke;

import org.robolectric.annotation.Implements;

@Implements(CertRevoke.class)
public class ShadowCertRevoke {
}

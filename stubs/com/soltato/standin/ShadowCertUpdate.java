// Stand-in for the native library's cmp.CertUpdate natives.
package com.soltato.standin;

import com.soltato.dstoolkit.cmp.CertUpdate;

import org.robolectric.annotation.Implements;

@Implements(CertUpdate.class)
public class ShadowCertUpdate {
}

// Stand-in for the native library's cmp.CertIssue natives.
package com.soltato.standin;

import com.soltato.dstoolkit.cmp.CertIssue;

import org.robolectric.annotation.Implements;

@Implements(CertIssue.class)
public class ShadowCertIssue {
}

// Stand-in for the native library's cert.CertPathValidator natives.
package com.soltato.standin;

import com.soltato.dstoolkit.cert.CertPathValidator;

import org.robolectric.annotation.Implements;

@Implements(CertPathValidator.class)
public class ShadowCertPathValidator {
}

package com.soltato.dstoolkit.exception;

/**
 * Thrown by CertPathValidator.validate when the certificate is revoked (code 1525).
 */
public class RevokedCertException extends DSToolkitException {

	private static final long serialVersionUID = 1L;

	public RevokedCertException(String message) {
		super(message);
	}
}

package com.soltato.dstoolkit.exception;

/**
 * The toolkit's checked exception. Messages from the native library start with the error code
 * ("<code> <text>"), which MagicXSign_Exception reads back.
 */
public class DSToolkitException extends Exception {

	private static final long serialVersionUID = 1L;

	public DSToolkitException(String message) {
		super(message);
	}
}

package com.soltato.dstoolkit.cmp;

/**
 * This class represents a CA(Certificate Authority).
 */
public class CA {
	/**
	 * This int code is the CA type handed to the native calls. Instances compare by reference, so
	 * a new CA(1) is not the same object as the constant.
	 */
	int _ca = 0;
	
	public static final CA CROSS_CERT = new CA(1);
	public static final CA KOSCOM = new CA(2);
	public static final CA KTNET = new CA(3);
	public static final CA SIGN_GATE = new CA(4);
	public static final CA YES_SIGN = new CA(5);
	
	/**
	 * Constructor
	 * @param ca			CA type
	 */
	public CA(int ca) {
		_ca = ca;
	}
	
	/**
	 * Returns the int value of the CA.
	 * @return the int value of the CA
	 */
	public int toInt() {
		return _ca;
	}
}

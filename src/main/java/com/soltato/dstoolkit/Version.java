package com.soltato.dstoolkit;

public class Version {
	final static String last_update = "2013.05.09";

	/**
	 * Prints the value from DSToolkit.getVersion(), which is a constant and needs no native
	 * library or init call.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("\n\t<DSToolkitV30>");
		System.out
				.println("\t--------------------------------------------------------------");
		System.out.println("\tVersion\t\t: " + DSToolkit.getVersion());
		System.out.println("\tLast update\t: " + last_update);
		System.out
				.println("\t--------------------------------------------------------------");
		System.out
				.println("\tCopyright (C) 2004-2013 Example Vendor Co.,Ltd.. All rights reserved.");
	}

}

package com.soltato.dstoolkit.crypto;

/**
 * 
 * Specifies an algorithm 
 * which applies to the process which uses symmetric key/asymmetrical key.
 *
 */
public interface Key
{

// Interface	
	/**
	 * Returns the key algorithm.
	 * @return The key algorithm
	 */
	String getKeyAlg();	
	
	
	/**
	 * Returns the key digest or key binary.
	 * @return The key
	 */
	byte[] getKey();
}

// Stand-in for the native library's DSToolkit._setWorkDir: accepts an existing work directory.
package com.soltato.standin;

import com.soltato.dstoolkit.DSToolkit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(DSToolkit.class)
public class ShadowDSToolkit {

	/** "" on success, else the error text that init throws. */
	@Implementation
	protected static String _setWorkDir(String workDir, String masCerDir) {
		if (!new File(workDir).isDirectory())
			return "1004 The work directory " + workDir + " does not exist.";
		return "";
	}
}

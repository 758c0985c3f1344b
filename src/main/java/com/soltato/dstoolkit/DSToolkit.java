package com.soltato.dstoolkit;

import com.soltato.dstoolkit.exception.DSToolkitException;

public class DSToolkit {

	/**
	 * Static synchronized, so the init overloads run one at a time. The library is loaded before
	 * workDir is checked, because _setWorkDir is native and needs it.
	 */
	public final static synchronized void init(String workDir)
			throws DSToolkitException {
		System.loadLibrary("DSToolkitV30Jni");

		if (workDir == null || workDir.length() == 0)
			throw new DSToolkitException(
					"The workDir is empty. You must input a value for it.");

		// An empty returned message means success; any other text becomes the exception message.
		String errMsg = _setWorkDir(workDir, null);

		if (errMsg.length() > 0)
			throw new DSToolkitException(errMsg);
	}

	/**
	 * DSToolkitV30_c 라이브러리를 함께 로드하여 DSToolkit을 초기화한다.
	 * 
	 * @param workDir
	 *            작업 디렉터리를 지정한다.
	 * @throws DSToolkitException
	 */
	public final static synchronized void init_c_jni(String workDir)
			throws DSToolkitException {
		System.loadLibrary("DSToolkitV30_c");
		System.loadLibrary("DSToolkitV30Jni");

		if (workDir == null || workDir.length() == 0)
			throw new DSToolkitException(
					"The workDir is empty. You must input a value for it.");

		String errMsg = _setWorkDir(workDir, null);

		if (errMsg.length() > 0)
			throw new DSToolkitException(errMsg);
	}

	/**
	 * MagicCrypto 라이브러리를 함께 로드하여 DSToolkit을 초기화한다.
	 * 
	 * @param workDir
	 *            작업 디렉터리를 지정한다.
	 * @param masCerDir
	 *            네이티브 초기화에 함께 전달할 경로. null을 입력할 수 있다.
	 * @throws DSToolkitException
	 */
	public final static synchronized void init(String workDir, String masCerDir)
			throws DSToolkitException {
		// masCerDir may be null and goes to native code unchanged; workDir may not.
		System.loadLibrary("MagicCrypto");
		System.loadLibrary("DSToolkitV30Jni");

		if (workDir == null || workDir.length() == 0)
			throw new DSToolkitException(
					"The workDir is empty. You must input a value for it.");

		String errMsg = _setWorkDir(workDir, masCerDir);

		if (errMsg.length() > 0)
			throw new DSToolkitException(errMsg);
	}

	/**
	 * DSToolkit의 버전을 반환한다.
	 */
	public static String getVersion() {
		return "V1.2.4.1";
	}

	private native static String _setWorkDir(String str1, String str2);
}

/*
 * Carries an error code and message for the library and sends log entries to the Android log.
 * writeEntry indents each entry by a nesting depth that START entries raise and END entries lower.
 * It then chooses, by the static log level, which entries to write and turns error entries into a
 * thrown exception. logException and logExceptionWithCode map a caught exception to a code and
 * message and pass them to writeEntry. The logged flag lets an exception that has already been
 * written be rethrown as is.
 */
package com.soltato.magicxsign;

import android.util.Log;

import com.soltato.dstoolkit.exception.DSToolkitException;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagicXSign_Exception extends Exception {
	
	/**
	 * Nesting depth shared by every log call; END_ENTRY lowers it but never below zero.
	 */
	private static int indentLevel = 0;
	/**
	 * Chooses what writeEntry does. The default of 1 matches no case there, so nothing is logged
	 * or thrown.
	 */
	private static int logLevel = 1;
	private static String errorCodePattern = "[0-9]++";
	
	private int errorCode = 0;
	private String errorMessage = null;
	private boolean logged = false;
	
	public static final int START_ENTRY = 1;
	public static final int CONTENT_ENTRY = 2;
	public static final int END_ENTRY = 3;
	
	public static final int DEBUG_TRACE = 101;
	public static final int DEBUG_WARNING = 201;
	public static final int DEBUG_ERROR = 301;
	
	public MagicXSign_Exception(String errMsg) {
		super(errMsg);
	}
	
	public MagicXSign_Exception(String errMsg, int errCode) {
		super(errMsg);
		
		this.errorMessage = errMsg;
		this.errorCode = errCode;
	}

	public boolean IsLog() {
		return this.logged;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	static void setLogLevel(int level, int indent) {
		indentLevel = 0;
		logLevel = level;
	}
	
	private static int parseErrorCode(String errMsg) {
		int errCode = 0;
		
		try {
			// Takes the first run of digits anywhere in the message. A null message, or a number
			// too large for int, lands in the catch and yields 0.
			Pattern p = Pattern.compile(errorCodePattern);
			Matcher m = p.matcher(errMsg);
			if (m.find()) {
				errCode = Integer.parseInt(m.group());
			}
		} catch (Exception e) {
			errCode = 0;
		}
		
		return errCode;
	}
	
	/**
	 * A nonzero errCode is the code, and the message stays whole. With errCode 0 the code is read
	 * from the message (a toolkit message starts with it).
	 */
	private static MagicXSign_Exception createException(String errMsg, int errCode) {
		MagicXSign_Exception ex = new MagicXSign_Exception(errMsg);
		
		ex.errorCode = (errCode == 0) ? parseErrorCode(errMsg) : 0;
		
		if (ex.errorCode == 0) {
			ex.errorCode = (errCode == 0) ? MagicXSign_Err.ERR_INVALID_INPUT : errCode;
			ex.errorMessage = errMsg;
		} else {
			// 메시지 앞의 오류 코드를 떼어낸다
			int space = errMsg.indexOf(" ");
			// substring keeps the leading space, so "2004 wrong password" gives code 2004 and
			// message " wrong password".
			ex.errorMessage = (space >= 0) ? errMsg.substring(space) : errMsg;
		}

		return ex;
	}
	
	static void log(String heading, String message, int entry, int level) throws MagicXSign_Exception {
		writeEntry(heading, 0, message, entry, level);
	}
	
	static void logException(String heading, Exception ex) throws MagicXSign_Exception {
		
		// Passing code 0 makes createException parse the code from the toolkit message, or fall
		// back to ERR_INVALID_INPUT. CertPathValidator's expiry exceptions carry a toolkit message too.
		if (ex instanceof DSToolkitException || ex instanceof CertificateExpiredException
				|| ex instanceof CertificateNotYetValidException) {
			writeEntry(heading, 0, ex.getMessage(), CONTENT_ENTRY, DEBUG_ERROR);
		} else if (ex instanceof MagicXSign_Exception) {
			MagicXSign_Exception sgx = (MagicXSign_Exception) ex;

			// An exception that writeEntry already logged is rethrown unchanged, so outer handlers
			// don't log it again.
			if (sgx.IsLog() == true) {
				throw sgx;
			}
			
			writeEntry(heading, sgx.getErrorCode(), sgx.getErrorMessage(), CONTENT_ENTRY, DEBUG_ERROR);
		} else {
			writeEntry(heading, MagicXSign_Err.ERR_UNKNOWN, ex.getClass().getName() +  "::" + ex.getMessage(), CONTENT_ENTRY, DEBUG_ERROR);
		}
		
	}
	
	/**
	 * errCode applies only to exceptions of other types; a toolkit message still supplies its own
	 * code.
	 */
	static void logExceptionWithCode(String heading, Exception ex, int errCode) throws MagicXSign_Exception {
		
		if (ex instanceof DSToolkitException) {
			writeEntry(heading, 0, ex.getMessage(), CONTENT_ENTRY, DEBUG_ERROR);
		} else if (ex instanceof MagicXSign_Exception) {
			MagicXSign_Exception sgx = (MagicXSign_Exception) ex;
			
			if (sgx.IsLog() == true) {
				throw sgx;
			}
			
			writeEntry(heading, sgx.getErrorCode(), sgx.getErrorMessage(), CONTENT_ENTRY, DEBUG_ERROR);
		} else {
			writeEntry(heading, errCode, ex.getClass().getName() +  " :: " + ex.getMessage(), CONTENT_ENTRY, DEBUG_ERROR);
		}
		
	}
	
	static void writeEntry(String heading, int errCode, String message, int mark, int debugLevel) throws MagicXSign_Exception {
		String prefixMark = "";
		String endMark = "";
		
		// At depth 2, a CONTENT entry gets one space here plus one below, two in all; an END entry
		// gets only this one.
		for (int i = 0; i < indentLevel - 1; i++) {
			prefixMark += " ";
		}
		
		switch (mark) {
		case START_ENTRY:
			if (indentLevel > 0) {
				prefixMark += " ";
			}
			
			endMark = "[Start]" + (char)2;
			indentLevel++;
			
			break;
		case CONTENT_ENTRY:
			if (indentLevel > 0) {
				prefixMark += " ";
			}
			
			break;
		case END_ENTRY:
			endMark = "[ End ]" + (char)4;
			
			if (indentLevel > 0) {
				indentLevel--;
			}
			break;
		}
		
		String line = prefixMark + message + endMark;
		
		// 로그 레벨 100/200 은 아래 레벨로 이어서 처리한다
		switch (logLevel) {
		// Level 0 logs nothing but still throws for error entries.
		case 0:
			if (debugLevel == DEBUG_ERROR) {
				throw createException(message, errCode);
			}
			break;
		case 100:
			if (debugLevel == DEBUG_TRACE) {
				Log.d(heading, line);
			}
		case 200:
			if (debugLevel == DEBUG_WARNING) {
				Log.w(heading, line);
			}
		case 300:
			if (debugLevel == DEBUG_ERROR) {
				// Every error entry at levels 100, 200 or 300 reaches here and ends in a throw.
				MagicXSign_Exception mx = createException(message, errCode);
				Log.e(heading, line, mx);
				mx.logged = true;
				
				throw mx;
			}
			break;
		}
	}
	
}

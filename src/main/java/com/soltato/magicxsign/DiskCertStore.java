/*
 * Keeps an in-memory list of certificate entries found under a root folder on disk, and reads,
 * writes and deletes the certificate and private-key files behind them. load stores the PKI type,
 * policy and usage, then scanCertList picks the folder for that type and policy, and addCertList
 * walks it, adding a CertFileHandler to certList for each matching certificate file. The
 * index-based calls (getCert, getKey, getCertPaths, setData, removeCert) refer to positions in
 * that list, so an index is only meaningful after load and until the next load, clear, release or
 * removal. The save methods build a folder path under rootPath, refuse any target whose canonical
 * path leaves the root, and write a certificate file before its key file. Every public method is
 * synchronized on the instance, so one thread at a time changes the shared list and settings.
 */
package com.soltato.magicxsign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Random;

/*******************************************************************
파일명 : DiskCertStore.java

기  능 : 파일로 저장된 인증서의 검증 및 조회
*******************************************************************/
public final class DiskCertStore
{
	/**
	 * Folder that every scan and save path is built under; it stays "/" until load receives a
	 * non-empty path, and a later load with a null or empty path keeps the last value.
	 */
	private String				rootPath = "/";
	/**
	 * PKI type from the last load; scanCertList uses it to choose the NPKI, PPKI, GPKI, MPKI or
	 * NHIC base folder, and addCertList uses it to choose the file-name rule.
	 */
	int							pkiType = 0;
	/**
	 * Certificate policy from the last load; it picks the root CA, CA or user sub-folder to scan
	 * and decides which file names count as certificates.
	 */
	int							certPolicy = 0;
	/**
	 * Key usage from the last load; XSIGN_PKI_CERT_SIGN makes the scan look for sign names
	 * (signCert.der, _sig.cer), and any other value makes it look for kmCert.der or _env.cer.
	 */
	private int					usageType = 0;
	/**
	 * CertFileHandler entries in scan order; null before the first load and after release, and
	 * every reader treats null as an empty store.
	 */
	private LinkedList			certList = null;

	/**************************************************************
	 Function     	: release
	 Description  	: certList release
	 Parameters	: void
	 Returns		: void
	 **************************************************************/
	public final synchronized void release() {
		// After release the count is 0, getCert and getKey return null, removeCert and setData
		// return false, and the next load creates a new list.
		clear();
		certList = null;
	}

	/**************************************************************
	 Function     	: load
	 Description  	: 파일을 loading하여 certList생성
	 Parameters	:
	 nPKIType		: PKI 종류
	 nCertPolicy	: 인증서 정책
	 nKeyUsage		: 키 용도
	 sRootPath		: 인증서 및 로그인용 개인키 폴더(Root path)
	 Returns		: boolean
	 **************************************************************/
	public final synchronized boolean load(int nPKIType, int nCertPolicy,
										   int nKeyUsage, String sRootPath)
		throws Exception {

		boolean		bRet = true;

		MagicXSign_Exception.log("MagicXSign_DISK", "Load", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		// The settings are stored before scanning because scanCertList and addCertList read them
		// from the fields, not from parameters.
		pkiType = nPKIType;
		certPolicy = nCertPolicy;
		usageType = nKeyUsage;

		// The list is emptied first, so indexes handed out before this call stop being valid once
		// the scan refills it.
		if (certList != null)
			certList.clear();
		else
			certList = new LinkedList();

		// Only a non-empty path replaces rootPath; otherwise the scan runs under the previous
		// root.
		if (sRootPath != null &&
			sRootPath.length() > 0) {
			MagicXSign_Exception.log("MagicXSign_DISK", "rootPath=".concat(sRootPath), MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

			rootPath = sRootPath;
		}

		// True when at least one folder produced an entry. It is false for an unsupported type, a
		// missing base folder or no matching files, and in each of those cases the list stays
		// empty.
		bRet = scanCertList();

		MagicXSign_Exception.log("MagicXSign_DISK", "bRet=".concat(String.valueOf(bRet)), MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		MagicXSign_Exception.log("MagicXSign_DISK", "Load", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		return bRet;
	}

	/**************************************************************
	 Function     	: clear
	 Description  	: certList clear
	 Parameters	: void
	 Returns		: void
	 **************************************************************/
	public final synchronized void clear() {
		// Unlike release, this keeps the list object. Later calls therefore see an empty list
		// rather than null: removeCert returns false, and the get calls throw for any index.
		if (certList != null)
			certList.clear();
	}

	/**************************************************************
	 Function     	: getCertCount
	 Description  	: 인증서 정보 개수 반환
	 Parameters	: void
	 Returns		: int
	 **************************************************************/
	public final synchronized int getCertCount()
		throws Exception {
		int		nCount = 0;

		MagicXSign_Exception.log("MagicXSign_DISK", "GetCertCount", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		// The result is zero both when the scan found nothing and when no list exists.
		if (certList != null)
			nCount = certList.size();

		MagicXSign_Exception.log("MagicXSign_DISK", "Count=".concat(String.valueOf(nCount)), MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		MagicXSign_Exception.log("MagicXSign_DISK", "GetCertCount", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return nCount;
	}

	/**************************************************************
	 Function     	: writeFile
	 Description  	: 파일 쓰기
	 Parameters	: sFilePath, sFileName, input
	 Returns		: boolean
	 **************************************************************/
	private static boolean writeFile(String sFilePath, String sFileName , byte[] input)
		throws Exception {

		File					targetFile;

		boolean bRet = true;

		MagicXSign_Exception.log("MagicXSign_DISK", "WriteFile", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		try 
		{
			// The target folder is created along with any missing parents. If it is absent and
			// cannot be created, the exception thrown below is caught and the method returns
			// false.
			targetFile = new File( sFilePath );
			MagicXSign_Exception.log("MagicXSign_DISK", "Path=" + sFilePath + ", FileName=" + sFileName, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			if( targetFile.exists() == false && targetFile.mkdirs() == false )
				throw new Exception("File Path is not invalid");
			else{
				// The stream is closed whether or not the write succeeds.
				try (FileOutputStream outf = new FileOutputStream(sFilePath + "/" + sFileName)) {
					// An existing file with the same name is truncated and replaced. A null input
					// throws inside the try and also ends in false.
					outf.write(input, 0, input.length);
					outf.flush();
				}
			}
		}
		catch (Exception ex)
		{
			// Every failure, including the folder case, is logged under ERR_SAVE_CERT and reported
			// to callers only through the return value.
			bRet = false;
			MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, ex.getMessage(), MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}

		MagicXSign_Exception.log("MagicXSign_DISK", "WriteFile", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		return bRet;
	}

	/**
	 * Returns true when sFileName inside sFilePath lies under rootPath once both paths are made
	 * canonical; each save method calls it before writing. An IOException from resolving a path
	 * goes to the caller.
	 */
	private boolean isWithinRoot(String sFilePath, String sFileName)
		throws IOException {
		// Canonical forms resolve "..", "." and symbolic links, so the test compares where the
		// files really are.
		String base = new File(rootPath).getCanonicalPath();
		String target = new File(sFilePath, sFileName).getCanonicalPath();
		// The trailing separator stops a sibling folder that only shares the prefix: with root
		// /data/certs, /data/certsX/a fails while /data/certs/a passes.
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		// For example, root /data/certs with server name ../x resolves to /data/x/signCert.der,
		// which does not start with /data/certs/, so the save is refused.
		return target.startsWith(base);
	}

	//위의 writeFile을 이용한다.
	public final synchronized boolean saveUserCert(String sServerName, String sUserName, int SignType,
												   int nType, byte[] sCert, byte[] sPri, boolean npki)
			throws Exception 
	{
		StringBuffer strBuffer;
		boolean bRet = false;

		strBuffer = new StringBuffer();

		// The path is rootPath/NPKI or PPKI/sServerName, and for a user certificate it adds the
		// user folder and sUserName, for example /r/NPKI/ca1/User/u1.
		strBuffer.append(rootPath);
		strBuffer.append("/");

		if( npki )
			strBuffer.append("NPKI");
		else
			strBuffer.append("PPKI");

		strBuffer.append("/");
		strBuffer.append(sServerName);

		if (SignType == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER)
		{
			strBuffer.append("/");
			// Reuses the user folder with the case it already has on disk, such as User or USER,
			// so the new files land where scanCertList looks. Lowercase user is used when no such
			// folder exists.
			strBuffer.append(findFileIgnoreCase(strBuffer.toString(), "user"));
			strBuffer.append("/");
			strBuffer.append(sUserName);
		}

		// Only the signCert.der name is tested, but the km files go to the same folder, so the
		// folder check covers both pairs.
		if (!isWithinRoot(strBuffer.toString(), "signCert.der"))
		{
			MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "File Path is invalid", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			return false;
		}

		// Any nType other than XSIGN_PKI_CERT_SIGN writes the kmCert.der and kmPri.key pair.
		if (nType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN)
		{
			// The key is written only after the certificate succeeds. If the key write fails, the
			// certificate file stays on disk and the method returns false.
			bRet = writeFile(strBuffer.toString(), "signCert.der", sCert);

			if( bRet )
			{
				bRet = writeFile(strBuffer.toString(), "signPri.key", sPri);
				if( bRet == false )
					MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_PRIKEY, "Write Sign Key is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			}
			else
				MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "Write Sign Cert is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}
		else
		{
			bRet = writeFile(strBuffer.toString(), "kmCert.der", sCert);

			if( bRet )
			{
				bRet = writeFile(strBuffer.toString(), "kmPri.key", sPri);
				if( bRet == false )
					MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_PRIKEY, "Write Km Key is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			}
			else
				MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "Write Km Cert is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}

		return bRet;
	}
	
	//위의 writeFile을 이용한다.
	public final synchronized boolean saveGpkiCert(String sSerString, int nPolicy, int nType,
			  									   byte[] sCert, byte[] sPri)
			throws Exception 
	{
		StringBuffer				strBuffer = null;
		boolean bRet = false;
		
		strBuffer = new StringBuffer();
		
		strBuffer.append(rootPath);
		strBuffer.append("/");
		strBuffer.append("GPKI");
		strBuffer.append("/");
		
		// Maps the policy to the same GPKI sub-folders that scanCertList reads. Any other policy
		// writes directly into rootPath/GPKI/.
		switch (nPolicy)
		{
			case MagicXSign_Type.XSIGN_PKI_CERT_TYPE_ROOTCA:
				strBuffer.append("Goverment of Korea");
				break;
			case MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA:
				strBuffer.append("certificate");
				strBuffer.append("/");
				strBuffer.append("class1");
				break;
			case MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER:
				strBuffer.append("certificate");
				strBuffer.append("/");
				strBuffer.append("class2");
				break;
		}

		// sSerString becomes part of the file name, so a value that carries path segments is
		// caught here by the canonical check.
		if (!isWithinRoot(strBuffer.toString(), sSerString + "_sig.cer"))
		{
			MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "File Path is invalid", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			return false;
		}

		// For example, sSerString abc gives abc_sig.cer and abc_sig.key when signing, and
		// abc_env.cer and abc_env.key otherwise; the scan later strips the certificate suffix back
		// to abc.
		if (nType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN)
		{
			bRet = writeFile(strBuffer.toString(), sSerString + "_sig.cer", sCert);
			
			if( bRet )
			{
				bRet = writeFile(strBuffer.toString(), sSerString + "_sig.key", sPri);
				if( bRet == false )
					MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_PRIKEY, "Write Sig Key is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			}
			else
				MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "Write Sig Cert is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}
		else
		{
			bRet = writeFile(strBuffer.toString(), sSerString + "_env.cer", sCert);
			
			if( bRet )
			{
				bRet = writeFile(strBuffer.toString(), sSerString + "_env.key", sPri);
				if( bRet == false )
					MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_PRIKEY, "Write Env Key is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			}
			else
				MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "Write Env Cert is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}
		
		return bRet;
	}

	public final synchronized boolean saveMpkiCert(String sSerString, int nPolicy, int nType,
			  									   byte[] sCert, byte[] sPri)
			throws Exception 
	{
		StringBuffer				strBuffer = null;
		boolean bRet = false;
		
		strBuffer = new StringBuffer();
		
		strBuffer.append(rootPath);
		strBuffer.append("/");
		strBuffer.append("MPKI");
		strBuffer.append("/");
		
		// User certificates go into the user folder under rootPath/MPKI, in a sub-folder named by
		// sSerString, with fixed file names. Every other policy writes into the org folder with
		// names built from sSerString.
		if( nPolicy == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER )
		{
			strBuffer.append(findFileIgnoreCase(strBuffer.toString(), "user"));
			strBuffer.append("/");
			strBuffer.append(sSerString);
			
			if( !isWithinRoot(strBuffer.toString(), "signCert.der") )
			{
				MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "File Path is invalid", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
				return false;
			}
			
			if( nType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN )
			{
				bRet = writeFile(strBuffer.toString(), "signCert.der", sCert);
				
				if( bRet )
				{
					bRet = writeFile(strBuffer.toString(), "signPri.key", sPri);
					if( bRet == false )
						MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_PRIKEY, "Write Sign Key is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
				}
				else
					MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "Write Sign Cert is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			}
			else
			{
				bRet = writeFile(strBuffer.toString(), "kmCert.der", sCert);
				
				if( bRet )
				{
					bRet = writeFile(strBuffer.toString(), "kmPri.key", sPri);
					if( bRet == false )
						MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_PRIKEY, "Write Km Key is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
				}
				else
					MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "Write Km Cert is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			}
		}
		else
		{
			// Uses the same case lookup as the user branch; scanCertList reads this folder under
			// CA policy.
			strBuffer.append(findFileIgnoreCase(strBuffer.toString(), "org"));
			
			if( !isWithinRoot(strBuffer.toString(), sSerString + "_sig.cer") )
			{
				MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "File Path is invalid", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
				return false;
			}
			
			if( nType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN )
			{
				bRet = writeFile(strBuffer.toString(), sSerString + "_sig.cer", sCert);
				
				if( bRet )
				{
					bRet = writeFile(strBuffer.toString(), sSerString + "_sig.key", sPri);
					if( bRet == false )
						MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_PRIKEY, "Write Sig Key is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
				}
				else
					MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "Write Sig Cert is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			}
			else
			{
				bRet = writeFile(strBuffer.toString(), sSerString + "_env.cer", sCert);
				
				if( bRet )
				{
					bRet = writeFile(strBuffer.toString(), sSerString + "_env.key", sPri);
					if( bRet == false )
						MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_PRIKEY, "Write Env Key is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
				}
				else
					MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_SAVE_CERT, "Write Env Cert is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			}
		}
		
		return bRet;
	}



	/**************************************************************
	 Function     	: removeCert
	 Description  	: 지정된 인덱스의 파일을 삭제한다.
	 Parameters	: nIndex
	 Returns		: boolean
	 **************************************************************/
	public final synchronized boolean removeCert(int nIndex)
		throws Exception {
        CertFileHandler handler = null;

		// Removing an entry shifts every later index down by one. An index past the end of a
		// non-empty list throws; before load or after release nothing is removed.
		if (certList != null && !certList.isEmpty())
		{
			handler = (CertFileHandler) certList.remove(nIndex);
			// The entry leaves the list before its files are deleted, so it is gone even if
			// deleteFiles throws.
			handler.deleteFiles();

			return true;
		}

		return false;
	}

	/**
	 * True for any existing file or folder at the path.
	 */
	private static boolean fileExists(String sFilePath)
		throws Exception  {
		File file;

		file = new File(sFilePath);
		if (file.exists() ) {
			return true;
		}
		return false;
	}

	/**************************************************************
	 Function     	: getCertPaths
	 Description  	: 파일 경로를 가져온다.
	 Parameters	: nIndex
	 Returns		: String[]
	 **************************************************************/
	public final synchronized String[] getCertPaths(int nIndex)
		throws Exception {
		// Slots 0 and 1 hold the sign pair and must both exist; slots 2 and 3 hold the km pair and
		// are null when missing. When no list exists, all four stay null.
		String[] strPaths = new String[4];
		CertFileHandler handler = null;

		if (certList != null)
		{
			// An index outside the list throws here, outside both try blocks, so it is not turned
			// into ERR_READ_FILE.
			handler = (CertFileHandler) certList.get(nIndex);

			try
			{
				// The second arguments 4 and 2 are passed straight to CertFileHandler.getFilePath;
				// getCert passes the same 4 to getFileBytes.
				strPaths[0] = handler.getFilePath(MagicXSign_Type.XSIGN_PKI_CERT_SIGN, 4);
				if( fileExists(strPaths[0]) == false  )
					throw new MagicXSign_Exception("ReadCertPath Failed", MagicXSign_Err.ERR_READ_FILE);

				strPaths[1] = handler.getFilePath(MagicXSign_Type.XSIGN_PKI_CERT_SIGN, 2);
				if( fileExists(strPaths[1]) == false  )
					throw new MagicXSign_Exception("ReadCertPath Failed", MagicXSign_Err.ERR_READ_FILE);
			}
			catch (Exception ex)
			{
				// Any failure on the sign pair, including a missing file, is rethrown as a single
				// ERR_READ_FILE error.
				throw new MagicXSign_Exception("ReadCertPath Failed", MagicXSign_Err.ERR_READ_FILE);
			}

			try
			{
				strPaths[2] = handler.getFilePath(MagicXSign_Type.XSIGN_PKI_CERT_KM, 4);
				if( fileExists(strPaths[2]) == false  )
					strPaths[2] = null;

				strPaths[3] = handler.getFilePath(MagicXSign_Type.XSIGN_PKI_CERT_KM, 2);
				if( fileExists(strPaths[3]) == false  )
					strPaths[3] = null;
			}
			catch (Exception ex)
			{
				// A missing or failing km pair only clears both km slots; the call still returns
				// the sign paths.
				strPaths[2] = null;
				strPaths[3] = null;
			}
		}

		return strPaths;
	}

	/**************************************************************
	 Function     	: getCert
	 Description  	: 인증서 데이터를 가져온다.
	 Parameters	: nIndex
				  nKeyUsage
	 Returns		: byte[]
	 **************************************************************/
	public final synchronized byte[] getCert(int nIndex, int nKeyUsage)
		throws Exception {
		byte[] bRetData = null;
		CertFileHandler handler = null;

		if (certList != null)
		{
			handler = (CertFileHandler) certList.get(nIndex);
			// nKeyUsage is handed to the handler, and the fixed 4 matches the value getCertPaths
			// uses for its certificate slots. The result is null when no list exists.
			bRetData = handler.getFileBytes(nKeyUsage, 4);
		}

		return bRetData;
	}

	/**************************************************************
	 Function     	: getKey
	 Description  	: 개인키 데이터를 가져온다.
	 Parameters	: nIndex
				  nKeyUsage
	 Returns		: byte[]
	 **************************************************************/
	public final synchronized byte[] getKey(int nIndex, int nKeyUsage)
		throws Exception {
		byte[] bRetData = null;
		CertFileHandler handler = null;

		if (certList != null)
		{
			handler = (CertFileHandler) certList.get(nIndex);
			// Passes 1 where getCert passes 4; setData writes with the same 1.
			bRetData = handler.getFileBytes(nKeyUsage, 1);
		}
		return bRetData;
	}

	/**************************************************************
	 Function     	: setData
	 Description  	: 지정된 인덱스에 회신받은 인증서 및 개인키를 저장한다.
	 Parameters	: nIndex
				  nKeyUsage
				  Data
	 Returns		: boolean
	 **************************************************************/
	public final synchronized boolean setData(int nIndex, int nKeyUsage, byte[] Data)
		throws Exception {
        CertFileHandler handler = null;

		if (certList != null)
		{
			handler = (CertFileHandler) certList.get(nIndex);
			// The result comes from the handler's update. It is false without calling a handler
			// only when no list exists.
			return handler.updateFile(nKeyUsage, 1, Data);
		}
		return false;
	}

	private synchronized boolean scanCertList()
		throws Exception {
		File							scanFile = null,
										subFile = null;
		StringBuffer					strBuffer = null;
		boolean						bRet = false;
		String[]						strList;

		MagicXSign_Exception.log("MagicXSign_DISK", "makeCertList", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		// base path 설정 //
		strBuffer = new StringBuffer();
		strBuffer.append(rootPath);
		// The type decides the base folder. NHIC scans rootPath itself, and an unknown type logs
		// ERR_NOT_SUPPORTED_FUNCTION and returns false with the list still empty.
		switch (pkiType)
		{
			case MagicXSign_Type.XSIGN_PKI_TYPE_NPKI:
				strBuffer.append("/");
				strBuffer.append("NPKI");
				break;

			case MagicXSign_Type.XSIGN_PKI_TYPE_PPKI:
				strBuffer.append("/");
				strBuffer.append("PPKI");
				break;

			case MagicXSign_Type.XSIGN_PKI_TYPE_GPKI:
				strBuffer.append("/");
				strBuffer.append("GPKI");
				break;

			case MagicXSign_Type.XSIGN_PKI_TYPE_MPKI:
				strBuffer.append("/");
				strBuffer.append("MPKI");
				break;

			case MagicXSign_Type.XSIGN_PKI_TYPE_NHIC:
				break;

			default:
				MagicXSign_Exception.writeEntry("MagicXSign_DISK", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION, "Not Supported PKI TYPE[" + pkiType + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
				MagicXSign_Exception.log("MagicXSign_DISK", "makeCertList", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
				return false;
		}

		// The trailing slash lets the policy folder names below be appended directly, for example
		// /r/GPKI/certificate/class2.
		strBuffer.append("/");

		MagicXSign_Exception.log("MagicXSign_DISK", "Path=" + strBuffer.toString(), MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		scanFile = new File(strBuffer.toString());
		// A missing base folder is only logged, and the method returns false.
		if( scanFile.exists() )
		{
			if (pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_GPKI)
			{
				// A GPKI policy outside these three cases leaves subFile null, so nothing is
				// added.
				switch (certPolicy)
				{
					case MagicXSign_Type.XSIGN_PKI_CERT_TYPE_ROOTCA:
						subFile = new File(strBuffer.toString() + "Goverment of Korea");
						break;
					case MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA:
						subFile = new File(strBuffer.toString() + "certificate" +
										   "/" + "class1");
						break;
					case MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER:
						subFile = new File(strBuffer.toString() + "certificate" +
										   "/" + "class2");
						break;
				}
	
				if( subFile != null &&
					subFile.exists() &&
					addCertList(subFile.toString()) )
					bRet = true;
			}
			else if( pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_MPKI )
			{
				boolean		bFind = false;
				String		strHeaderMsg = "Find MPKI Cert";
				String		strServer;
	
				// MPKI searches exactly one folder: org under CA policy and user under every other
				// policy, each found in any case.
				switch (certPolicy)
				{
					case MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA:
						strServer = findFileIgnoreCase(strBuffer.toString(), "org");
	
						subFile = new File(strBuffer.toString() + "/" + strServer);
						if( subFile.exists() && (addCertList(subFile.toString()) == true) )
							bFind = true;
	
						MagicXSign_Exception.log("MagicXSign_DISK", strHeaderMsg, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
					break;
					default:
						strServer = findFileIgnoreCase(strBuffer.toString(), "user");
	
						subFile = new File(strBuffer.toString() + "/" + strServer);
						if( subFile.exists() && (addCertList(subFile.toString()) == true) )
							bFind = true;
	
						MagicXSign_Exception.log("MagicXSign_DISK", strHeaderMsg, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
					break;
				}
	
				if (bFind)
					bRet = true;
			}
			else if (pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_NHIC)
			{
				String		strHeaderMsg = "Find NHIC Cert";
	
				strHeaderMsg = strHeaderMsg.concat(" ->Find User Cert");
				subFile = new File(strBuffer.toString() + "/");
	
				if( subFile.exists() && (addCertList(subFile.toString()) == true) )
					bRet = true;
	
				MagicXSign_Exception.log("MagicXSign_DISK", strHeaderMsg, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			}
			else
			{
				// NPKI and PPKI under root CA policy read one fixed folder, KISA for NPKI and
				// rootCA for PPKI.
				if( certPolicy == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_ROOTCA )
				{
					if( pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_NPKI )
						subFile = new File(strBuffer.toString() + "KISA");
					else
						subFile = new File(strBuffer.toString() + "rootCA");

					if( subFile.exists() && addCertList(subFile.toString()) )
						bRet = true;
				}
				else
				{
					// 1차 파일을 찾음 //
					strList = scanFile.list();
					String strHeaderMsg = "Find NPKI or PPKI Cert";

					// list() returns null when the base path is not a readable folder; the list
					// then stays empty.
					if (strList == null)
					{
						MagicXSign_Exception.log("MagicXSign_DISK", "Sub File null", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);

						return false;
					}
					for (int j = 0; j < strList.length; j++)
					{
						//인증서 폴더명 검색
						strHeaderMsg = strHeaderMsg.concat( " -> <" + j + "> FileName[" + strList[j] + "]" );
						if (certPolicy == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA)
						{
							strHeaderMsg = strHeaderMsg.concat(" ->Find CA Cert");
							subFile = new File(strBuffer.toString() + "/" + strList[j]);
						}
						else
						{
							strHeaderMsg = strHeaderMsg + (" ->Find User Cert");
							// When an entry has no user folder, lowercase user comes back,
							// isDirectory below fails, and that entry adds nothing.
							String strSub = findFileIgnoreCase(strBuffer.toString() + "/" + strList[j], "user");
							subFile = new File(strBuffer.toString() + "/" + strList[j] + "/" + strSub);
						}

						// A plain file among the folders is skipped.
						if( subFile.isDirectory() && addCertList(subFile.toString()) )
							bRet = true;
	
						MagicXSign_Exception.log("MagicXSign_DISK", strHeaderMsg, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
					}
				}
			}
		}
		else
			MagicXSign_Exception.log("MagicXSign_DISK", strBuffer.toString() + " Find is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);


		MagicXSign_Exception.log("MagicXSign_DISK", "makeCertList", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		return bRet;
	}

	/**
	 * Adds a CertFileHandler for each matching certificate file in sDirectory and returns true if
	 * any was added. Under user policy it also descends into sub-folders, so one call can add
	 * entries from a whole tree.
	 */
	private synchronized boolean addCertList(String sDirectory)
		throws Exception {
		File							file = null,
										certFile = null;
		String						strBuffer = "";
		String						strSubBuffer = "";
		String[]						strFileList = null;
		boolean						bRet = false;

		MagicXSign_Exception.log("MagicXSign_DISK", "addCertList", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		if (sDirectory == null ||
			sDirectory.length() <= 0)
		{
			MagicXSign_Exception.log("MagicXSign_DISK", "Path is invalid", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);
			MagicXSign_Exception.log("MagicXSign_DISK", "addCertList", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			return bRet;
		}

		MagicXSign_Exception.log("MagicXSign_DISK", "Path=" + sDirectory, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);


		//조건 판별//
		file = new File(sDirectory);
		if( file.exists() )
		{
			strBuffer = "Search Sub Directroy Files";

			strFileList = file.list();

	    	for (int j = 0; j < strFileList.length; j++)
	    	{
				strBuffer = strBuffer.concat(" -> <" + j + "> File[" + strFileList[j] + "]");
				certFile = new File(sDirectory + "/" + strFileList[j]);
				if( certFile.exists() )
				{
					// Sub-folders are entered only under user policy, through the directory branch
					// after this block, and bRet stays true once any level has matched.
					if( certFile.isFile() )
					{
						// GPKI and MPKI org entries store the file name without the
						// _sig.cer/_env.cer suffix, matched in any case. For example, "abc_sig.cer"
						// and "abc_SIG.CER" become "abc".
						if (pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_GPKI)
						{
							if( usageType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN )
								strSubBuffer = "_sig.cer";
							else
								strSubBuffer = "_env.cer";
	
							if( strFileList[j].toLowerCase().endsWith( strSubBuffer.toLowerCase() ))
							{
								strBuffer = strBuffer.concat(" -> Find Success!! <" + j + "> File[" + strFileList[j] + "]");
								certList.add(new CertFileHandler(this, 0, sDirectory,
											 strFileList[j].substring(0, strFileList[j].length() - strSubBuffer.length())));
								bRet = true;
							}
						}
						else if (pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_MPKI &&
								 certPolicy == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA)
						{
							if( usageType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN )
								strSubBuffer = "_sig.cer";
							else
								strSubBuffer = "_env.cer";
	
							if( strFileList[j].toLowerCase().endsWith( strSubBuffer.toLowerCase() ))
							{
								strBuffer = strBuffer.concat(" -> Find Success!! <" + j + "> File[" + strFileList[j] + "]");
								certList.add(new CertFileHandler(this, 0, sDirectory,
											 strFileList[j].substring(0, strFileList[j].length() - strSubBuffer.length())));
								bRet = true;
							}
						}
						else
						{
							// Covers NPKI, PPKI, NHIC and MPKI user folders. User policy accepts
							// only signCert.der or kmCert.der, chosen by usage; other policies
							// accept any name ending in .der; case is ignored in both.
							if (certPolicy == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER)
							{
								if( usageType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN )
									strSubBuffer = "signCert.der";
								else
									strSubBuffer = "kmCert.der";
							}
							else //cert policy*를 .der 로 설정한다.
								strSubBuffer = ".der";
	
							// Files directly inside a folder whose path ends in user are skipped.
							// In /r/NPKI/ca1/User, for example, only the per-user sub-folders are
							// read, through the recursion.
							if (sDirectory.toLowerCase().endsWith(
								"user".toLowerCase()) == false)
							{
								if( strFileList[j].toLowerCase().endsWith( strSubBuffer.toLowerCase() ))
								{
									strBuffer = strBuffer.concat(" ->Find Success!! <" + j + "> File[" + strFileList[j] + "]");
									bRet = true;
									// Unlike the GPKI and MPKI org branches, the handler here gets
									// the full file name.
									certList.add(new CertFileHandler(this, 0,
												 sDirectory, strFileList[j]));
									// The break ends the whole loop for this folder, so entries
									// listed after the match, including sub-folders, are not
									// visited; earlier entries already were.
									if (certPolicy == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER)
										break;	//하나로 충분
								}
							}
						}
					}
					else if( certFile.isDirectory() &&
							 certPolicy == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER )
						bRet = addCertList(sDirectory + "/" + strFileList[j]) || bRet;
				}
				else
					strBuffer = strBuffer.concat(" ->Not Exist");
	    	}
			if (bRet == false)
				strBuffer = strBuffer.concat(" ->Find Fail!! T^T");

			MagicXSign_Exception.log("MagicXSign_DISK", strBuffer, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
		else
			MagicXSign_Exception.log("MagicXSign_DISK", "File Open is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);

		MagicXSign_Exception.log("MagicXSign_DISK", "addCertList", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		return bRet;
	}

	/**
	 * Replaces the contents of targetfile with the first nSize bytes of data. Exceptions end the
	 * call without being passed on.
	 */
	private static void overwriteFile(File targetfile, byte[] data, int nSize)
	{
		 FileOutputStream fos = null;

		try
		{
			fos = new FileOutputStream(targetfile);
			fos.write(data, 0, nSize);
			fos.flush();
			fos.close();
		}
		catch(Exception ex)
		{
			//Nothing
		}
	}



	 /*****************************************************************
  	 * 리눅스의 FileName의 대소문자 인식에 대한 처리
  	 * @param sDirPath
  	 * @param strSub
  	******************************************************************/
    private static String findFileIgnoreCase(String sDirPath, String strSub)
    {
    	// Returns the entry of sDirPath whose lower-cased name equals strSub, so strSub must be
    	// lowercase; a folder holding USER returns USER for user. If several names differ only in
    	// case, the first in listing order wins. With no match, or when list() gives null and the
    	// loop throws, strSub itself comes back.
    	try
    	{
    		File	dir = new File(sDirPath);
    		String[]	list = dir.list();
    		for (int j = 0; j < list.length; j++)
    		{
    			String fileName = list[j].toString();
    			if( fileName != null )
    			{
    				if(fileName.toLowerCase().equals(strSub))
    					return fileName;
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		return strSub;
    	}

    	return strSub;
   }

	/*****************************************************************
	 * 파일 삭제 전에 고정 패턴과 난수 값으로 파일 내용을 덮어쓴다.
	 * @param targetFile
	******************************************************************/
	void overwriteBeforeDelete(File targetFile)
		throws Exception {
		// Folders are left untouched. The file is not deleted here; only its contents are
		// replaced, at their current size.
		if (!targetFile.isDirectory())
		{
			MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "certDeleteFile", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

			FileInputStream		fis = null;
			byte[]				pattern = {85, -86, 0};

			try
			{
				// Opening for reading makes a missing or unreadable file fail here, before any
				// write, and go to the catch.
				fis = new FileInputStream(targetFile);
				// The length is cast to int, and every buffer below has this size.
				int nSize = (int) targetFile.length();
				fis.close();

				// The third pattern byte becomes one random value from 0 to 254, which is reused
				// for the whole final pass.
				pattern[2] = (byte) new Random().nextInt(255);

				byte[] firstBuf = new byte[nSize];
				byte[] secondBuf = new byte[nSize];
				byte[] randomBuf = new byte[nSize];

				// Each buffer is filled with one repeated byte: pattern[0], pattern[1] and the
				// random byte.
				for (int j = 0; j < nSize; j++)
				{
					System.arraycopy(pattern, 0, firstBuf, j, 1);
					System.arraycopy(pattern, 1, secondBuf, j, 1);
					System.arraycopy(pattern, 2, randomBuf, j, 1);
				}

				MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "TempBuf Create Success", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

				// Three rounds of the two fixed fills, then one random fill, give seven
				// full-length writes; a 10-byte file receives 70 bytes in total.
				for (int j = 0; j < 3; j++)
				{
					overwriteFile(targetFile, firstBuf, nSize);
					overwriteFile(targetFile, secondBuf, nSize);
					MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "TempBuf Wirte Success : " + j, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
				}

				overwriteFile(targetFile, randomBuf, nSize);
				MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "TempBuf(Random) Wirte Success", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			}
			catch (Exception ex)
			{
				// Failures are logged with ERR_DELETE_CERT and are not rethrown.
				MagicXSign_Exception.logExceptionWithCode("MagicXSign_DISK/CERT_PROC", ex, MagicXSign_Err.ERR_DELETE_CERT);
			}
			finally
			{
				if (fis != null)
					fis.close();
			}

			MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "certDeleteFile", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
	}
}

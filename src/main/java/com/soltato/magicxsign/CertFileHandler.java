/*
 * Maps one certificate's entry to files under its directory, and reads, overwrites or removes
 * those files. getFilePath is the core: it picks a name from the store's pkiType and certPolicy
 * plus the requested keyType and fileType, in some cases scanning the directory for a name that
 * matches ignoring case. getFileBytes and updateFile both resolve their target through it.
 * deleteFiles works from the directory listing and, for GPKI, keeps to names built the way
 * getFilePath builds them. The store is read on every call, so a change to its pkiType or
 * certPolicy changes the names used by later calls.
 */
package com.soltato.magicxsign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Reads, writes and deletes the certificate and key files of one certificate under certPath. File
 * naming depends on store.pkiType and store.certPolicy.
 */
final class CertFileHandler
{
  /**
   * Directory of the certificate; when null, getFilePath logs a warning and returns null, so
   * getFileBytes returns null and updateFile returns false.
   */
  private String path = null;
  /**
   * Base of the GPKI and MPKI CA names (certName + "_sig.cer" and so on) and the whole name in the
   * other non-user cases; for user certificates it counts only when it equals "signCert.der"
   * ignoring case.
   */
  private String certName = null;
  /**
   * Read on every call for pkiType and certPolicy, and used by deleteFiles for
   * overwriteBeforeDelete.
   */
  private DiskCertStore store;
	
  /**
   * Stores the references only; no file is touched until a method runs.
   */
  public CertFileHandler(DiskCertStore store, int certType, String certPath, String certName)
  {
    this.store = store;
    this.path = certPath;
    this.certName = certName;
  }

  /**
   * Builds path + "/" + name. fileType 4 picks the certificate name (.cer or .der) and any other
   * value the key name; keyType XSIGN_PKI_CERT_SIGN picks the sign files and any other value the
   * env or km files. Returns null when path is null or pkiType is not one of the five handled
   * types. Example: GPKI, path "/c", certName "u1", keyType 2, fileType 4 gives "/c/u1_env.cer".
   */
  public final String getFilePath(int keyType, int fileType)
    throws Exception
  {
    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "getFilePath", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "KeyType [" + keyType + "], FileType[" + fileType + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

    String finalPath = null;
    File file = null;

    if (this.path != null)
    {
      if ((finalPath = this.path + "/") == null)
        throw new MagicXSign_Exception("Full Path String Allocation is Failed", MagicXSign_Err.ERR_MEM_ALLOC);

      switch (this.store.pkiType)
      {
      case MagicXSign_Type.XSIGN_PKI_TYPE_GPKI:
        if (keyType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN)
        {
          if (fileType == 4)
            finalPath = finalPath + this.certName + "_sig.cer";
          else
            finalPath = finalPath + this.certName + "_sig.key";

        }
        else if (fileType == 4)
          finalPath = finalPath + this.certName + "_env.cer";
        else
          finalPath = finalPath + this.certName + "_env.key";
        break;
      case MagicXSign_Type.XSIGN_PKI_TYPE_NPKI:
      case MagicXSign_Type.XSIGN_PKI_TYPE_PPKI:
      case MagicXSign_Type.XSIGN_PKI_TYPE_MPKI:
      case MagicXSign_Type.XSIGN_PKI_TYPE_NHIC:
        // Existing file names are matched case-insensitively; the default name is used if none is found
        String foundName = null;

        // Only user certificates get fixed names; the sign key and both km files are found by
        // scanning, while the sign certificate uses certName only when it already equals the fixed
        // name ignoring case.
        if (this.store.certPolicy == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_USER)
        {
          if (keyType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN)
          {
            if (fileType == 4)
            {
              // certName "SIGNCERT.DER" keeps that spelling; "abc.der" becomes "signCert.der".
              if (this.certName.toLowerCase().equals("signCert.der".toLowerCase()))
                finalPath = finalPath + this.certName;
              else
                finalPath = finalPath + "signCert.der";
            }
            else
            {
              // A missing directory lists nothing (listFiles() gives null), and the fixed name is
              // used. The scan keeps the on-disk casing of a case-insensitive match, so
              // "SIGNPRI.KEY" is found even on case-sensitive file systems.
              file = new File(finalPath);
              File[] fileList = file.listFiles();
              for (int i = 0; fileList != null && i < fileList.length; i++)
              {
                try
                {
                  // If several names match ignoring case, the last one in listing order wins.
                  if (fileList[i].getName().toLowerCase().equals("signPri.key".toLowerCase()))
                    foundName = fileList[i].getName();
                  else
                    continue;
                }
                catch (Exception e)
                {
                  // An exception while checking one entry drops any match found so far; later
                  // entries can still set one.
                  foundName = null;
                }

              }

              if (foundName != null)
                finalPath = finalPath + foundName;
              else
                finalPath = finalPath + "signPri.key";
            }
          }
          else if (fileType == 4)
          {
            file = new File(finalPath);
            File[] fileList = file.listFiles();
            for (int i = 0; fileList != null && i < fileList.length; i++)
            {
              try
              {
                if (fileList[i].getName().toLowerCase().equals("kmCert.der".toLowerCase()))
                  foundName = fileList[i].getName();
                else
                  continue;
              }
              catch (Exception e)
              {
                foundName = null;
              }

            }

            if (foundName != null)
              finalPath = finalPath + foundName;
            else
              finalPath = finalPath + "kmCert.der";
          }
          else
          {
            file = new File(finalPath);
            File[] fileList = file.listFiles();
            for (int i = 0; fileList != null && i < fileList.length; i++)
            {
              try
              {
                if (fileList[i].getName().toLowerCase().equals("kmPri.key".toLowerCase()))
                  foundName = fileList[i].getName();
                else
                  continue;
              }
              catch (Exception e)
              {
                foundName = null;
              }

            }

            if (foundName != null)
              finalPath = finalPath + foundName;
            else
              finalPath = finalPath + "kmPri.key";
          }
        }
        else if ((this.store.pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_MPKI) && (this.store.certPolicy == MagicXSign_Type.XSIGN_PKI_CERT_TYPE_CA))
        {
          // MPKI CA certificates use the same four certName-based names as GPKI. Other non-user
          // cases, such as NPKI with policy CA or MPKI with ROOTCA, fall through to the bare
          // certName.
          if (keyType == MagicXSign_Type.XSIGN_PKI_CERT_SIGN)
          {
            if (fileType == 4)
              finalPath = finalPath + this.certName + "_sig.cer";
            else
              finalPath = finalPath + this.certName + "_sig.key";

          }
          else if (fileType == 4)
            finalPath = finalPath + this.certName + "_env.cer";
          else
            finalPath = finalPath + this.certName + "_env.key";
        }
        else
        {
          // Example: path "/c", certName "ca.der" gives "/c/ca.der".
          finalPath = finalPath + this.certName;
        }
        break;
      // An unsupported pkiType is logged as an error and yields null, not an exception.
      default:
        MagicXSign_Exception.writeEntry("MagicXSign_DISK/CERT_PROC", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION, "Not Supported PKI TYPE[" + this.store.pkiType + "]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
        finalPath = null;
      }
    }
    else
    {
      MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "Certificate Path is invalid", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);
    }

    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "getFilePath", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    return finalPath;
  }

  /**
   * Resolves the path through getFilePath and returns the file's bytes. Returns null when the path
   * is null or the target is not a readable regular file. Read errors are logged rather than
   * thrown, though an exception from close() in the finally block does propagate.
   */
  public final byte[] getFileBytes(int keyType, int fileType)
    throws Exception
  {
    byte[] ret = null;
    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "getFileBin", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

    String fullPath = null;

    if ((fullPath = getFilePath(keyType, fileType)) == null)
    {
      MagicXSign_Exception.writeEntry("MagicXSign_DISK/CERT_PROC", MagicXSign_Err.ERR_SAVE_CERT_PATH, "Full Path is Invalid", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
    }
    else
    {
      MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "FullPath=" + fullPath, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

      FileInputStream fis = null;
      File f = new File(fullPath);
      if ((!f.isFile()) || (!f.canRead()))
      {
        MagicXSign_Exception.writeEntry("MagicXSign_DISK/CERT_PROC", MagicXSign_Err.ERR_READ_FILE, "Cannot Read a File. File may be not exist or cannot be access", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
      }
      else
        try
        {
          fis = new FileInputStream(f);
          // The size is taken once before reading, and the buffer is exactly that long.
          int length = (int)f.length();
          ret = new byte[length];
          readFully(fis, ret, 0);
        }
        catch (Exception e)
        {
          MagicXSign_Exception.writeEntry("MagicXSign_DISK/CERT_PROC", MagicXSign_Err.ERR_READ_FILE, "Read File is Failed : " + e.getMessage(), MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
        }
        finally
        {
          if (fis != null)
            fis.close();
        }
    }

    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "getFileBin", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    return ret;
  }

  // Reads until the whole buffer is filled; fails if the stream ends early
  private static int readFully(FileInputStream in, byte[] dest, int off) throws Exception
  {
    int total = 0;
    int len = dest.length;
    int cnt;
    // read may return fewer bytes than asked for, so the loop advances total until len bytes are
    // in. For an empty buffer the loop never runs and 0 is returned.
    while (total < len) {
      cnt = in.read(dest, total, len - total);
      // -1 before the buffer is full means the stream ended early.
      if (cnt == -1) {
        throw new Exception("Recv Error");
      }
      total += cnt;
    }

    return total;
  }

  /**
   * Overwrites the file at the path getFilePath gives for keyType with the whole buffer;
   * FileOutputStream truncates it first. Returns true only after write and flush finish; a null
   * path or any I/O exception is logged and gives false.
   */
  public final boolean updateFile(int keyType, int fileType, byte[] buffer)
    throws Exception
  {
    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "Update", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    String fullPath = getFilePath(keyType, 1);
    try
    {
      if (fullPath == null)
        throw new MagicXSign_Exception("Full Path String Allocation is Failed", MagicXSign_Err.ERR_MEM_ALLOC);

      MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "FullPath=" + fullPath, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

      File f = new File(fullPath);
      // canWrite is false for a file that does not exist, so this never creates a file; that case
      // returns false without an error entry.
      if (f.canWrite())
      {
        // The stream is closed whether or not the write succeeds.
        try (FileOutputStream myOutput = new FileOutputStream(f))
        {
          myOutput.write(buffer, 0, buffer.length);

          myOutput.flush();
        }
        return true;
      }
    }
    catch (Exception e)
    {
      MagicXSign_Exception.logExceptionWithCode("MagicXSign_DISK/CERT_PROC", e, MagicXSign_Err.ERR_SAVE_CERT);
    }

    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "Update", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    return false;
  }

  /**
   * Removes writable entries of the directory, passing each to the store's overwriteBeforeDelete
   * first, then the directory itself for non-GPKI types. Entries that are not writable are
   * skipped, and a missing directory gives false.
   */
  public final boolean deleteFiles()
    throws Exception
  {
    boolean bRet = false;
    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "Delete", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

    File certDir = new File(this.path);

    if (certDir.exists())
    {
      File entry = null;
      String[] filelist = certDir.list();
      for (int i = 0; i < filelist.length; i++)
      {
        entry = new File(this.path + "/" + filelist[i]);

        if (entry.canWrite())
        {
          MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "Find File is Success", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

          MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "FindPath : " + entry.getName(), MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

          if (this.store.pkiType == MagicXSign_Type.XSIGN_PKI_TYPE_GPKI)
          {
            MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "Delete GPKI Cert and key contains " + this.certName, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

            // For GPKI only the entry's own files (certName + "_sig.cer", "_sig.key", "_env.cer",
            // "_env.key", as getFilePath names them) are removed, and the directory is kept. Every
            // other type removes all writable entries and then the directory.
            if (!entry.getName().matches(java.util.regex.Pattern.quote(this.certName) + "_(sig|env)\\.(cer|key)")) {
              continue;
            }
          }
          this.store.overwriteBeforeDelete(entry);
          bRet = entry.delete();
          // The first failed delete logs an error and returns false at once, leaving later entries
          // and the directory in place.
          if (bRet) {
            continue;
          }
          MagicXSign_Exception.writeEntry("MagicXSign_DISK/CERT_PROC", MagicXSign_Err.ERR_DELETE_FILE, "Delete File[" + filelist[i] + "] is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);

          MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "Delete", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

          return bRet;
        }

      }

      // File.delete removes a directory only when it is empty, so a skipped non-writable entry
      // makes this false. For GPKI, bRet keeps the last delete's result: true if any matching file
      // was removed, false if none matched.
      if (this.store.pkiType != MagicXSign_Type.XSIGN_PKI_TYPE_GPKI)
      {
        this.store.overwriteBeforeDelete(certDir);
        bRet = certDir.delete();
      }
    }

    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "Is Deleted File=>" + bRet, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

    MagicXSign_Exception.log("MagicXSign_DISK/CERT_PROC", "Delete", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
    return bRet;
  }
}

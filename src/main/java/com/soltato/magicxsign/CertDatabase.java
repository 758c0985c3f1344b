/*
 * Stores certificate and private-key blobs in a local SQLite database with one table per PKI type
 * (NPKI, GPKI, PPKI, MPKI). Each row holds a DN, a signing cert/key pair, a KM cert/key pair and a
 * CERT_TYPE. Callers must call open() before anything else, because it sets the database handle
 * and caches an all-rows cursor per table; close() releases both. Rows are addressed by their
 * position among the rows of one CERT_TYPE: queryTable runs the filtered query, findCursorByIndex
 * moves to that position, and readDn turns the position into the DN that deletes and updates match
 * on. Each successful write refreshes the cached cursors through requeryCursors.
 */
package com.soltato.magicxsign;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * The public read and write methods synchronize on this instance. The private helpers they call
 * run under that same lock.
 */
public final class CertDatabase 
{
	/**
	 * Stays null until open() runs. Every query, insert, update and delete goes through this
	 * handle, so calling them before open() fails on the null reference.
	 */
	private SQLiteDatabase database = null; 
	/**
	 * Each of these four cursors spans all rows of one table regardless of CERT_TYPE. They are
	 * created in open(), refreshed after each successful write, and closed in close().
	 */
	private Cursor NPKICursor = null;
	private Cursor GPKICursor = null;
	private Cursor PPKICursor = null;
	private Cursor MPKICursor = null;
	private final Context context;
	private CertDbHelper dbHelper;
	private boolean opened = false;
	private ContentResolver resolver = null;
	private String _provider_uri = "content://com.soltato.provider.PKI_provider";
	
	/**
	 * Only builds the helper here; no database is opened until open() is called.
	 */
	public CertDatabase(Context ctx) {
		context = ctx;
		dbHelper = new CertDbHelper(context, "CERT.db", null, 2, 15);
	}
	
	public void open() throws Exception
	{
		// Prefers a writable handle. If SQLite refuses one, the catch falls back to a read-only
		// handle, and later inserts, updates and deletes on that handle will then fail.
		try{
			database = dbHelper.getWritableDatabase();
		}
		catch(SQLiteException e)
		{
			database = dbHelper.getReadableDatabase();
		}
		
		// isAllSearch is true, so the certType argument of 0 is ignored and each cursor covers the
		// whole table.
		NPKICursor = queryTable(MagicXSign_Type.XSIGN_PKI_TYPE_NPKI, 0, true);
		GPKICursor = queryTable(MagicXSign_Type.XSIGN_PKI_TYPE_GPKI, 0, true);
		PPKICursor = queryTable(MagicXSign_Type.XSIGN_PKI_TYPE_PPKI, 0, true);
		MPKICursor = queryTable(MagicXSign_Type.XSIGN_PKI_TYPE_MPKI, 0, true);
	}
	
	/**
	 * Closes the cursors before the database they were opened on. The null checks let close() run
	 * even if open() failed part way or was never called.
	 */
	public void close()
	{
		if(NPKICursor != null) NPKICursor.close();
		if(GPKICursor != null) GPKICursor.close();
		if(PPKICursor != null) PPKICursor.close();
		if(MPKICursor != null) MPKICursor.close();
		
		if(database != null) database.close();
		
	}
	
	/**
	 * Re-runs the queries behind the four cached cursors so they reflect the last insert, update
	 * or delete. Each count is logged before the requery, so it is the count from before the
	 * refresh.
	 */
	public void requeryCursors() throws Exception
	{
		MagicXSign_Exception.log("MagicXSign_DB", "UpdateDB", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		if(NPKICursor != null) {
			MagicXSign_Exception.log("MagicXSign_DB", "NPKICursor Count["+NPKICursor.getCount()+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			NPKICursor.requery();
		}
		
		if(GPKICursor != null) {
			MagicXSign_Exception.log("MagicXSign_DB", "GPKICursro Count["+GPKICursor.getCount()+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			GPKICursor.requery();
		}
		
		if(PPKICursor != null) {
			MagicXSign_Exception.log("MagicXSign_DB", "PPKICursor Count["+PPKICursor.getCount()+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			PPKICursor.requery();
		}
		
		if(MPKICursor != null) {
			MagicXSign_Exception.log("MagicXSign_DB", "MPKICursor Count["+MPKICursor.getCount()+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			MPKICursor.requery();
		}
		
		MagicXSign_Exception.log("MagicXSign_DB", "UpdateDB", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
	}
	
	/**
	 * Maps pkiType to its table name and returns a new cursor that the caller must close. For an
	 * unsupported pkiType it logs an error and returns null, so every caller checks for null
	 * before using the cursor.
	 */
	private Cursor queryTable(int pkiType, int certType, boolean isAllSearch) throws Exception
	{
		Cursor retCursor = null;
		String table_name = null;
		String logStr = null;
		// Built before the switch but only used when isAllSearch is false. For example, certType 2
		// gives the filter CERT_TYPE=2.
		String where = "CERT_TYPE="+certType;
		MagicXSign_Exception.log("MagicXSign_DB", "SearchTable", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		switch(pkiType)
		{
		case MagicXSign_Type.XSIGN_PKI_TYPE_NPKI:
			table_name = "NPKI";
		    break;
		
		case MagicXSign_Type.XSIGN_PKI_TYPE_GPKI:
			table_name = "GPKI";
		    break;
		    
		case MagicXSign_Type.XSIGN_PKI_TYPE_PPKI:
			table_name = "PPKI"; 
			break;
	 	    
		case MagicXSign_Type.XSIGN_PKI_TYPE_MPKI:
			table_name = "MPKI";
	 	    break;
	 	    
	 	default:
	 		MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION, "Not Supported PKI Type["+pkiType+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
	 	    MagicXSign_Exception.log("MagicXSign_DB", "SerachTable", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
	 	    return retCursor;
		}
		
		logStr = "TABLE["+table_name+"]";
		if(isAllSearch)
		{
			// All seven query arguments after the table name are null, so every column and every
			// row comes back with no ORDER BY.
			retCursor = database.query(table_name, null, null, null, null, null, null);
			MagicXSign_Exception.log("MagicXSign_DB", logStr+" Search All Rows", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
		else
		{
			// No ORDER BY is given, so the positions used as indexes elsewhere follow the order in
			// which this query yields rows.
			retCursor = database.query(table_name, null, where, null, null, null, null);
			
			MagicXSign_Exception.log("MagicXSign_DB", logStr+" Search some Rows WHERE["+where+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
		
		MagicXSign_Exception.log("MagicXSign_DB", "SearchTable", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return retCursor;
	}
	
	/**
	 * Returns a cursor already moved to the row at position index among the rows of certType. The
	 * caller owns the cursor and must close it.
	 */
	private Cursor findCursorByIndex(int pkiType, int certType, int index) throws Exception
	{
		MagicXSign_Exception.log("MagicXSign_DB", "SearchTable_ByIndex", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		Cursor retCursor = queryTable(pkiType, certType, false);
		// moveToFirst both tests for at least one row and readies the cursor before the range
		// check that follows.
		if(retCursor != null && retCursor.moveToFirst())
		{
			int count = retCursor.getCount();
			String logStr = "Table Count["+count+"] Search Index["+index+"]";
			
			// The valid range is 0 to count-1. For example, with count 3, index 3 fails because 3
			// < 4, while index 2 passes and moveToPosition(2) selects the third row.
			if( index < 0 || count < index+1 || (!retCursor.moveToPosition(index)))
			{
				logStr = logStr+ " Search Fail ";
				// Closed here so that a failed lookup does not leak the cursor; callers see null
				// instead.
				retCursor.close();
				retCursor = null;
			}
			
			MagicXSign_Exception.log("MagicXSign_DB", logStr, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
		else
		{
			MagicXSign_Exception.log("MagicXSign_DB", "Target Cursor is null", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);
		}
		MagicXSign_Exception.log("MagicXSign_DB", "SearchTable_ByIndex", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return retCursor;
	}
	
	/**
	 * Linear scan that returns the position of the first row of certType whose column 0 equals dn,
	 * or -1. The position uses the same ordering as findCursorByIndex, so the two can be paired.
	 */
	private int findIndexByDn(int pkiType, int certType, String dn) throws Exception
	{
		int ret = -1;
		int idx = -1;
		
		MagicXSign_Exception.log("MagicXSign_DB", "SearchTable_ByDN", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		Cursor tableCursor = queryTable(pkiType, certType, false);
		if(tableCursor != null && tableCursor.moveToFirst())
		{
			String logStr = "Search Table ->";
			
			// idx starts at -1 and is incremented before each comparison, so the first row is
			// position 0. For rows with DNs "a","b","c" and dn "b", the loop stops at idx 1.
			while(true)
			{
				idx++;
				String cursor_dn = tableCursor.getString(0);
				logStr = logStr + " <" +idx+"> DN=" + cursor_dn+" ->";
				// compareTo returning 0 means an exact, case-sensitive string match.
				if(cursor_dn.compareTo(dn) == 0)
				{
					ret = idx;
					logStr = logStr + " Find Success!!";
					break;
				}
				
				// Reaching the last row without a match ends the loop with -1.
				if(!tableCursor.moveToNext())
				{
					logStr = logStr + " Find Fail!!T^T";
					ret = -1;
					break;
				}
			}
			MagicXSign_Exception.log("MagicXSign_DB", logStr, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
		else
		{
			MagicXSign_Exception.log("MagicXSign_DB", "Target Cursor is null", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);
		}

		// The scan cursor is always closed here, whether the DN was found, not found or the table
		// was empty.
		if(tableCursor != null) tableCursor.close();
		MagicXSign_Exception.log("MagicXSign_DB", "SearchTable_ByDN", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return ret;
	}
	
	/**
	 * Resolves a position to the value in column 0, which deletes and updates then use as their DN
	 * key. Returns null when the position cannot be found.
	 */
	private String readDn(int pkiType, int certType, int index) throws Exception
	{
		String ret = null;
		
		MagicXSign_Exception.log("MagicXSign_DB", "ReadDN", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		Cursor targetCursor = findCursorByIndex(pkiType, certType, index);
		if(targetCursor != null)
		{
			ret = targetCursor.getString(0);
			String logStr = null;
			
			if(ret != null)
			{
				logStr = "Target DN="+ret;
			}
			else
			{
				logStr = "Target DN is null";
			}
			MagicXSign_Exception.log("MagicXSign_DB", logStr, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
		else
		{
			MagicXSign_Exception.log("MagicXSign_DB", "Target Cursor is null", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);
		}
		
		// findCursorByIndex hands ownership of its cursor to this method, so it is closed here
		// after the DN is read.
		if(targetCursor != null) targetCursor.close();
		MagicXSign_Exception.log("MagicXSign_DB", "ReadDN", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return ret;
	}
	
	/**
	 * keyType selects which certificate blob to return from the row at index. A null result covers
	 * an unsupported key type, a missing row, and a stored null blob.
	 */
	public synchronized byte[] getCert(int pkiType, int certType, int keyType, int index) throws Exception
	{
		byte[] ret = null;
		int column = -1;
		
		MagicXSign_Exception.log("MagicXSign_DB", "ReadCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		// column 1 = SIGN_CERT, column 3 = KM_CERT
		switch(keyType)
		{
		// Column positions follow the column order of the table, as the comment above notes.
		case MagicXSign_Type.XSIGN_PKI_CERT_SIGN:
			column = 1;
			break;
			
		case MagicXSign_Type.XSIGN_PKI_CERT_KM:
			column = 3;
			break;
		
		// An unsupported key type returns before any query runs.
		default:
			MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION, "Not Supported Key Type["+keyType+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
			MagicXSign_Exception.log("MagicXSign_DB", "ReadCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			return ret;
		}
		
		Cursor targetCursor = findCursorByIndex(pkiType, certType, index);
		if(targetCursor != null)
		{
			String logStr = null;
			// The blob is read before the cursor is closed below; after the close the cursor's
			// data is no longer available.
			ret = targetCursor.getBlob(column);
			if(ret != null)
			{
				logStr = "Target Cert="+ret;
				logStr = logStr +" CertLen="+ ret.length;
			}
			else
			{
				logStr = "Target Cert is null";
			}
			
			MagicXSign_Exception.log("MagicXSign_DB", logStr, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
		else
		{
			MagicXSign_Exception.log("MagicXSign_DB", "Target Cursor is null", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);
		}
		
		if(targetCursor != null) targetCursor.close();
		
		// A single error entry is written for any null outcome, so it does not tell the failure
		// cases apart.
		if(ret == null)
		{
			MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_READ_CERT, "Read Cert From DB is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}
		MagicXSign_Exception.log("MagicXSign_DB", "ReadCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return ret;
	}
	
	/**
	 * Same flow as getCert, but it returns the private-key column of the chosen pair: 2 for SIGN,
	 * 4 for KM.
	 */
	public synchronized byte[] getPrivateKey(int pkiType, int certType, int keyType, int index) throws Exception
	{
		byte[] ret = null;
		int column = -1;
		
		MagicXSign_Exception.log("MagicXSign_DB", "ReadPriKey", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		// column 2 = SIGN_KEY, column 4 = KM_KEY
		switch(keyType)
		{
		case MagicXSign_Type.XSIGN_PKI_CERT_SIGN:
			column = 2;
			break;
			
		case MagicXSign_Type.XSIGN_PKI_CERT_KM:
			column = 4;
			break;
	 	    
	 	default:
	 		MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION, "Not Supported Key Type["+keyType+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
	 	    MagicXSign_Exception.log("MagicXSign_DB", "ReadPriKey", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
	 	    return ret;
		}
		
		Cursor targetCursor = findCursorByIndex(pkiType, certType, index);
		if(targetCursor != null)
		{
			// Read before the cursor is closed below.
			ret = targetCursor.getBlob(column);
			
			String logStr = null;
			
			if(ret != null)
			{
				logStr = "Target Prikey="+ret;
				logStr = logStr +" PrkiKeyLen="+ ret.length;
			}
			else
			{
				logStr = "Target PriKey is null";
			}
			
			MagicXSign_Exception.log("MagicXSign_DB", logStr, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
		else
		{
			MagicXSign_Exception.log("MagicXSign_DB", "Target Cursor is null", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);
		}
		
		if(targetCursor != null) targetCursor.close();
		
		if(ret == null)
		{
			MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_READ_PRIKEY, "Read PriKey From DB is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}
		MagicXSign_Exception.log("MagicXSign_DB", "ReadPriKey", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return ret;
	}
	
	/**
	 * Deletes by DN, not by row id. The DN is taken from the row at index among rows of certType,
	 * and the delete condition is DN only, so every row in that table with the same DN is removed
	 * whatever its CERT_TYPE.
	 */
	public synchronized boolean deleteCert(int pkiType, int certType, int index) throws Exception
	{
		boolean ret = false;
		int rows = -1;
		String table_name = null;
		// This quoted form is only used for the log line. The delete itself binds the DN as an
		// argument.
		String where = "DN=\"";
		
		MagicXSign_Exception.log("MagicXSign_DB", "DeleteCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		switch(pkiType)
		{
		case MagicXSign_Type.XSIGN_PKI_TYPE_NPKI:
			table_name = "NPKI";
		    break;
		
		case MagicXSign_Type.XSIGN_PKI_TYPE_GPKI:
			table_name = "GPKI";
		    break;
		    
		case MagicXSign_Type.XSIGN_PKI_TYPE_PPKI:
			table_name = "PPKI"; 
			break;
	 	    
		case MagicXSign_Type.XSIGN_PKI_TYPE_MPKI:
			table_name = "MPKI";
	 	    break;
	 	    
	 	default:
	 		MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION, "Not Supported PKI Type["+pkiType+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
	 	    MagicXSign_Exception.log("MagicXSign_DB", "DelteCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
	 	    return ret;
		}
		
		// If the index is out of range, targetDn is null, and String.valueOf turns it into the
		// text "null" for the bound argument.
		String targetDn = readDn(pkiType, certType, index);
		where = where + targetDn + "\"";
		MagicXSign_Exception.log("MagicXSign_DB", "Where="+where, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		// the DN is bound as an argument so quotes inside it cannot break the statement
		rows = database.delete(table_name, "DN=?", new String[] { String.valueOf(targetDn) });
		
		// delete returns the number of rows removed, so 0 means no row had that DN.
		if(rows <= 0)
		{
			MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_DELETE_CERT, "Delete Cert From DB is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}
		else
		{
			// Refreshing only after a real change keeps the cached cursors in step with the table.
			requeryCursors();
			ret = true;
		}
		MagicXSign_Exception.log("MagicXSign_DB", "DeleteCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return ret;
	}
	
	/**
	 * Upserts by DN within certType. An existing DN is routed to updateCert with its stored pairs
	 * merged in; otherwise a new row is inserted with all four blobs and CERT_TYPE.
	 */
	public synchronized boolean insertCert(int pkiType, int certType, String dn, byte[] sign_cert, byte[] sign_key, byte[] enc_cert, byte[] enc_key) throws Exception
	{
		boolean ret = false;
		long returnVal = -1;
		String table_name = null;
		ContentValues certValues = new ContentValues();
		
		MagicXSign_Exception.log("MagicXSign_DB", "InsertCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		switch(pkiType)
		{
		case MagicXSign_Type.XSIGN_PKI_TYPE_NPKI:
			table_name = "NPKI";
		    break;
		
		case MagicXSign_Type.XSIGN_PKI_TYPE_GPKI:
			table_name = "GPKI";
		    break;
		    
		case MagicXSign_Type.XSIGN_PKI_TYPE_PPKI:
			table_name = "PPKI"; 
			break;
	 	    
		case MagicXSign_Type.XSIGN_PKI_TYPE_MPKI:
			table_name = "MPKI";
	 	    break;
	 	    
	 	default:
	 		MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION, "Not Supported PKI Type["+pkiType+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
	 	    MagicXSign_Exception.log("MagicXSign_DB", "InsertCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
	 	    return ret;
		}
		
		// The search is limited to rows of certType, so the same DN under another CERT_TYPE is not
		// found here and leads to a fresh insert.
		int index = findIndexByDn(pkiType,certType,dn);
		if( index >= 0)
 		{
			// A pair that is not given keeps the stored one, so writing the KM pair keeps the signing pair.
			Cursor row = findCursorByIndex(pkiType, certType, index);
			// Each pair is decided by its cert argument alone. A null cert takes both the stored
			// cert and the stored key, even if a key was passed.
			if(sign_cert == null) { sign_cert = row.getBlob(1); sign_key = row.getBlob(2); }
			if(enc_cert == null) { enc_cert = row.getBlob(3); enc_key = row.getBlob(4); }
			// The row cursor is closed before delegating, so no cursor stays open during the
			// update.
			row.close();
			MagicXSign_Exception.log("MagicXSign_DB", "This DN is existed,so Update Table", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
 			MagicXSign_Exception.log("MagicXSign_DB", "InsertCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
 			// updateCert refreshes the cached cursors itself. Because Java monitors are reentrant,
 			// this nested synchronized call does not block.
 			return updateCert(pkiType, certType, index, dn, sign_cert, sign_key, enc_cert, enc_key);
 		}
		
		String logStr = "TABLE["+table_name+"]";
		// Column names here must match the table created by the helper, and CERT_TYPE is what
		// later queries filter on.
		certValues.put("DN", dn);
		certValues.put("SIGN_CERT", sign_cert);
		certValues.put("SIGN_KEY", sign_key);
		certValues.put("KM_CERT", enc_cert);
		certValues.put("KM_KEY", enc_key);
		certValues.put("CERT_TYPE",certType);
		
		logStr = logStr + " KEY_ID="+ dn + " KEY_SIGN_CERT="+sign_cert;
		if(sign_cert != null) logStr = logStr +" KEY_SIGN_CERT Len="+ sign_cert.length;
		logStr = logStr + " KEY_SIGN_KEY="+sign_key;
		if(sign_key != null) logStr = logStr +" KEY_SIGN_KEY Len="+ sign_key.length;
		logStr = logStr + " KEY_KM_CERT="+enc_cert;
		if(enc_cert != null) logStr = logStr +" KEY_KM_CERT Len="+ enc_cert.length;
		logStr = logStr + " KEY_KM_KEY="+enc_key;
		if(enc_key != null) logStr = logStr +" KEY_KM_KEY Len="+ enc_key.length;
		logStr = logStr + " KEY_CERT_TYPE="+certType;
		MagicXSign_Exception.log("MagicXSign_DB", logStr, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, which is what the check
		// below tests.
		returnVal = database.insert(table_name, null, certValues);
		
		MagicXSign_Exception.log("MagicXSign_DB", "Insert Return="+returnVal, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		if(returnVal < 0)
		{
			MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_SAVE_CERT, "Write Cert To DB is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}
		else
		{
			requeryCursors();
			ret = true;
		}
		MagicXSign_Exception.log("MagicXSign_DB", "InsertCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		return ret;
	}
	
	/**
	 * Replaces one private key in the row at index and rewrites the row through updateCert. The
	 * other three blobs are carried over from the stored row.
	 */
	public synchronized boolean updateKey(int pkiType, int certType, int keyType, int index, byte[] priKey) throws Exception
	{
		byte[] sign_cert = null;
		byte[] sign_key = null;
		byte[] enc_cert = null;
		byte[] enc_key = null;
		boolean ret = false;
		
		MagicXSign_Exception.log("MagicXSign_DB", "UpdateKey", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);

		// This cursor supplies the current blobs and the DN in column 0; it is closed further down
		// after updateCert returns.
		Cursor cursor = findCursorByIndex(pkiType, certType, index);
		if(cursor == null)
		{
			MagicXSign_Exception.log("MagicXSign_DB", "Search PriKey is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);
			MagicXSign_Exception.log("MagicXSign_DB", "UpdateKey", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
			return false;
		}
		
		// An unsupported keyType only logs a warning and leaves ret false, which then triggers the
		// error entry below.
		switch(keyType)
		{
		case MagicXSign_Type.XSIGN_PKI_CERT_SIGN:
			sign_cert = cursor.getBlob(1);
			sign_key = priKey;
			enc_cert = cursor.getBlob(3);
			enc_key = cursor.getBlob(4);
			// The DN passed here goes into updateCert's log only; updateCert finds the target row
			// again by index.
			ret = updateCert(pkiType, certType, index, cursor.getString(0), sign_cert, sign_key, enc_cert, enc_key);
			break;
			
		case MagicXSign_Type.XSIGN_PKI_CERT_KM:
			sign_cert = cursor.getBlob(1);
			sign_key = cursor.getBlob(2);
			enc_cert = cursor.getBlob(3);
			enc_key = priKey;
			ret = updateCert(pkiType, certType, index, cursor.getString(0), sign_cert, sign_key, enc_cert, enc_key);
			break;
			
		default:
			MagicXSign_Exception.log("MagicXSign_DB", "Not Supported Key Type["+keyType+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_WARNING);
		}
		
		
		MagicXSign_Exception.log("MagicXSign_DB", "Result="+0, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		// Closed after updateCert, because the blobs and DN read from it were needed as arguments.
		if(cursor != null) cursor.close();

		
		if(!ret)
		{
			MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_SAVE_PRIKEY, "Update Key To DB is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}
		else
		{
			// updateCert has already refreshed the cursors on success, so this is a second
			// refresh.
			requeryCursors();
		}
	
		MagicXSign_Exception.log("MagicXSign_DB", "UpdateKey", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return ret;
	}
	
	/**
	 * Overwrites all four blobs and CERT_TYPE on the rows whose DN matches the row at index. The
	 * dn argument appears only in the log, so the target row is chosen by index and not by dn.
	 */
	private synchronized boolean updateCert(int pkiType, int certType, int index, String dn, byte[] sign_cert, byte[] sign_key, byte[] enc_cert, byte[] enc_key) throws Exception
	{
		
		int rows = -1;
		boolean ret = false;
		String table_name = null;
		// Only the log line uses this quoted form. The update binds the DN as an argument.
		String where = "DN=\"";
		ContentValues updateValue = new ContentValues();
		
		MagicXSign_Exception.log("MagicXSign_DB", "UpdateCert", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		switch(pkiType)
		{
		case MagicXSign_Type.XSIGN_PKI_TYPE_NPKI:
			table_name = "NPKI";
		    break;
		
		case MagicXSign_Type.XSIGN_PKI_TYPE_GPKI:
			table_name = "GPKI";
		    break;
		    
		case MagicXSign_Type.XSIGN_PKI_TYPE_PPKI:
			table_name = "PPKI"; 
			break;
	 	    
		case MagicXSign_Type.XSIGN_PKI_TYPE_MPKI:
			table_name = "MPKI";
	 	    break;
	 	    
	 	default:
	 		MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_NOT_SUPPORTED_FUNCTION, "Not Supported PKI Type["+pkiType+"]", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
	 	    MagicXSign_Exception.log("MagicXSign_DB", "UpdateCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
	 	    return ret;
		}
		
		// The DN is resolved before the update, because the update condition matches on DN rather
		// than on a position.
		String targetDn = readDn(pkiType, certType, index);
		where = where + targetDn + "\"";
		
		String logStr = "TABLE["+table_name+"] Where="+where;
	
		// Null arrays are stored as NULL, so passing null clears that blob; the callers fill in
		// stored values first when a pair must be kept.
		updateValue.put("SIGN_CERT", sign_cert);
		updateValue.put("SIGN_KEY", sign_key);
		updateValue.put("KM_CERT", enc_cert);
		updateValue.put("KM_KEY", enc_key);
		// CERT_TYPE is rewritten too, so updating with a different certType moves the row out of
		// its old group and changes the indexes of both groups.
		updateValue.put("CERT_TYPE",certType);
		
		logStr = logStr + " KEY_ID="+ dn + " KEY_SIGN_CERT="+sign_cert;
		if(sign_cert != null) logStr = logStr +" KEY_SIGN_CERT Len="+ sign_cert.length;
		logStr = logStr + " KEY_SIGN_KEY="+sign_key;
		if(sign_key != null) logStr = logStr +" KEY_SIGN_KEY Len="+ sign_key.length;
		logStr = logStr + " KEY_KM_CERT="+enc_cert;
		if(enc_cert != null) logStr = logStr +" KEY_KM_CERT Len="+ enc_cert.length;
		logStr = logStr + " KEY_KM_KEY="+enc_key;
		if(enc_key != null) logStr = logStr +" KEY_KM_KEY Len="+ enc_key.length;
		logStr = logStr + " KEY_CERT_TYPE="+certType;
		MagicXSign_Exception.log("MagicXSign_DB", logStr, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		// the DN is bound as an argument so quotes inside it cannot break the statement
		rows = database.update(table_name, updateValue, "DN=?", new String[] { String.valueOf(targetDn) });
		// update returns the number of changed rows; 0 means no row matched the DN.
		if(rows <= 0)
		{
			MagicXSign_Exception.writeEntry("MagicXSign_DB", MagicXSign_Err.ERR_SAVE_CERT, "Update Cert To DB is Failed", MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_ERROR);
		}
		else
		{
			requeryCursors();
			ret = true;
		}
		
		MagicXSign_Exception.log("MagicXSign_DB", "UpdateCert", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		return ret;
	}
	
	/**
	 * Counts the rows of one CERT_TYPE in the pkiType table. This count is the exclusive upper
	 * bound for the index used by the other methods.
	 */
	public synchronized int getTableCount(int pkiType, int certType) throws Exception
	{
		int ret = 0;
		
		MagicXSign_Exception.log("MagicXSign_DB", "GetTableCount", MagicXSign_Exception.START_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		Cursor tableCursor = queryTable(pkiType, certType, false);
		// An empty result and an unsupported pkiType both leave ret at 0.
		if(tableCursor != null && tableCursor.moveToFirst())
		{
			ret = tableCursor.getCount();
			MagicXSign_Exception.log("MagicXSign_DB", "PKITYPE["+pkiType+"] CERTTYPE["+certType+"] Table Count="+ret, MagicXSign_Exception.CONTENT_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		}
		if(tableCursor != null) tableCursor.close();
		MagicXSign_Exception.log("MagicXSign_DB", "GetTableCount", MagicXSign_Exception.END_ENTRY, MagicXSign_Exception.DEBUG_TRACE);
		
		return ret;
	}
}

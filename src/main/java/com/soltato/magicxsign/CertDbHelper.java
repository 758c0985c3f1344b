/*
 * Opens a SQLite database whose four tables, NPKI, GPKI, PPKI and MPKI, share one layout: a DN
 * text key, certificate and key blobs for signing and key management, and an integer type. The
 * helper always reports version 2, so onCreate builds the tables for a new file and onUpgrade runs
 * when an older file is opened.
 */
package com.soltato.magicxsign;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

final class CertDbHelper extends SQLiteOpenHelper
{
	/**
	 * Bits 0 to 3 select NPKI, GPKI, PPKI and MPKI in that order.
	 */
	private int tableMask = 0;

	public CertDbHelper( Context context, String name, CursorFactory factory, int version, int tableMask )
	{
		super( context, name, null, 2 );
		// all four tables are always enabled, whatever mask is passed in
		this.tableMask = (1<<4)-1;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Each table is dropped before it is created, so a file that already has the table gets an
		// empty one instead of an error.
		if ((this.tableMask & 0x01) != 0)
		{
			// NPKI
			db.execSQL("DROP TABLE IF EXISTS NPKI");
			// DN is the primary key, so each table holds at most one row per DN.
			db.execSQL("create table NPKI (DN text primary key, SIGN_CERT BLOB, SIGN_KEY BLOB, KM_CERT BLOB, KM_KEY BLOB, CERT_TYPE integer )");
		}
		if ((this.tableMask & 0x02) != 0)
		{
            // GPKI
            db.execSQL("DROP TABLE IF EXISTS GPKI");
            db.execSQL("create table GPKI (DN text primary key, SIGN_CERT BLOB, SIGN_KEY BLOB, KM_CERT BLOB, KM_KEY BLOB, CERT_TYPE integer )");
		}
        if ((this.tableMask & 0x04) != 0)
        {
            // PPKI
            db.execSQL("DROP TABLE IF EXISTS PPKI");
            db.execSQL("create table PPKI (DN text primary key, SIGN_CERT BLOB, SIGN_KEY BLOB, KM_CERT BLOB, KM_KEY BLOB, CERT_TYPE integer )");
        }	
        if ((this.tableMask & 0x08) != 0)
        {
            // MPKI
            db.execSQL("DROP TABLE IF EXISTS MPKI");
            db.execSQL("create table MPKI (DN text primary key, SIGN_CERT BLOB, SIGN_KEY BLOB, KM_CERT BLOB, KM_KEY BLOB, CERT_TYPE integer )");
        }       		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// only the MPKI table is recreated on upgrade
		if ((this.tableMask & 0x08) != 0)
        {
            // MPKI
            db.execSQL("DROP TABLE IF EXISTS MPKI");
            // Recreating MPKI discards its rows, while the other three tables keep their data.
            db.execSQL("create table MPKI (DN text primary key, SIGN_CERT BLOB, SIGN_KEY BLOB, KM_CERT BLOB, KM_KEY BLOB, CERT_TYPE integer )");
        }   
	}
}

/*
 * One SQLite row per download, keyed by url. open must come before any other method, since all of
 * them use mDb, and close sets it back to null. addDownload replaces any existing row for the url
 * and resets its status to -1, so restarting a download forgets its earlier result. Reads go
 * through getField, which returns the chosen column of the first matching row as text.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The downloads started through bfgDownloadService: url, file name, component and status (-1 while
 * downloading, 0 failed with the partial file kept, 1 done).
 */
public class bfgDownloadDb extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "bfgdownloads.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "downloads";

	private SQLiteDatabase mDb;

	public bfgDownloadDb(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Making url the primary key is what lets CONFLICT_REPLACE in addDownload overwrite a row
		// rather than add a second one.
		db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, filename TEXT, component TEXT, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public void open()
	{
		mDb = getWritableDatabase();
	}

	@Override
	public void close()
	{
		super.close();
		mDb = null;
	}

	public void addDownload(String url, String filename, String component)
	{
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("filename", filename);
		values.put("component", component);
		values.put("status", -1);
		mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setDownloadStatus(String url, int status)
	{
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Changes no row when the url was never added.
		mDb.update(TABLE, values, "url = ?", new String[] { url });
	}

	public ArrayList<String> getDownloads()
	{
		ArrayList<String> urls = new ArrayList<String>();
		Cursor cursor = mDb.query(TABLE, new String[] { "url" }, null, null, null, null, null);
		while (cursor.moveToNext())
			urls.add(cursor.getString(0));
		cursor.close();
		return urls;
	}

	public int getDownloadStatus(String url)
	{
		String status = getField(url, "status");
		// A url with no row reads as -1, the same as a download still running; a stored status
		// such as "1" parses to 1.
		return (status == null) ? -1 : Integer.parseInt(status);
	}

	public String getDownloadComponent(String url)
	{
		return getField(url, "component");
	}

	public void removeDownload(String url)
	{
		mDb.delete(TABLE, "url = ?", new String[] { url });
	}

	private String getField(String url, String column)
	{
		String value = null;
		// The url is bound as a parameter rather than pasted into the where clause, so quotes in
		// it need no escaping; null comes back when no row matches.
		Cursor cursor = mDb.query(TABLE, new String[] { column }, "url = ?", new String[] { url }, null, null, null);
		if (cursor.moveToFirst())
			value = cursor.getString(0);
		cursor.close();
		return value;
	}
}

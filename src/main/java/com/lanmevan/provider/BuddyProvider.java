package com.lanmevan.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * 好友表buddy；其他几个Provider继承它，只换表名
 */
public class BuddyProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.lanmevan.provider.BuddyProvider/buddy");

	private final String mTable;

	public BuddyProvider() {
		this("buddy");
	}

	protected BuddyProvider(String table) {
		mTable = table;
	}

	private SQLiteDatabase getDB() {
		return DB.GetFor(getContext()).getSQLiteDatabase();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return getDB().query(mTable, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, getDB().insert(mTable, null, values));
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		try {
			int n = super.bulkInsert(uri, values);
			db.setTransactionSuccessful();
			return n;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return getDB().update(mTable, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return getDB().delete(mTable, selection, selectionArgs);
	}
}

/*
 * Wraps the app's SQLite database aqq.db. A shared instance from GetFor opens it on demand through
 * a SQLiteOpenHelper, and Close shuts and discards that instance, so the next GetFor builds a
 * fresh one. The helper creates the qqgroup, qqgroup_member, buddy, buddy_group and recent_list
 * tables, each carrying a user column. Callers reach the raw database through getSQLiteDatabase
 * once it is open.
 */
package com.lanmevan.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB {

	SQLiteDatabase mDB;
	DatabaseHelper mDbHelper;

	final Context mCtx;

	static final String DATABASE_NAME = "aqq.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on a database stored with a lower
	 * version.
	 */
	static final int DATABASE_VERSION = 3;

	private static DB instance;

	public DB(Context ctx) {
		mCtx = ctx;
	}

	public DB open() throws SQLException {
		// The helper and database are created lazily, and mDB is reopened if a previous close left
		// it closed; repeated calls reuse the open handle.
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mCtx);
		}
		if(mDB == null || !mDB.isOpen()) {
			mDB = mDbHelper.getWritableDatabase();
		}
		
			
		return this;
	}

	public void close() {
		// SQLiteOpenHelper.close closes the database it handed out, so isOpen returns false
		// afterwards.
		mDbHelper.close();
	}
	
	public boolean isOpen() {
		return mDB != null && mDB.isOpen();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = DATABASE_NAME;
		private static final String[] TABLE_NAME = new String[] {

		};
		private static final int DB_VERSION = DATABASE_VERSION;

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql;
			// IF NOT EXISTS lets onCreate run again from onUpgrade without failing on tables that
			// are still present.
			sql = "create table IF NOT EXISTS qqgroup (" +
			"user integer," +
			"group_id integer, " +
			"external_id     integer," +
			"group_name      text," +
			"type            short," +
			"creator         integer," +
			"auth_type       short," +
			"category        integer," +
			"old_category    integer," +
			"version_id      integer," +
			"description     text," +
			"notice          text," +
			"unknown_id      text," +
			"primary key(user, group_id));";
			db.execSQL(sql);

			// The composite key (user, qq, group_id) allows one row per member per group per
			// account.
			sql = "create table IF NOT EXISTS qqgroup_member (" +
			"user integer," +
			"qq integer, " +
			"group_id     integer," +
			"nick         text," +
			"name         text," +
			"organization integer," +
			"role         integer," +
			"head         integer," +
			"age          integer," +
			"gender       short," +
			"user_flag    text," + 
			"head_data    blob," +
			"primary key(user, qq, group_id));";
			db.execSQL(sql);

			sql = "create table IF NOT EXISTS buddy (" +
			"_id integer primary key autoincrement," +
			"user integer," +
			"qq integer, " +
			"nick                 text," +
			"name                 text," +
			"group_seq            integer," +
			"signature            text," +
			"birthday             text," +
			"head                 integer," +
			"age                  integer," +
			"gender               short," +
			"user_flag            integer," +
			"mobile               text," +
			"telephone            text," +
			"address              text," +
			"email                text," +
			"zipcode              text," +
			"note                 text," +
			"country              text," +
			"province             text," +
			"city                 text," +
			"head_data            blob" + 
			");";
			db.execSQL(sql);
			//create buddy group 
			sql ="create table IF NOT EXISTS buddy_group  (" +
			"user integer, "+
			"group_seq integer, "+
			"group_name text, "+
			"primary key(user, group_seq));";
			db.execSQL(sql);
			
			//create recent list
			sql ="create table IF NOT EXISTS recent_list  (" +
			"_id integer primary key autoincrement, "+
			"user      integer,"+
			"object_id integer,"+
			"name      text, "+			
			"type      short,"+
			"cluster_id integer,"+
			"order_seq integer" +
			");";
			db.execSQL(sql);			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// arguments:
			// oldVersion is the version stored in the database
			// newVersion is DB_VERSION
			// oldVersion should be lower than newVersion
			for (int i = 0; i < TABLE_NAME.length; i++) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME[i]);
			}
			onCreate(db);
		}
	}
	
	public static DB GetFor(Context context) {
		// Creates the shared instance from the first caller's context; later contexts are ignored
		// while it exists.
		if(instance == null) {
			instance = new DB(context);
		}
		if(!instance.isOpen()) {
			instance.open();
		}
		return instance;
	}
	
	public static void Close() {
		if(instance != null && instance.isOpen()) {
			instance.close();
		}
		// Clearing the reference even when the database is already closed makes the next GetFor
		// create and open a new DB.
		instance = null;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return mDB;
	}

}

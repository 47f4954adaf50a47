package com.lanmevan.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

/**
 * 聊天记录数据库，放在SD卡的.aQQData目录下
 */
public class MessageDB {

	static final String DATABASE_NAME = "messages.db";

	private static MessageDB instance;

	private SQLiteDatabase mDB;

	private MessageDB() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.aQQData");
		dir.mkdirs();
		mDB = SQLiteDatabase.openOrCreateDatabase(new File(dir, DATABASE_NAME), null);
		mDB.execSQL("create table IF NOT EXISTS message (" +
		"_id integer primary key autoincrement," +
		"user integer," +
		"buddy integer," +
		"sender integer," +
		"content text," +
		"send_time integer);");
		mDB.execSQL("create table IF NOT EXISTS group_message (" +
		"_id integer primary key autoincrement," +
		"user integer," +
		"group_id integer," +
		"sender integer," +
		"content text," +
		"send_time integer);");
	}

	public boolean isOpen() {
		return mDB != null && mDB.isOpen();
	}

	public static MessageDB GetFor(Context context) {
		if(instance == null || !instance.isOpen()) {
			instance = new MessageDB();
		}
		return instance;
	}

	public static void Close() {
		if(instance != null && instance.isOpen()) {
			instance.mDB.close();
		}
		instance = null;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return mDB;
	}
}

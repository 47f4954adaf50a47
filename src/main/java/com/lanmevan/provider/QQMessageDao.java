/*
 * Stores and reads chat history for the logged-in user in two SQLite tables: "message" holds
 * one-to-one chats keyed by buddy, and "group_message" holds group chats keyed by group_id. Every
 * row is tagged with the user set in the constructor or setUer. Each method first checks that
 * external storage is mounted and does nothing otherwise, returning an empty list or 0. It then
 * gets the database through MessageDB.GetFor and closes MessageDB when done; reads and deletes
 * close it every time, saves only when the caller asks. Writes are synchronized on the instance,
 * reads are not.
 */
package com.lanmevan.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lanmevan.bean.QQMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * QQ消息DAO类
 */
public class QQMessageDao {
	/**
	 * Rows per page, used both in the LIMIT clause of the paged reads and as the divisor in the
	 * page lookups.
	 */
	public static final int PAGE_SIZE = 20; // 每次查询20行
	public static final int RECENT_SIZE = 2; // 查询最近的两条消息
	private Context mContext; // 获取DB使用的Context
	/**
	 * Kept as a string because it goes straight into selection args and insert values, and every
	 * query and per-conversation delete filters on it.
	 */
	private String mUser; // 当前登录的用户
	
	public QQMessageDao(Context ctx, int user) {
		mContext = ctx;
		mUser = user + "";
	}
	
	/**
	 * 设置当前的QQ
	 * @param qq 当前的QQ
	 */
	public void setUer(int qq) {
		// Later calls read and write under the new user; rows saved under the old one stay but are
		// no longer returned.
		mUser = qq + "";
	}
	
	/**
	 * 判断外部存储是否已挂载
	 * @return 是否已挂载
	 */
	private boolean isMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 收到好友消息后的存储
	 * @param buddy 好友QQ
	 * @param messageList 消息列表
	 */
	public synchronized void saveMessages(int buddy, List<QQMessage> messageList, boolean close) {
		// When storage is not mounted nothing is written and every saved flag stays false, so a
		// later call with the same list tries those messages again.
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			db.beginTransaction();
			try {
				for(QQMessage qqMessage : messageList) {
					// Skipping saved messages lets a caller pass the same growing list repeatedly
					// without inserting duplicate rows, because the flag is set right after each
					// insert.
					if(qqMessage.isSaved())
						continue;
					ContentValues values = new ContentValues();
					values.put("user", mUser);
					values.put("buddy", buddy);
					values.put("sender", qqMessage.getSender());
					values.put("content", qqMessage.getMessage());
					values.put("send_time", qqMessage.getSendTime());
					db.insert("message", null, values);
					qqMessage.setSaved(true);
				}
				// Reached only if no insert threw; endTransaction then commits, otherwise it rolls
				// back all rows of this call.
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
				// Passing close as false lets a caller run several saves on one open database and
				// close it only after the last.
				if(close) {
					MessageDB.Close();
				}
			}
		}
	}
	
	/**
	 * 收到群消息后的存储
	 * @param groupId 群ID
	 * @param messageList 消息列表
	 */
	public synchronized void saveGroupMessages(int groupId, List<QQMessage> messageList, boolean close) {
		// Same flow as saveMessages, but writes group_id instead of buddy into group_message.
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			db.beginTransaction();
			try {
				for(QQMessage qqMessage : messageList) {
					if(qqMessage.isSaved())
						continue;
					ContentValues values = new ContentValues();
					values.put("user", mUser);
					values.put("group_id", groupId);
					values.put("sender", qqMessage.getSender());
					values.put("content", qqMessage.getMessage());
					values.put("send_time", qqMessage.getSendTime());
					db.insert("group_message", null, values);
					qqMessage.setSaved(true);
				}
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
				if(close) {
					MessageDB.Close();
				}
			}
		}
	}
	
	/**
	 * 获取查看好友消息时的最近的两条消息
	 * @param buddy 好友QQ
	 * @return 消息
	 */
	public List<QQMessage> getRecentMessages(int buddy) {
		List<QQMessage> messages = new ArrayList<QQMessage>();
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			String selection = "user=? and buddy=? ";
			String[] selectionArgs = new String[]{mUser, buddy + ""};
			String sortOrder = "send_time desc";
			// The seven-argument query has no limit parameter, so LIMIT is appended to the orderBy
			// text, which SQLite places after ORDER BY; "limit 0,2" skips none and takes the two
			// newest rows.
			sortOrder += " limit 0," + RECENT_SIZE; // 从0开始取RECENT_SIZE条
			Cursor cursor = null;
			try {
				cursor = db.query("message", QQMessage.PROJECTION, selection, selectionArgs, null, null, sortOrder);
				// An empty result leaves the list empty rather than failing.
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						messages.add(new QQMessage(cursor));
						cursor.moveToNext();
					}
				}
			}
			finally {
				if(cursor != null) cursor.close();
			}
			// Closing after each read means the next call reopens the database through GetFor.
			MessageDB.Close();
		}
		return messages;
	}
	
	/**
	 * 查询某聊天对话的消息
	 * @param buddy 好友QQ
	 * @param page 分页
	 * @return 消息
	 */
	public List<QQMessage> getMessages(int buddy, int page) {
		List<QQMessage> messages = new ArrayList<QQMessage>();
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			String selection = "user=? and buddy=? ";
			String[] selectionArgs = new String[]{mUser, buddy + ""};
			String sortOrder = "send_time desc";
			// Example: page 1 gives "limit 0,20" and page 3 gives "limit 40,20", which are rows 41
			// to 60 counted from the newest. A page of 0 or less adds no limit and returns the
			// whole conversation.
			if(page > 0)
				sortOrder += " limit " + ( (page-1)*PAGE_SIZE + "," + PAGE_SIZE ); // 跳过(page-1)*PAGE_SIZE条，取PAGE_SIZE条
			Cursor cursor = null;
			try {
				cursor = db.query("message", QQMessage.PROJECTION, selection, selectionArgs, null, null, sortOrder);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						messages.add(new QQMessage(cursor));
						cursor.moveToNext();
					}
				}
			}
			finally {
				if(cursor != null) cursor.close();
			}
			MessageDB.Close();
		}
		return messages;
	}
	
	/**
	 * 查看群聊对话时获取最近的两条消息
	 * @param groupId 群ID
	 * @return 消息
	 */
	public List<QQMessage> getRecentGroupMessages(int groupId) {
		List<QQMessage> messages = new ArrayList<QQMessage>();
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			String selection = "user=? and group_id=?";
			String[] selectionArgs = new String[]{mUser, groupId + ""};
			String sortOrder = "send_time desc";
			// Same newest-two LIMIT as getRecentMessages, but over group_message.
			sortOrder += " limit 0," + RECENT_SIZE;
			Cursor cursor = null;
			try {
				cursor = db.query("group_message", QQMessage.PROJECTION, selection, selectionArgs, null, null, sortOrder);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						messages.add(new QQMessage(cursor));
						cursor.moveToNext();
					}
				}
			}
			finally {
				if(cursor != null) cursor.close();
			}
			MessageDB.Close();
		}
		return messages;
	}
	
	/**
	 * 查看群聊对话时
	 * @param groupId 群ID
	 * @param page 分页
	 * @return 消息
	 */
	public List<QQMessage> getGroupMessages(int groupId, int page) {
		List<QQMessage> messages = new ArrayList<QQMessage>();
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			String selection = "user=? and group_id=?";
			String[] selectionArgs = new String[]{mUser, groupId + ""};
			String sortOrder = "send_time desc";
			// Same paging as getMessages: page 2 gives "limit 20,20".
			if(page > 0)
				sortOrder += " limit " + ( (page-1)*PAGE_SIZE + "," + PAGE_SIZE );
			Cursor cursor = null;
			try {
				cursor = db.query("group_message", QQMessage.PROJECTION, selection, selectionArgs, null, null, sortOrder);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while( !cursor.isAfterLast() ) {
						messages.add(new QQMessage(cursor));
						cursor.moveToNext();
					}
				}
			}
			finally {
				if(cursor != null) cursor.close();
			}
			MessageDB.Close();
		}
		return messages;
	}
	
	/**
	 * 查询好友某天的消息所在的分页数
	 * @param buddy 好友QQ
	 * @param date 日期
	 * @return 分页数
	 */
	public int getMessagePage(int buddy, long date) {
		int page = 0;
		// Returns 0 here, which no paged read treats as a real page, since paging starts at 1.
		if( !isMounted() ) 
			return page;
		SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
		String selection = "user=? and buddy=? and send_time>=?";
		// Adds 86,400,000 ms, one day, to date and counts this buddy's messages sent at or after
		// that point. These come before the day's messages in newest-first order.
		String[] selectionArgs = new String[]{mUser, buddy+"", (date + (1000*60*60*24))+""};
		String sortOrder = "";
		Cursor cursor = null;
		try {
			cursor = db.query("message", QQMessage.PROJECTION, selection, selectionArgs, null, null, sortOrder);
			// Example: 45 later messages give 45/20 = 2 full pages, and the increment below makes
			// the result page 3. With no later messages the result is page 1.
			page = cursor.getCount() / PAGE_SIZE;
		}
		finally {
			if(cursor != null) cursor.close();
		}
		page++;
		MessageDB.Close();
		return page;
	}
	
	/**
	 * 查询某群某天的消息所在的分页数
	 * @param groupId 群ID
	 * @param date 日期
	 * @return 分页数
	 */
	public int getGroupMessagePage(int groupId, long date) {
		int page = 0;
		if( !isMounted() ) 
			return page;
		SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
		String selection = "user=? and group_id=? and send_time>=?";
		// Same day-to-page calculation as getMessagePage, applied to group_message.
		String[] selectionArgs = new String[]{mUser, groupId+"", (date + (1000*60*60*24))+""};
		String sortOrder = "";
		Cursor cursor = null;
		try {
			cursor = db.query("group_message", QQMessage.PROJECTION, selection, selectionArgs, null, null, sortOrder);
			page = cursor.getCount() / PAGE_SIZE;
		}
		finally {
			if(cursor != null) cursor.close();
		}
		page++;
		MessageDB.Close();
		return page;
	}
	
	/**
	 * 删除某聊天对话
	 * @param buddy 好友QQ
	 */
	public synchronized void removeMessages(int buddy) {
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			// Deletes the whole conversation with this buddy for the current user only.
			db.delete("message", "user=? and buddy=?",
					new String[]{mUser, buddy + ""});
			MessageDB.Close();
		}
	}
	
	/**
	 * 删除某群聊对话
	 * @param groupId 群ID
	 */
	public synchronized void removeGroupMessages(int groupId) {
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			db.delete("group_message", "user=? and group_id=?",
					new String[]{mUser, groupId + ""});
			MessageDB.Close();
		}
	}
	
	/**
	 * 删除某条好友消息
	 * @param id 消息的主键
	 */
	public synchronized void removeMessage(int id) {
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			// Matches the primary key alone, with no user filter.
			db.delete("message", "_id=?",
					new String[]{id + ""});
			MessageDB.Close();
		}
	}
	
	/**
	 * 删除某条群消息
	 * @param id 消息的主键
	 */
	public synchronized void removeGroupMessage(int id) {
		if( isMounted() ) {
			SQLiteDatabase db = MessageDB.GetFor(mContext).getSQLiteDatabase();
			db.delete("group_message", "_id=?",
					new String[]{id + ""});
			MessageDB.Close();
		}
	}
}

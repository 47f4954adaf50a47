package com.lanmevan.bean;

import android.database.Cursor;
import android.text.format.DateFormat;

/**
 * 聊天消息
 *
 */
public class QQMessage {
	private int id;
	private int sender;
	private long sendTime;
	private String message;
	private boolean saved;

	public static final String[] PROJECTION = new String[] {
		"_id",
		"sender",
		"content",
		"send_time",
	};

	public QQMessage(int sender, long sendTime, String message) {
		this.sender = sender;
		this.sendTime = sendTime;
		this.message = message;
	}

	public QQMessage(Cursor cursor) {
		this(cursor.getInt(1), cursor.getLong(3), cursor.getString(2));
		this.id = cursor.getInt(0);
	}

	public int getId() {
		return id;
	}

	public int getSender() {
		return sender;
	}

	public long getSendTime() {
		return sendTime;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public String formatSendTime() {
		return DateFormat.format("kk:mm:ss", sendTime).toString();
	}
}

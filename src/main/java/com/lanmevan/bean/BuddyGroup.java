package com.lanmevan.bean;

import android.database.Cursor;

/**
 * 好友分组
 *
 */
public class BuddyGroup {
	private int groupSeq;
	private String groupName;
	private int online;

	public static final String[] PROJECTION = new String[] {
		"group_seq",
		"group_name",
	};

	public BuddyGroup(int groupSeq, String groupName) {
		this.groupSeq = groupSeq;
		this.groupName = groupName;
	}

	public BuddyGroup(Cursor cursor) {
		this(cursor.getInt(0), cursor.getString(1));
	}

	public int getGroupSeq() {
		return groupSeq;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}
}

package com.lanmevan.provider;

import android.net.Uri;

/**
 * 群成员表qqgroup_member
 */
public class QQGroupMemberProvider extends BuddyProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.lanmevan.provider.QQGroupMemberProvider/qqgroup_member");

	public QQGroupMemberProvider() {
		super("qqgroup_member");
	}
}

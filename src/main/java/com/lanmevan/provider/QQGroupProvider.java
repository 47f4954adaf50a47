package com.lanmevan.provider;

import android.net.Uri;

/**
 * 群表qqgroup
 */
public class QQGroupProvider extends BuddyProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.lanmevan.provider.QQGroupProvider/qqgroup");

	public QQGroupProvider() {
		super("qqgroup");
	}
}

package com.lanmevan.provider;

import android.net.Uri;

/**
 * 最近联系人表recent_list
 */
public class RecentListProvider extends BuddyProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.lanmevan.provider.RecentListProvider/recent_list");

	public RecentListProvider() {
		super("recent_list");
	}
}

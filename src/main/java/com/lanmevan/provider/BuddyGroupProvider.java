package com.lanmevan.provider;

import android.net.Uri;

/**
 * 分组表buddy_group
 */
public class BuddyGroupProvider extends BuddyProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.lanmevan.provider.BuddyGroupProvider/buddy_group");

	public BuddyGroupProvider() {
		super("buddy_group");
	}
}

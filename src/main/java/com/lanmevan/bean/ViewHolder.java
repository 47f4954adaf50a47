/*
 * Bundles a list row's text and image views; ChatState writes its unread count into mMessage.
 */
package com.lanmevan.bean;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder
{
	public TextView mTime;
	public TextView mMessage;
	public TextView mUnread;

	public ImageView mUserHead;
	public TextView mNick;
	public TextView mStatus;
	public ImageView imageView;
	public TextView mQQ;
}

/*
 * Binds a list of ChatState entries to rows of the chat_item layout, each showing a head image, a
 * display name and an unread count. getView reuses recycled rows through a ViewHolder kept as the
 * view's tag and reads group data when the entry's type is 2, buddy data otherwise.
 */
package com.lanmevan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.ViewHolder;

import java.util.List;

/******************************************************************************
 * chat table view adapter class.
 *****************************************************************************/
public class ChatAdapter extends BaseAdapter {

	private Context mContext = null;
	/**
	 * The caller's list is kept by reference, so later changes to it show after the adapter is
	 * told its data changed.
	 */
	private List<ChatState> mChatStats = null;

	public ChatAdapter(Context context, List<ChatState> chatState) {
		this.mContext = context;
		this.mChatStats = chatState;
	}

	public List<ChatState> getFriends() {
		return this.mChatStats;
	}

	@Override
	public int getCount() {
		return this.mChatStats.size();
	}

	@Override
	public ChatState getItem(int position) {
		ChatState chat = this.mChatStats.get(position);
		return chat;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(this.mContext);
		ViewHolder holder;
		// A new row is inflated without a parent; storing the holder as its tag lets recycled rows
		// skip the findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_item, null);
			holder = new ViewHolder();
			holder.mNick = (TextView) convertView.findViewById(R.id.nick);
			holder.mUserHead = (ImageView) convertView
					.findViewById(R.id.user_head);
			holder.mMessage = (TextView) convertView.findViewById(R.id.message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChatState chat = getItem(pos);
		// Colours are set on every bind because a recycled row keeps whatever was applied to it
		// before.
		holder.mNick.setTextColor(mContext.getResources().getColor(
				android.R.color.primary_text_dark));
		holder.mMessage.setTextColor(mContext.getResources().getColor(
				android.R.color.primary_text_dark));

		// Type 1 and any type other than 2 both read chat.getBuddy(); only type 2 reads the group.
		// The text is the unread count plus a suffix, e.g. 3 gives "3条新消息".
		if (chat.getType() == 1) {
			QQBuddy buddy = chat.getBuddy();
			holder.mNick.setText(buddy.toString());
			holder.mUserHead.setImageBitmap(buddy.getHeadImage(mContext));
			holder.mMessage.setText(chat.getUnread() + "条新消息");
		} else if (chat.getType() == 2) {
			QQGroup group = chat.getQQGroup();
			holder.mUserHead.setImageBitmap(group.getHeadImage(mContext));
			holder.mNick.setText(group.toString());
			holder.mMessage.setText(chat.getUnread() + "条新消息");
		} else {
			QQBuddy buddy = chat.getBuddy();
			holder.mNick.setText(buddy.toString());

			// buddy head
			holder.mUserHead.setImageBitmap(buddy.getHeadImage(mContext));
			holder.mMessage.setText(chat.getUnread() + "条新消息");
		}

		// An 8 pixel padding on all four sides, applied on each bind.
		convertView.setPadding(8, 8, 8, 8);
		return convertView;
	}

}

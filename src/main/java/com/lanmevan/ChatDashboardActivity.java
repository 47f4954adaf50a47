/*
 * Lets the user switch to another open chat. It builds a list from QQService.mChatStateMap of
 * every chat except the one named by the CHAT_ID extra, shows the list in a Gallery through the
 * inner ChatListAdapter, and returns the tapped chat's id as CHAT_ID with RESULT_OK before
 * finishing. When no other chat exists, a hint text is shown.
 */
package com.lanmevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.ViewHolder;
import com.lanmevan.debug.CrashReportHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/******************************************************************************
 * 聊天dashboard, 选择多个聊天窗口
 *****************************************************************************/
public class ChatDashboardActivity extends Activity {

	Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_dashboard);

		// Install crash handler
		CrashReportHandler.attach(this);

		mIntent = getIntent();
		// 0 when the extra is missing; then a chat is left out only if its own id is 0.
		int chatId = mIntent.getIntExtra("CHAT_ID", 0);

		Map<Integer, ChatState> map = QQService.mChatStateMap;
		List<ChatState> list = new ArrayList<ChatState>();
		// Chats with unread messages are inserted at the front, others appended; e.g. iterating A
		// (2 unread), B (0), C (1) gives [A], [A, B], [C, A, B], so unread chats come first in
		// reverse iteration order.
		for (int id : map.keySet()) {
			if (chatId != id) {
				if (map.get(id).getUnread() > 0) {
					list.add(0, map.get(id));
				} else {
					list.add(map.get(id));
				}
			}
		}

		// An empty list only reveals the hint; the Gallery still receives an empty adapter.
		if (list.size() == 0) {
			TextView v = (TextView) findViewById(R.id.hint_text);
			v.setVisibility(View.VISIBLE);
		}

		ChatListAdapter adapter = new ChatListAdapter(this, list);
		// The Gallery is given at least the full screen width.
		final int screenWidth = getWindowManager().getDefaultDisplay()
				.getWidth();
		Gallery g = (Gallery) findViewById(R.id.gallery);
		g.setMinimumWidth(screenWidth);
		g.setAdapter(adapter);
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos,
					long id) {
				// The item comes from the adapter, so the tapped position maps into the reordered
				// list rather than the map.
				ChatState chat = (ChatState) av.getAdapter()
						.getItem(pos);
				setResult(Activity.RESULT_OK,
						new Intent().putExtra("CHAT_ID",
								chat.getId()));
				finish();
			}
		});
	}

	/**
	 * Binds rows like ChatAdapter, but takes colours and head images from the enclosing activity
	 * and sets no padding.
	 */
	public class ChatListAdapter extends BaseAdapter {

		private Context mContext = null;
		private List<ChatState> mChatStats = null;

		public ChatListAdapter(Context context, List<ChatState> chatState) {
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
			// Ids are positions in the reordered list, not chat ids; the click handler reads
			// getId() from the item instead.
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(this.mContext);
			ViewHolder holder;
			// Recycled Gallery views carry their ViewHolder as the tag, so only new views run
			// findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chat_item, null);
				holder = new ViewHolder();
				holder.mNick = (TextView) convertView.findViewById(R.id.nick);
				holder.mUserHead = (ImageView) convertView
						.findViewById(R.id.user_head);
				holder.mMessage = (TextView) convertView
						.findViewById(R.id.message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ChatState chat = getItem(pos);
			holder.mNick.setTextColor(getResources().getColor(
					android.R.color.primary_text_dark));
			holder.mMessage.setTextColor(getResources().getColor(
					android.R.color.primary_text_dark));

			// Type 2 reads the group; type 1 and every other type read the buddy, each with the
			// unread count followed by a suffix meaning new messages.
			if (chat.getType() == 1) {
				QQBuddy buddy = chat.getBuddy();
				holder.mNick.setText(buddy.toString());
				holder.mUserHead.setImageBitmap(buddy
						.getHeadImage(ChatDashboardActivity.this));
				holder.mMessage.setText(chat.getUnread() + "条新消息");
			} else if (chat.getType() == 2) {
				QQGroup group = chat.getQQGroup();
				holder.mUserHead.setImageBitmap(group
						.getHeadImage(ChatDashboardActivity.this));
				holder.mNick.setText(group.toString());
				holder.mMessage.setText(chat.getUnread() + "条新消息");
			} else {
				QQBuddy buddy = chat.getBuddy();
				holder.mNick.setText(buddy.toString());

				// buddy head
				holder.mUserHead.setImageBitmap(buddy
						.getHeadImage(ChatDashboardActivity.this));
				holder.mMessage.setText(chat.getUnread() + "条新消息");
			}

			return convertView;
		}

	}
}

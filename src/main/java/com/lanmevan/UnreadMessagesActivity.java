package com.lanmevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQMessage;
import com.lanmevan.bean.ViewHolder;
import com.lanmevan.debug.CrashReportHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/******************************************************************************
 * 未读消息, 列出所有会话, 有未读消息的在前
 *****************************************************************************/
public class UnreadMessagesActivity extends Activity {

	private int myQQ;
	private List<ChatState> mChats = new ArrayList<ChatState>();
	private MessageListAdapter mAdapter;
	private Html.ImageGetter mImageGetter;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				finish();
				break;
			case QQService.MESSAGE_RECIEVED_MESSAGE:// 收到新消息
				refresh();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unread_messages);
		setTitle(R.string.title_messages);

		CrashReportHandler.attach(this);

		if (QQService.mChatStateMap == null) {
			finish();
			return;
		}

		myQQ = getIntent().getIntExtra("myQQ", 0);
		mImageGetter = new FaceImageGetter(this);
		mAdapter = new MessageListAdapter();
		ListView listView = (ListView) findViewById(R.id.message_list_view);
		listView.setEmptyView(findViewById(R.id.hint_text));
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				ChatState chat = mAdapter.getItem(pos);
				Intent intent;
				if (chat.getType() == 1) {
					intent = new Intent(UnreadMessagesActivity.this, ChatWindowActivity.class)
							.putExtra("buddyQQ", chat.getBuddy().getQQ());
				} else if (chat.getType() == 2) {
					intent = new Intent(UnreadMessagesActivity.this, GroupChatWindowActivity.class)
							.putExtra("groupId", chat.getQQGroup().getClusterId());
				} else {
					intent = new Intent(UnreadMessagesActivity.this, TempChatWindowActivity.class)
							.putExtra("buddyQQ", chat.getBuddy().getQQ())
							.putExtra("groupId", chat.getGroupId());
				}
				startActivity(intent.putExtra("myQQ", myQQ));
			}
		});

		aQQActivity.removeHandler(0);
		aQQActivity.bindHandler(0, mHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		QQService.handlers.values().remove(mHandler);
		super.onDestroy();
	}

	private void refresh() {
		mChats.clear();
		int unread = 0;
		for (ChatState chat : QQService.mChatStateMap.values()) {
			if (chat.getUnread() > 0) {
				mChats.add(0, chat);
				unread++;
			} else {
				mChats.add(chat);
			}
		}
		// 有未读消息的会话按最后一条消息的时间排列，最新的在前
		Collections.sort(mChats.subList(0, unread), new Comparator<ChatState>() {
			public int compare(ChatState a, ChatState b) {
				return Long.compare(lastTime(b), lastTime(a));
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	private static long lastTime(ChatState chat) {
		List<QQMessage> messages = chat.getMessages();
		return messages.get(messages.size() - 1).getSendTime();
	}

	private class MessageListAdapter extends BaseAdapter {

		public int getCount() {
			return mChats.size();
		}

		public ChatState getItem(int pos) {
			return mChats.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(UnreadMessagesActivity.this)
						.inflate(R.layout.message_item, null);
				holder = new ViewHolder();
				holder.mUserHead = (ImageView) convertView.findViewById(R.id.user_head);
				holder.mNick = (TextView) convertView.findViewById(R.id.nick);
				holder.mUnread = (TextView) convertView.findViewById(R.id.unread);
				holder.mMessage = (TextView) convertView.findViewById(R.id.recent_message);
				holder.mTime = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ChatState chat = getItem(pos);
			holder.mUserHead.setImageBitmap(chat.getType() == 2 ? chat.getQQGroup()
					.getHeadImage(UnreadMessagesActivity.this) : chat.getBuddy()
					.getHeadImage(UnreadMessagesActivity.this));
			holder.mNick.setText(chat.getName());
			holder.mUnread.setText("(" + chat.getUnread() + ")");
			String message = chat.getLastMessage();
			if (message == null) {
				holder.mMessage.setText("");
				holder.mTime.setText("");
			} else {
				holder.mMessage.setText(Html.fromHtml(message, mImageGetter, null));
				holder.mTime.setText(chat.getUpdateTime());
			}
			return convertView;
		}
	}
}

/*
 * Shows and drives a group chat on top of BaseChatWindowActivity, using mQQGroup for the group and
 * its members and mChatState for the conversation. showMessages draws each message under its
 * sender and seeds an empty conversation from stored group history. sendImMessage only sends and
 * never touches mChatState. Ending the chat removes it from QQService.mChatStateMap, can save the
 * messages in the background, and finishes.
 */
package com.lanmevan;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQGroupMember;
import com.lanmevan.bean.QQMessage;
import com.lanmevan.provider.QQMessageDao;
import com.lanmevan.util.HtmlUtils;

import java.util.List;

public class GroupChatWindowActivity extends BaseChatWindowActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mCloseBtn != null)
			mCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					QQService.mChatStateMap.remove(mChatState.getId());
					setResult(RESULT_CANCELED);
					if (mSharedPref.getBoolean("auto_save_messages_preference", true))
						new SaveMessagesTask().execute(mChatState.getMessages());
					finish();
					// Only a window opened from a notification returns to the unread messages
					// screen afterwards.
					if (fromNotification)
						startActivity(new Intent(GroupChatWindowActivity.this, UnreadMessagesActivity.class).putExtra(
								"myQQ", myQQ));
				}
			});
	}

	@Override
	protected void showMessages() {
		List<QQMessage> qqMessages = mChatState.getMessages();
		if (qqMessages.size() == 0 && showRecentMsg) {
			QQMessageDao dao = new QQMessageDao(this, myQQ);
			List<QQMessage> recentMessages = dao.getRecentGroupMessages(mGroupId);
			// Walks the stored list backwards, so stored [a, b, c] reaches mChatState as c, b, a.
			// Each message is marked saved first.
			for (int i = recentMessages.size(); i > 0; i--) {
				QQMessage msg = recentMessages.get(i - 1);
				msg.setSaved(true);
				mChatState.addMessage(msg, false);
			}
		}
		for (QQMessage qqMessage : qqMessages) {
			// Own messages are drawn as myself. Any other sender is looked up among the group's
			// members.
			if (qqMessage.getSender() == myQQ) {
				insertChat(myself, qqMessage.getMessage(), qqMessage.getSendTime(), true);
			} else {
				QQGroupMember buddy = mQQGroup.getMember(qqMessage.getSender());
				// An unknown sender gets a member built from just its QQ number. It is added to
				// mQQGroup, so later lookups find that same object.
				if (buddy == null) {
					buddy = new QQGroupMember(qqMessage.getSender());
					mQQGroup.addMember(buddy);
				}
				insertChat(buddy, qqMessage.getMessage(), qqMessage.getSendTime(), false);
			}
		}
	}

	@Override
	protected void sendImMessage() {
		if (QQService.user != null && QQService.user.isLoggedIn()) {
			String msg = Html.toHtml(mEditText.getText());
			msg = msg.replaceAll("<p>", "").replaceAll("</p>", "").replaceAll("\n", "");
			// Unlike the one-to-one window, the text goes through HtmlUtils.encodeCesToChars and
			// is sent as a string without an Html.fromHtml pass.
			msg = HtmlUtils.encodeCesToChars(msg);
			// face images are sent as "/name" codes
			QQService.client.im_SendCluster(mQQGroup.getClusterId(), msg.replaceAll("<img src=\"", "/").replaceAll(
					"\">", ""));
			// Nothing is drawn or added to mChatState here. The input is cleared only when logged
			// in.
			mEditText.setText("");
		} else {
			Toast.makeText(this, R.string.hint_not_login, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves through saveGroupMessages, reading the conversation id from mChatState when the task
	 * runs. It always returns null.
	 */
	private class SaveMessagesTask extends AsyncTask<List<QQMessage>, Integer, Long> {
		@Override
		protected Long doInBackground(List<QQMessage>... params) {
			QQMessageDao dao = new QQMessageDao(GroupChatWindowActivity.this, myQQ);
			dao.saveGroupMessages(mChatState.getId(), params[0], true);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChatState.currentChatId = mChatState.getId();
		// Notification 1 is cancelled only when QQService's current group notification has this
		// cluster id.
		if (QQService.curNotificationQQGroup == mQQGroup.getClusterId()) {
			NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notifManager.cancel(QQService.NOTIFICATION_QQGROUP_CHAT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu_group_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_change_conversation:
			if (mSlidingDrawer.isOpened()) {
				mSlidingDrawer.animateClose();
			} else {
				// Lists getChatList(mGroupId) in the drawer and shows the hint text when that list
				// is empty.
				ChatAdapter adapter = new ChatAdapter(this, getChatList(mGroupId));
				if (adapter.getCount() == 0)
					mHintText.setVisibility(View.VISIBLE);
				else
					mHintText.setVisibility(View.GONE);
				mGridview.setAdapter(adapter);
				mSlidingDrawer.animateOpen();
			}
			break;
		case R.id.menu_faces:
			startActivityForResult(new Intent(this, QQFaceActivity.class), 4);
			break;
		case R.id.menu_message_history:
			Intent intent = new Intent(this, QQMessageActivity.class);
			intent.putExtra("user", myQQ);
			// History gets mChatState's id as groupId, while the member list and group info below
			// get the cluster id.
			intent.putExtra("groupId", mChatState.getId());
			intent.putExtra("isGroup", true);
			startActivity(intent);
			break;
		case R.id.menu_end_conversation:
			// The map entry is removed by cluster id. This teardown does not open the unread
			// messages screen.
			QQService.mChatStateMap.remove(mQQGroup.getClusterId());
			setResult(RESULT_CANCELED);
			if (mSharedPref.getBoolean("auto_save_messages_preference", true))
				new SaveMessagesTask().execute(mChatState.getMessages());
			finish();
			break;
		case R.id.menu_group_members:
			Intent intent_g = new Intent(this, GroupMemberListActivity.class);
			intent_g.putExtra("groupId", mQQGroup.getClusterId());
			intent_g.putExtra("myQQ", myQQ);
			startActivity(intent_g);
			break;

		case R.id.menu_qqgroup_info:
			Intent intent_qqg = new Intent(this, QQGroupInfoActivity.class);
			intent_qqg.putExtra("groupId", mQQGroup.getClusterId());
			startActivity(intent_qqg);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}

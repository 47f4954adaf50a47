/*
 * Shows and drives a one-to-one chat with a single buddy on top of BaseChatWindowActivity, which
 * supplies the views, the preferences and the shared mChatState. showMessages draws mChatState and
 * seeds it from stored history when it is empty. sendImMessage and the shake item each draw their
 * message and append it to mChatState. Ending the chat drops the buddy's entry from
 * QQService.mChatStateMap, can save the messages through a background SaveMessagesTask, and
 * finishes.
 */
package com.lanmevan;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQMessage;
import com.lanmevan.provider.QQMessageDao;

import edu.tsinghua.lumaqq.qq.Util;

import java.util.Calendar;
import java.util.List;

public class ChatWindowActivity extends BaseChatWindowActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mCloseBtn != null)
			mCloseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The map is keyed by the buddy's QQ number, and the messages are still handed
					// to the save task below.
					QQService.mChatStateMap.remove(mBuddy.getQQ());
					setResult(RESULT_CANCELED);
					if (mSharedPref.getBoolean("auto_save_messages_preference", true))
						new SaveMessagesTask().execute(mChatState.getMessages());
					finish();
					// Only a window opened from a notification starts the unread messages screen
					// for myQQ after finishing.
					if (fromNotification)
						startActivity(new Intent(ChatWindowActivity.this, UnreadMessagesActivity.class).putExtra("myQQ",
								myQQ));
				}
			});
	}

	@Override
	protected void showMessages() {
		List<QQMessage> qqMessages = mChatState.getMessages();
		if (qqMessages.size() == 0 && showRecentMsg) {
			QQMessageDao dao = new QQMessageDao(this, myQQ);
			List<QQMessage> recentMessages = dao.getRecentMessages(senderQQ);
			// History is loaded only into an empty conversation. The list is walked from its end,
			// so stored [a, b, c] reaches mChatState as c, b, a. Each message is marked saved
			// before it is added.
			for (int i = recentMessages.size(); i > 0; i--) {
				QQMessage msg = recentMessages.get(i - 1);
				msg.setSaved(true);
				mChatState.addMessage(msg, false);
			}
		}
		for (QQMessage qqMessage : qqMessages)
			insertChat(mBuddy, qqMessage.getMessage(), qqMessage.getSendTime(), qqMessage.getSender() == myQQ);
	}

	@Override
	protected void sendImMessage() {
		if (QQService.user != null && QQService.user.isLoggedIn()) {
			// Converting to HTML keeps face images as img tags. Stripping paragraph tags and
			// newlines leaves one inline fragment.
			String msg = Html.toHtml(mEditText.getText());
			msg = msg.replaceAll("<p[^>]*>", "").replaceAll("</p>", "").replaceAll("\n", "");
			long now = Calendar.getInstance().getTimeInMillis();
			// The view and mChatState get the HTML. The sent text has each img tag turned into a
			// slash code and is passed through Html.fromHtml, so <img src="14">hi goes out as
			// /14hi.
			insertChat(mBuddy, msg, now, true);
			// face images are sent as "/name" codes
			QQService.client.im_Send(
					mBuddy.getQQ(),
					Util.getBytes(Html.fromHtml(msg.replaceAll("<img src=\"", "/").replaceAll("\">", "")).toString()));
			QQMessage qqMessage = new QQMessage(myQQ, now, msg);
			mChatState.addMessage(qqMessage, false);
			// The input is cleared only when logged in; otherwise a toast is shown and the typed
			// text stays.
			mEditText.setText("");
		} else {
			Toast.makeText(this, R.string.hint_not_login, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the conversation's messages through QQMessageDao off the UI thread. The result is
	 * always null, and the progress and completion hooks do nothing.
	 */
	private class SaveMessagesTask extends AsyncTask<List<QQMessage>, Integer, Long> {
		@Override
		protected Long doInBackground(List<QQMessage>... params) {
			QQMessageDao dao = new QQMessageDao(ChatWindowActivity.this, myQQ);
			// The conversation id is read from mChatState when the task runs. The list is the one
			// passed to execute.
			dao.saveMessages(mChatState.getId(), params[0], true);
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
		// Notification 2 is cancelled only when QQService's current notification belongs to this
		// buddy.
		if (QQService.curNotificationQQ == mBuddy.getQQ()) {
			NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notifManager.cancel(QQService.NOTIFICATION_FRIEND_CHAT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_change_conversation:
			// Toggles the drawer. On opening, it lists getChatList(senderQQ) and shows the hint
			// text when that list is empty.
			if (mSlidingDrawer.isOpened()) {
				mSlidingDrawer.animateClose();
			} else {
				ChatAdapter adapter = new ChatAdapter(this, getChatList(senderQQ));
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
		case R.id.menu_shake:
			QQService.client.im_sendShake(mBuddy.getQQ());
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Timings are in milliseconds: wait 800, buzz 100, wait 400, buzz 100. Repeat index -1
			// plays the pattern once.
			long[] pattern = { 800, 100, 400, 100 };
			vibrator.vibrate(pattern, -1);
			long now = Calendar.getInstance().getTimeInMillis();
			String message = "发送了一个窗口抖动。";
			insertChat(mBuddy, message, now, true);
			QQMessage qqMessage = new QQMessage(myQQ, now, message);
			mChatState.addMessage(qqMessage, false);
			break;
		case R.id.menu_buddy_info:
			Intent intent = new Intent(this, BuddyInfoActivity.class);
			intent.putExtra("qq", mBuddy.getQQ());
			startActivity(intent);
			break;
		case R.id.menu_message_history:
			intent = new Intent(this, QQMessageActivity.class);
			intent.putExtra("user", myQQ);
			intent.putExtra("buddy", mBuddy.getQQ());
			intent.putExtra("sender", mBuddy.toString());
			intent.putExtra("isGroup", false);
			startActivity(intent);
			break;
		case R.id.menu_end_conversation:
			// Same teardown as the close button, but it does not open the unread messages screen.
			QQService.mChatStateMap.remove(mBuddy.getQQ());
			setResult(RESULT_CANCELED);
			if (mSharedPref.getBoolean("auto_save_messages_preference", true))
				new SaveMessagesTask().execute(mChatState.getMessages());
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}

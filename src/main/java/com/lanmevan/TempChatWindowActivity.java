/*
 * Runs a temporary chat with a member of cluster mGroupId on top of BaseChatWindowActivity.
 * Sending needs two values in the ChatState: a temp session token, requested in onCreate when
 * absent, and auth info, requested on the first send. While a request is pending, the send button
 * is disabled, and sendImMessage re-enables it. Closing the window or ending the conversation
 * removes the ChatState from QQService.mChatStateMap and, by preference, saves its messages on a
 * background task.
 */
package com.lanmevan;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQMessage;
import com.lanmevan.provider.QQMessageDao;

import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.packets.out.AuthInfoOpPacket;
import edu.tsinghua.lumaqq.qq.packets.out._09.ClusterGetTempSessionPacket;

import java.util.Calendar;
import java.util.List;

public class TempChatWindowActivity extends BaseChatWindowActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The close button is wired only when the base layout provides it.
		if (mCloseBtn != null) {
			mCloseBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					QQService.mChatStateMap.remove(mBuddy.getQQ());
					TempChatWindowActivity.this.setResult(RESULT_CANCELED);
	                
	                // 根据设置参数保存最近消息
	    			if (mSharedPref.getBoolean("auto_save_messages_preference", true)){
	    				// The preference defaults to true, so messages are saved unless the user
	    				// turned it off.
	    				new SaveMessagesTask().execute(mChatState.getMessages());
	    			}
	    			
	                finish();

	                // 如果是从通知启动的，关闭后打开未读消息窗口
	                if (fromNotification) {
	                	Intent newIntent = new Intent(TempChatWindowActivity.this, UnreadMessagesActivity.class)
	                		.putExtra("myQQ", myQQ);
						startActivity(newIntent);
	                }
				}
				
			});
		}
		
		mSendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// message大于零才发送
				if (mEditText.getText().length() > 0) {
					byte[] authInfo = mChatState.getAuthInfo();
					if (authInfo == null) {
						getAuthInfo();
					} else {
						sendImMessage();
					}
				}
			}
		});
		
		mEditText.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter sends only when enter2send is set; the DOWN event is consumed, while UP
                // and other keys pass through.
                boolean hasEnterConsumed = false;
                //判断是否是“Enter”键
                if (keyCode == KeyEvent.KEYCODE_ENTER && enter2send) {
                    //判断是否是“DOWN”事件
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    	// message大于零才发送
        				if (mEditText.getText().length() > 0) {
        					byte[] authInfo = mChatState.getAuthInfo();
        					if (authInfo == null) {
        						getAuthInfo();
        					} else {
        						sendImMessage();
        					}
        				}
                    	hasEnterConsumed = true;
                    }
                }
                return hasEnterConsumed;
            }
        });
		
		// 如果当前tempSessionToken为null，向服务器请求临时会话
		if (mChatState.getTempSessionToken() == null) {
			// 发送获取临时会话请求包
			ClusterGetTempSessionPacket out = new ClusterGetTempSessionPacket(QQService.user);
			out.setBuddyQQ(senderQQ);
			out.setClusterId(mGroupId);
			QQService.client.sendPacket(out);
			// 在获取TempSession过程中，禁用发送按钮
			mSendButton.setEnabled(false);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanmevan.BaseChatWindowActivity#showMessages()
	 */
	@Override
	protected void showMessages() {
		// 显示消息
		List<QQMessage> messages = mChatState.getMessages();		
		// if the messages list is empty, the code below will be executed.
		if (messages.size() == 0 && showRecentMsg) {
			// 加载最近消息
			QQMessageDao dao = new QQMessageDao(this, myQQ);
			// When the chat state holds no messages and showRecentMsg is set, recent messages from
			// storage are added, walking from the last index down. For 3 recent messages the
			// indexes are 2, 1, 0.
			List<QQMessage> rMessages = dao.getRecentMessages(senderQQ);
			// 从最后一个开始遍历
			for (int i = rMessages.size(); i > 0; i--) {
				QQMessage message = rMessages.get(i - 1);
				// 保证不再次保存
				message.setSaved(true);
				mChatState.addMessage(message, false);
			}
		}

		for (QQMessage message : messages) {
			// The last argument marks a message as one's own when its sender is myQQ.
			insertChat(mBuddy, message.getMessage(), message.getSendTime(),
					message.getSender() == myQQ);
		}
	}
	
	/**
	 * 发送获取认证信息请求包
	 */
	private void getAuthInfo() {
		// 在send消息前，先发送getAuthPacket
		AuthInfoOpPacket out = new AuthInfoOpPacket(QQService.user);
		out.setTo(mBuddy.getQQ());
		// 该是数临时会话，要设置本地isTemp为true
		out.setTemp(true);
		out.setSubCommand((byte) 1);
		QQService.client.sendPacket(out);

		mSendButton.setEnabled(false);
	}
	
	/**
	 * 发送聊天信息包
	 */
	@Override
	protected void sendImMessage() {
		// 如果没登录
		if (null == QQService.user || !QQService.user.isLoggedIn()) {
			Toast.makeText(this, R.string.hint_not_login, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String message = Html.toHtml(mEditText.getText());
		// 去除无用标签
		message = message.replaceAll("<p[^>]*>", "").replaceAll("</p>", "").replaceAll("\n", "");
		long sendTime = Calendar.getInstance().getTimeInMillis();
		insertChat(mBuddy, message, sendTime, true);
		// 将编写的html代码转换为文本，<img src="xxx">替换为/xxx
		QQService.client.im_SendTemp(mBuddy.getQQ(),
				Util.getBytes(Html.fromHtml(message.replaceAll("<img src=\"", "/").replaceAll("\">", "")).toString()), mChatState.getTempSessionToken(), mChatState.getAuthInfo());
		QQMessage qqMessage = new QQMessage(myQQ, sendTime, message);
		mChatState.addMessage(qqMessage, false);
		
		// clear the editor
		mEditText.setText("");
		mSendButton.setEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 记录当前id
		ChatState.currentChatId = mChatState.getId();
		if (QQService.curNotificationQQ == mBuddy.getQQ()) {
			// 取消系统通知栏上的图标
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(QQService.NOTIFICATION_FRIEND_CHAT);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_chat, mMenu);
		// The shake item is hidden in temporary chats.
		mMenu.findItem(R.id.menu_shake).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_change_conversation:// 切换联系人
			// The drawer toggles; each opening rebuilds the contact grid from
			// getChatList(senderQQ), and the hint shows when that list is empty.
			if (mSlidingDrawer.isOpened()) {
				mSlidingDrawer.animateClose();
			} else {
				ChatAdapter adapter = new ChatAdapter(this,
						getChatList(senderQQ));
				if (adapter.getCount() == 0)// 没有可切换的联系人时显示提示
					mHintText.setVisibility(View.VISIBLE);
				else
					mHintText.setVisibility(View.GONE);
				mGridview.setAdapter(adapter);

				mSlidingDrawer.animateOpen();// 打开抽屉
			}
			break;

		case R.id.menu_faces:
			// 启动表情选择窗口
			startActivityForResult(new Intent(this, QQFaceActivity.class), 4);
			break;
		case R.id.menu_buddy_info:// 查看用户信息
			Intent infoIntent = new Intent(this, BuddyInfoActivity.class);
			infoIntent.putExtra("qq", mBuddy.getQQ());
			// 传入群组号
			infoIntent.putExtra("groupId", mGroupId);
			startActivity(infoIntent);
			break;
		case R.id.menu_message_history:
			Intent intent = new Intent(this, QQMessageActivity.class);
			intent.putExtra("user", myQQ);
			intent.putExtra("buddy", mBuddy.getQQ());
			intent.putExtra("sender", mBuddy.toString());
			intent.putExtra("isGroup", false);
			startActivity(intent);
			break;
		case R.id.menu_end_conversation:// 结束会话
			// Same cleanup as the close button, without opening the unread messages list.
			QQService.mChatStateMap.remove(mBuddy.getQQ());
			setResult(RESULT_CANCELED);
			
			// 根据设置参数保存最近消息
			if (mSharedPref.getBoolean("auto_save_messages_preference", true)){
				new SaveMessagesTask().execute(mChatState.getMessages());
			}
			
			finish();
			break;
		}
		// Every item also passes through to the superclass handler.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves messages[0] under the chat state's ID with the flag true, off the UI thread; it
	 * reports no progress and returns null.
	 */
	private class SaveMessagesTask extends AsyncTask<List<QQMessage>, Integer, Long> {
		@Override
		protected Long doInBackground(List<QQMessage>... messages) {
			QQMessageDao dao = new QQMessageDao(TempChatWindowActivity.this, myQQ);
			dao.saveMessages(mChatState.getId(), messages[0], true);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {}

		@Override
		protected void onPostExecute(Long result) {}
	}
}

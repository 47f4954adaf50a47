/*
 * Base activity for the chat screen shared by buddy, group and temporary-session windows;
 * subclasses supply showMessages and sendImMessage. onCreate looks up the ChatState for the
 * intent's id in QQService.mChatStateMap and builds a scrolling column of message rows. It also
 * binds mHandler with aQQActivity under the buddy or cluster id so incoming events reach this
 * window. mHandler and subclasses call insertChat, which inflates one row per message, appends it
 * at mPositon and scrolls to the bottom. The sliding drawer lists the other open chats; picking
 * one, or a result for request code 3, starts the matching window and finishes this one.
 */
package com.lanmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Contacts.People;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.ContextMenuItem;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.util.Regex;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in.AuthInfoOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ClusterCommandReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 所有ChatWindowActivity的基类。
 * 
 */
public abstract class BaseChatWindowActivity extends Activity {
	/**
	 * Chat partner for chat types 1 and 3; mQQGroup is set instead only for type 2.
	 */
	protected QQBuddy mBuddy;
	protected QQGroup mQQGroup;
	protected ChatState mChatState;
	/**
	 * senderQQ and mGroupId come from the "buddyQQ" and "groupId" extras, defaulting to 0; myQQ
	 * picks myself out of QQService.mBuddyMap and marks the user's own group messages.
	 */
	protected int mGroupId, senderQQ, myQQ;
	protected QQBuddy myself;

	protected Menu mMenu;
	/**
	 * Incremented after every insertChat, so rows keep arrival order at indexes 0, 1, 2 and
	 * onward.
	 */
	protected int mPositon = 0; // 插入消息的位置
	/**
	 * isGroupChat is set per chat type in onCreate; isBubble, showHead, enter2send and
	 * showRecentMsg come from the default shared preferences there.
	 */
	protected boolean fromNotification, isGroupChat, isBubble, showHead,
			enter2send, showRecentMsg;// 判断是否是从通知栏档过来的
	protected SharedPreferences mSharedPref;
	protected ScrollView mScrollView;
	protected LinearLayout mLinearLayout;
	protected ImageView mBuddyHead;
	protected TextView mBuddyName, mBuddySignature;
	protected EditText mEditText;
	protected Button mSendButton;
	protected View mCloseBtn, mEmotionBtn, mHintText;
	protected SlidingDrawer mSlidingDrawer;
	protected GridView mGridview;
	protected ProgressBar mProgressBar;
	/**
	 * A FaceImageGetter that resolves img tags, shared by insertChat and the face insertion in
	 * onActivityResult.
	 */
	protected Html.ImageGetter mImageGetter;
	
	/**
	 * Created on the thread that builds the activity and dispatched on msg.what. Event cases cast
	 * msg.obj to QQEvent and its source to the packet class named below, so any other object
	 * throws ClassCastException.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A code of -1 closes the window.
			case -1:
				BaseChatWindowActivity.this.finish();
				break;
			// Both codes are shown as one-to-one messages from mBuddy; header type 0xAF shows the
			// shake notice string instead of parsed content.
			case 16388:
			case 16398: {
				QQEvent event = (QQEvent) msg.obj;
				ReceiveIMPacket in = (ReceiveIMPacket) event.getSource();
				switch (in.normalHeader.type) {
				case 0xAF: // 抖动
					insertChat(mBuddy, getResources().getString(
							R.string.info_im_shake), in.normalHeader.sendTime,
							false);
					break;
				default:
					String content = Utils.parseIMMessage(
							BaseChatWindowActivity.this,
							in.normalIM.messages);
					// A replyType of 2 prefixes the auto-reply label to the parsed text.
					if (in.normalIM.replyType == 2)
						content = "[自动回复]" + content;
					insertChat(mBuddy, content, in.normalHeader.sendTime,
							false);
					break;
				}
				break;
			}
			// A group message whose sender equals myQQ is drawn as outgoing with myself; any other
			// sender is looked up in mQQGroup and drawn as incoming.
			case 16384: {
				QQEvent event = (QQEvent) msg.obj;
				ReceiveIMPacket in = (ReceiveIMPacket) event.getSource();
				if (in.clusterIM.sender == myQQ) {
					insertChat(
							myself,
							Utils.parseIMMessage(BaseChatWindowActivity.this, in.clusterIM.messages),
							in.clusterIM.sendTime, true);
				} else {
					insertChat(
							mQQGroup.getMember(in.clusterIM.sender),
							Utils.parseIMMessage(BaseChatWindowActivity.this, in.clusterIM.messages),
							in.clusterIM.sendTime, false);
				}
				break;
			}
			// Stores the returned auth info in mChatState, then calls sendImMessage.
			case 12318: {
				QQEvent event = (QQEvent) msg.obj;
				AuthInfoOpReplyPacket in = (AuthInfoOpReplyPacket) event
						.getSource();
				mChatState.setAuthInfo(in.authInfo);
				sendImMessage();
				break;
			}
			// Stores the temporary session token and re-enables the send button.
			case 64: {
				QQEvent event = (QQEvent) msg.obj;
				ClusterCommandReplyPacket in = (ClusterCommandReplyPacket) event
						.getSource();
				mChatState.setTempSessionToken(in.tempSessionToken);
				mSendButton.setEnabled(true);
				break;
			}
			// msg.obj is the QQ number whose head changed. The local senderQQ shadows the field,
			// hence the qualified comparison, and only this window's partner is refreshed.
			case QQService.MESSAGE_REFRESH_BUDDY_HEAD: {
				int senderQQ = (Integer) msg.obj;
				if (senderQQ == BaseChatWindowActivity.this.senderQQ) {
					mBuddyHead.setImageBitmap(mBuddy
							.getHeadImage(BaseChatWindowActivity.this));
				}
				break;
			}
			}
		}
	};

	// 使scrollview滑到底端
	protected Runnable scrollToBottom = new Runnable() {
		public void run() {
			// Offset is content height minus viewport height; for example 1200 minus 800 scrolls
			// to 400. It is zero or negative when the content fits, and then no scroll happens.
			int off = mLinearLayout.getMeasuredHeight() - mScrollView.getHeight();
			if (off > 0) {
				mScrollView.scrollTo(0, off);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_window);

		CrashReportHandler.attach(this);

		if (QQService.mChatStateMap == null) { // 如果会话列表为空，则返回
			// finish() does not end onCreate, so the return is needed to skip the setup below.
			finish();
			return;
		}

		// A group window is opened with only groupId. Temporary sessions carry both extras, so
		// they fall to the senderQQ key.
		Intent intent = getIntent();
		senderQQ = intent.getIntExtra("buddyQQ", 0);
		mGroupId = intent.getIntExtra("groupId", 0);

		if (mGroupId > 0 && senderQQ == 0) { // 如果是群消息
			mChatState = QQService.mChatStateMap.get(mGroupId);
		} else { // 如果是来自好友或者临时会话
			mChatState = QQService.mChatStateMap.get(senderQQ);
		}

		if (mChatState == null) {
			finish();
			return;
		} else {
			// Opening the window clears the chat's new-message counter.
			mChatState.resetNewMessageCount();
		}

		myQQ = intent.getIntExtra("myQQ", 0);
		myself = QQService.mBuddyMap.get(myQQ);
		fromNotification = intent.getBooleanExtra("fromNotification", false);

		mImageGetter = new FaceImageGetter(this);

		mSharedPref = PreferenceManager
				.getDefaultSharedPreferences(BaseChatWindowActivity.this);
		// Bubble layouts are used only when the stored view preference starts with the bubble
		// label; the default value leaves isBubble false.
		isBubble = mSharedPref.getString("chat_view_preference", "默认")
				.startsWith("泡泡");
		showHead = mSharedPref.getBoolean("chat_show_head_preference", true);
		enter2send = mSharedPref.getBoolean("chat_enter2send_preference", true);
		showRecentMsg = mSharedPref.getBoolean("recent_messages_preference", true);

		// The message column is built in code as a MyScrollView holding a vertical LinearLayout,
		// placed above R.id.TableLayout01 in the layout.
		mScrollView = new MyScrollView(this);
		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mScrollView.addView(mLinearLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.TableLayout01);

		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout);
		mRelativeLayout.addView(mScrollView, params);			
		// Inflated with no parent and added after the scroll view, so the drawer is drawn over it.
		View slidingDrawer = LayoutInflater.from(this).inflate(R.layout.sliding_drawer, null);
		mRelativeLayout.addView(slidingDrawer);

		mBuddyHead = (ImageView) findViewById(R.id.buddy_head);
		mBuddyName = (TextView) findViewById(R.id.buddy_name);
		mBuddySignature = (TextView) findViewById(R.id.buddy_signature);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mEditText = (EditText) findViewById(R.id.TextSend);
		mSendButton = (Button) findViewById(R.id.ButtonSend);
		mCloseBtn = findViewById(R.id.btn_close);
		mEmotionBtn = findViewById(R.id.btn_emotion);
		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		mGridview = (GridView) findViewById(R.id.grid_view);
		mHintText = findViewById(R.id.hint_text);
		
		// Every listed case removes any handler already bound under the same id before binding
		// mHandler, then records the chat through addRecentObject. Any other type leaves both
		// mBuddy and mQQGroup null.
		switch (mChatState.getType()) {
		case 1: // 好友
			isGroupChat = false;
			mBuddy = mChatState.getBuddy();
			this.setTitle("与" + mBuddy.toString() + "<" + mBuddy.getQQ() + ">聊天");
			aQQActivity.removeHandler(mBuddy.getQQ());
			aQQActivity.bindHandler(mBuddy.getQQ(), mHandler);
			mBuddyHead.setImageBitmap(mBuddy.getHeadImage(this));
			mBuddyName.setText(mBuddy.toString());
			mBuddySignature.setText(mBuddy.getSignature());
			QQService.addRecentObject(mBuddy.getQQ(), mBuddy);
			break;
		case 2: // 群
			isGroupChat = true;
			mQQGroup = mChatState.getQQGroup();
			this.setTitle(mQQGroup.toString());
			aQQActivity.removeHandler(mQQGroup.getClusterId());
			aQQActivity.bindHandler(mQQGroup.getClusterId(), mHandler);
			mBuddyHead.setImageBitmap(mQQGroup.getHeadImage(this));
			mBuddyName.setText(mQQGroup.toString());
			mBuddySignature.setText(mQQGroup.getDescription());
			QQService.addRecentObject(mQQGroup.getClusterId(), mQQGroup);
			break;
		case 3: // 临时会话
			isGroupChat = false;
			mBuddy = mChatState.getBuddy();
			// A temporary session stores the group id on the buddy.
			mBuddy.setClusterId(mGroupId);
			this.setTitle("与" + mBuddy.toString() + "<" + mBuddy.getQQ() + ">聊天");
			aQQActivity.removeHandler(mBuddy.getQQ());
			aQQActivity.bindHandler(mBuddy.getQQ(), mHandler);
			mBuddyHead.setImageBitmap(mBuddy.getHeadImage(this));
			mBuddyName.setText(mBuddy.toString());
			mBuddySignature.setText("临时会话");
			QQService.addRecentObject(mBuddy.getQQ(), mBuddy);
			break;
		}

		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Empty input is ignored.
				if (mEditText.getText().length() > 0) {
					sendImMessage();
				}
			}
		});
		
		mEmotionBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BaseChatWindowActivity.this,
						QQFaceActivity.class);
				// Request code 4 comes back in onActivityResult, which inserts the chosen face at
				// the cursor.
				BaseChatWindowActivity.this.startActivityForResult(intent,
						4);
			}
		});

		mBuddyHead.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Tapping the head toggles the drawer. Each opening rebuilds the adapter from
				// getChatList, leaving out this chat: mGroupId for groups, senderQQ otherwise. The
				// hint text shows only when no other chat exists.
				if (mSlidingDrawer.isOpened()) {
					mSlidingDrawer.animateClose();
				} else {
					ChatAdapter adapter = new ChatAdapter(
							BaseChatWindowActivity.this, getChatList((mChatState
									.getType() == 2) ? mGroupId
									: senderQQ));
					if (adapter.getCount() == 0) {
						mHintText.setVisibility(View.VISIBLE);
					} else {
						mHintText.setVisibility(View.GONE);
					}
					mGridview.setAdapter(adapter);
					mSlidingDrawer.animateOpen();
				}
			}
		});
		
		mEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
				// With enter2send on, an Enter key-down sends non-empty text and is consumed even
				// when the text is empty; key-ups and other keys fall through.
				if (keyCode == KeyEvent.KEYCODE_ENTER && enter2send
						&& keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (mEditText.getText().length() > 0) {
						sendImMessage();
					}
					return true;
				}
				return false;
			}
		});
		
		mSlidingDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
			@Override
			public void onScrollStarted() {
			}

			@Override
			public void onScrollEnded() {
			}
		});

		mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
			}
		});

		mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
			}
		});

		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				// Opens the window that fits the picked chat's type, passing groupId for temporary
				// sessions, then finishes this window.
				ChatState chat = (ChatState) av.getAdapter().getItem(pos);
				if (chat.getType() == 1) {
					QQBuddy buddy = chat.getBuddy();
					startActivity(new Intent(BaseChatWindowActivity.this, ChatWindowActivity.class)
							.putExtra("buddyQQ", buddy.getQQ()).putExtra("myQQ", myQQ));
				} else if (chat.getType() == 2) {
					QQGroup group = chat.getQQGroup();
					startActivity(new Intent(BaseChatWindowActivity.this, GroupChatWindowActivity.class)
							.putExtra("groupId", group.getClusterId()).putExtra("myQQ", myQQ));
				} else {
					QQBuddy buddy = chat.getBuddy();
					startActivity(new Intent(BaseChatWindowActivity.this, TempChatWindowActivity.class)
							.putExtra("buddyQQ", buddy.getQQ()).putExtra("myQQ", myQQ).putExtra("groupId", chat.getGroupId()));
				}
				BaseChatWindowActivity.this.finish();
			}
		});

		// Called last, once views, flags, handler binding and mChatState are ready.
		showMessages();
	}
	
	/**
	 * Runs at the end of onCreate, after mChatState and all views are set.
	 */
	protected abstract void showMessages();
	
	/**
	 * Called by the send button and the Enter key only when input is non-empty, and by mHandler
	 * after an auth reply arrives.
	 */
	protected abstract void sendImMessage();

	/**
	 * Posts scrollToBottom whenever the view's size changes. Posting defers the scroll until the
	 * new layout has been measured.
	 */
	protected class MyScrollView extends ScrollView {
		public MyScrollView(Context context) {
			super(context);
		}
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			mHandler.post(scrollToBottom);
		}
	}

	/**
	 * Turns the message into styled text through HTML and the face image getter. It then picks one
	 * of four layouts from isBubble and isMe, and fills in the sender label, the time, the
	 * optional head and a long-press menu. Finally it adds the row at mPositon.
	 */
	protected void insertChat(QQBuddy sender, final String message, long time,
			final boolean isMe) {
		// 避免HTML语法中的换行符\n被忽略
		final CharSequence thisMessage = Html.fromHtml(
				message.replaceAll("\n", "<br>"), mImageGetter, null);
		final LayoutInflater inflater = LayoutInflater.from(this);
		View view;
		String senderText = "";
		String timeText;
		
		if (isBubble) { // 气泡视图
			timeText = DateFormat.format("kk:mm:ss", time).toString();
			if (isMe) {
				view = inflater.inflate(R.layout.outgoing_bubble, null);
				// In bubble mode a sender label appears only in group chats; the default mode
				// always labels the row, followed by a full-width colon.
				if (mChatState.getType() == 2) {
					senderText = "我";
				}
			}
			else {
				view = inflater.inflate(R.layout.incoming_bubble, null);
				if (mChatState.getType() == 2) {
					senderText = sender.toString();
				}
			}
		} else { // 默认视图
			timeText = "[" + DateFormat.format("kk:mm:ss", time).toString() + "]";
			if (isMe){
				view = inflater.inflate(R.layout.outgoing_default, null);
				senderText = "我：";
			}
			else {
				view = inflater.inflate(R.layout.incoming_default, null);
				senderText = sender.toString() + "：";
			}
		}
		
		TextView senderView = (TextView) view.findViewById(R.id.sender);
		TextView sendTime = (TextView) view.findViewById(R.id.send_time);
		final TextView messageContent = (TextView) view.findViewById(R.id.message_content);
		
		if (sender != null) {
			senderView.setText(senderText);
		}
		// A layout may lack the time view, so the text is set only when the view exists.
		if (sendTime != null) {
			sendTime.setText(timeText);
		}
		
		// A head is drawn only when the layout has one and showHead is on. When no bitmap is
		// loaded yet, the default head is used.
		ImageView head = (ImageView) view.findViewById(R.id.buddy_head);
		if (head != null && showHead) {
			Bitmap headImage;
			if (isMe) {
				headImage = myself.getHeadImage();
			} else {
				headImage = sender.getHeadImage();
			}
			if (headImage == null) {
				head.setImageBitmap(Utils.getDefaultHead(this));
			} else {
				head.setImageBitmap(headImage);
			}
			if (isGroupChat && !isMe) { // 如果是群，而且不是自己，则可以点击
				// Captured in a final local for the listener, which opens BuddyInfoActivity with
				// the member's QQ and this group's id.
				final int sendQQ = sender.getQQ();
				head.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(BaseChatWindowActivity.this, BuddyInfoActivity.class);
						intent.putExtra("qq", sendQQ);
						intent.putExtra("groupId", mGroupId);
						startActivity(intent);
					}
				});
			}
		}
		messageContent.setText(Html.fromHtml(
				message.replaceAll("\n", "<br>"), mImageGetter, null));		

		// Adding at mPositon and incrementing it at the end keeps rows in insertion order.
		mLinearLayout.addView(view, mPositon);

		// 获取onclick view
		View onclickView = view.findViewById(R.id.onclick_view);
		// A layout without onclick_view makes the whole row the long-press target.
		if (onclickView == null) onclickView = view;
		
		// 设置长按事件
		onclickView.setOnLongClickListener(new View.OnLongClickListener() {
			// Scans the shown text for phone numbers and email addresses. Each match becomes an
			// add-to-contacts entry, and copy and share are appended at fixed indexes.
			public boolean onLongClick(View v) {
				Pattern pattern;
				String str;
				int len;
				boolean flag;		
				final List<ContextMenuItem> list = new ArrayList<ContextMenuItem>();
		        
				pattern = Regex.PHONE_PATTERN;
				Matcher m = pattern.matcher(messageContent.getText());		        
				while(m.find()) {
				    str = m.group();
				    // 过滤数字少于5位的号码
				    len = str.length();
				    // Counting stops at the fifth digit. For example, "12-34" has four digits and
				    // is dropped, while "010-8888" is kept once its fifth digit is reached.
				    int count = 0;
				    flag = false;
				    for (int i = 0; i < len; i++) {
				    	if (Character.isDigit(str.charAt(i))) {
				    		count++;
				    		if (count >= 5) {
				    			flag = true;
				    			break;
				    		}
				    	}
				    }
				    if (flag) {
				    	list.add(new ContextMenuItem("添加 " + str + " 到联系人", str, "phone"));
				    }
				}
				
				// Email matches are not filtered, and an address that appears twice is listed
				// twice.
				pattern = Regex.EMAIL_ADDRESS_PATTERN;
				m = pattern.matcher(messageContent.getText());
				while(m.find()) {
				    str = m.group();
				    list.add(new ContextMenuItem("添加 " + str + " 到联系人", str, "email"));
				}

				// With two matches, size is 2: items 0 and 1 add contacts, 2 copies and 3 shares.
				final int size = list.size();
			    final String[] items = new String[size + 2];
			    for (int i = 0; i < size; i++) {
			    	items[i] = list.get(i).getName();
			    }
			    items[size] = "复制消息内容";
			    items[size + 1] = "分享";
			    new AlertDialog.Builder(BaseChatWindowActivity.this).setTitle(R.string.title_choose)
			             .setItems(items, new DialogInterface.OnClickListener() {
						     public void onClick(DialogInterface dialog, int which) {
							     if (which == size) {
									// Copies the styled message's text to the clipboard.
									ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
								    clipboard.setText(thisMessage);
							     } else if (which == size + 1) {
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
									// The styled message is concatenated as its string form.
									intent.putExtra(Intent.EXTRA_TEXT, "从 aQQ 分享消息：" + thisMessage);
									startActivity(Intent.createChooser(intent, "分享"));
							     } else {
							    	 // The stored action, "phone" or "email", is the extra key,
							    	 // and the value is URI-decoded. With the People item type,
							    	 // the intent asks for a contact to be inserted or edited.
							    	 String value = list.get(which).getValue();
									 Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
									 intent.putExtra(list.get(which).getAction(), Uri.decode(value));
									 intent.setType(People.CONTENT_ITEM_TYPE);
									 startActivity(intent);								
							     }
							}
				    	 }).show();

			    // Returning true consumes the long press.
			    return true;
			}
		});

		// Posted after the row is added, so the scroll runs after the new layout pass.
		mHandler.post(scrollToBottom);
		mPositon++;
	}
	
	/**
	 * Returns every chat in the map except chatId. Unread chats are inserted at index 0, so they
	 * come first in reverse iteration order, with read chats after them in map order. For example,
	 * A unread, B read and C unread yields C, A, B.
	 */
	protected List<ChatState> getChatList(int chatId) {
		Map<Integer, ChatState> map = QQService.mChatStateMap;
		List<ChatState> list = new ArrayList<ChatState>();
		Iterator<Integer> chatIterator = map.keySet().iterator();
		while (chatIterator.hasNext()) {
			int id = chatIterator.next();
			if (chatId == id) {
				continue;
			}
			ChatState chat = map.get(id);
			if (chat.getUnread() > 0) {
				list.add(0, map.get(id));
			} else {
				list.add(map.get(id));
			}
		}
		return list;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监听返回键
			// An open drawer is closed and the method returns without calling super, so the window
			// stays. Otherwise a window opened from a notification first starts
			// UnreadMessagesActivity, and the default back handling then runs.
			if (mSlidingDrawer.isOpened()) {
				mSlidingDrawer.animateClose();
				return false;
			} else if (fromNotification) {// 如果是从通知栏来，则转向未读消息页面
				startActivity(new Intent(this, UnreadMessagesActivity.class)
						.putExtra("myQQ", myQQ));
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onPause() {
		// Leaving clears the new-message count and sets ChatState.currentChatId to 0.
		mChatState.resetNewMessageCount();
		ChatState.currentChatId = 0;
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		QQBuddy buddy;
		QQGroup group;
		ChatState chat;
		// Request 3 reads CHAT_ID and reopens the matching window by type, ignoring id 0; request
		// 4 inserts the face named in the "face" extra.
		switch(requestCode){
			case 3:
				if (resultCode == RESULT_OK){
					int id = data.getIntExtra("CHAT_ID", 0);
					if (id != 0) {
						chat = QQService.mChatStateMap.get(id);
						if (chat.getType() == 1) {
							buddy = chat.getBuddy();
							startActivity(new Intent(this, ChatWindowActivity.class)
									.putExtra("buddyQQ", buddy.getQQ())
									.putExtra("myQQ", myQQ));
							finish();
						} else if (chat.getType() == 2) {
							group = chat.getQQGroup();
							startActivity(new Intent(this, GroupChatWindowActivity.class)
									.putExtra("groupId", group.getClusterId())
									.putExtra("myQQ", myQQ));
							finish();
						} else {
							buddy = chat.getBuddy();
							startActivity(new Intent(this, TempChatWindowActivity.class)
									.putExtra("buddyQQ", buddy.getQQ())
									.putExtra("myQQ", myQQ)
									.putExtra("groupId", chat.getGroupId()));
							finish();
						}
					}
				}
				break;
			case 4:
				if (resultCode == RESULT_OK){
					int position = mEditText.getSelectionEnd();
					Editable edit = mEditText.getText();
					// The img tag becomes an image from mImageGetter, inserted at the selection
					// end; with the cursor at 5 in "hello world", the face lands after "hello".
					edit.insert(position, Html.fromHtml("<img src=\"" + data.getStringExtra("face") + "\">", mImageGetter, null));
				}
		}
	}
}

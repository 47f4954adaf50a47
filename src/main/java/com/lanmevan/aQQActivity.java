/*
 * Main screen after login. It binds to QQService, takes the service's buddy groups, buddies,
 * clusters, recent contacts and chat states, and shows them in four tab-switched lists. The
 * service reports network events as Messages to mHandler, which it receives through
 * setControlHandler. The handler updates the shared model objects and asks the adapters to redraw.
 * Long presses and menu actions store their target in the operate* fields and then call
 * showDialog, and the managed dialogs read those fields when a button is tapped. Logging out stops
 * the service, then SaveDataTask writes chats and recent contacts to storage before the activity
 * finishes.
 */
package com.lanmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevan.bean.BuddyGroup;
import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.SortList;
import com.lanmevan.bean.ViewHolder;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.provider.DB;
import com.lanmevan.provider.MessageDB;
import com.lanmevan.provider.QQData;
import com.lanmevan.provider.QQMessageDao;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.beans.ClusterIM;
import edu.tsinghua.lumaqq.qq.beans.CustomHead;
import edu.tsinghua.lumaqq.qq.beans.FriendOnlineEntry;
import edu.tsinghua.lumaqq.qq.beans.FriendRemark;
import edu.tsinghua.lumaqq.qq.beans.FriendStatus;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.beans.Signature;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.Packet;
import edu.tsinghua.lumaqq.qq.packets.in.AddFriendExReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.AuthInfoOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.FriendChangeStatusPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GetOnlineOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SystemNotificationPacket;
import edu.tsinghua.lumaqq.qq.packets.out.AuthInfoOpPacket;
import edu.tsinghua.lumaqq.qq.packets.out.FriendDataOpPacket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class aQQActivity extends Activity
{
	/**
	 * Dialog IDs passed to showDialog; onCreateDialog and onPrepareDialog both switch on them, so
	 * every value must stay distinct.
	 */
	private static final int DIALOG_MESSAGE = 0;
	private static final int DIALOG_ADD_FRIEND = 1;
	private static final int DIALOG_SELECT_GROUP = 2;
	private static final int DIALOG_MODIFY_REMARK = 3;
	private static final int DIALOG_SIGNATURE = 6;
	private static final int DIALOG_ABOUT = 7;
	private static final int DIALOG_PROGRESS = 8;
	private static final int DIALOG_REFRESH = 9;
	private static final int DIALOG_BUDDY_OPERATE = 10;
	private static final int DIALOG_QUN_OPERATE = 11;
	private static final int DIALOG_TEMP_OPERATE = 12;
	private static final int DIALOG_LOGOUT = 13;
	private static final int DIALOG_RELOGIN = 14;
	private static final int DIALOG_RECENTLIST_OPERATE = 15;
	private static final String NAME = "NAME";
	/**
	 * Created only in onCreateDialog for DIALOG_PROGRESS and then driven by SaveDataTask, so it is
	 * null until that dialog has been shown once.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * First taken from the bound service in onServiceConnected, and taken again when the reconnect
	 * event arrives, so every request goes through the current connection.
	 */
	private QQClient client = null;
	/**
	 * Text shown by DIALOG_MESSAGE; the timeout event also writes the toast text here.
	 */
	private String message = "";
	/**
	 * Starts as QQService.user in onCreate and is replaced by the service's user on reconnect; the
	 * head-click listener treats null as not logged in.
	 */
	private QQUser user = null;
	/**
	 * Buddy groups from the service, indexed the same way as mChildData; index 0 is the group
	 * whose children are the online buddies.
	 */
	private List<BuddyGroup> mGroupData = null;// 分组信息
	/**
	 * Per-group buddy lists parallel to mGroupData; changeFriendStatus and the group-move dialog
	 * keep entry 0 and the buddy's own group list in step.
	 */
	private List<SortList<QQBuddy>> mChildData = null;// 分组好友数据
	/**
	 * Flat buddy list from the service; the signature task sorts it in place by QQ number.
	 */
	private List<QQBuddy> mBuddys = null;// 好友数据
	/**
	 * Cluster list from the service; processGroupIm searches it linearly by external id.
	 */
	private List<QQGroup> mQQGroups = null; //群列表
	/**
	 * Mixed list of QQBuddy and QQGroup entries; RecentListAdapter fills it from stored data when
	 * it is empty, and SaveDataTask saves it on logout.
	 */
	private List<Object> mRecentList = null;
	/**
	 * Chat states keyed by buddy QQ number for buddy and temporary chats and by cluster id for
	 * cluster chats; null until the service connects, so callers that run earlier have to check
	 * it.
	 */
	public Map<Integer, ChatState> mChatStateMap = null;// 会话
	private BuddyListAdapter mBuddysAdapter;//好友列表适配器
	private ChatingListAdapter mChatingAdapter;//会话列表适配器
	private QQGroupListAdapter mQQGroupAdapter; //群列表适配器
	private RecentListAdapter mRecentListAdapter; 
	private ExpandableListView mBuddyListView = null;
	private ListView mChatingListView = null;
	private ListView mQQGroupListView = null;
	private ListView mRecentListView = null;
	/**
	 * Every known buddy keyed by QQ number; the add-friend paths put placeholder QQBuddy objects
	 * here so that later reply handlers can find them.
	 */
	private Map<Integer, QQBuddy> mBuddyMap = null;//所有好友
	private QQService mBoundService;
	private View mBtnStar;
	private View mBtnBuddy;
	private View mBtnGroup;
	private View mBtnChating;
	/**
	 * Index in mGroupData of the group named in the floating banner above the buddy list.
	 */
	private int mGroupPostion;
	/**
	 * Flat list position where a group header was last seen as the first visible row; set to -1
	 * once the banner has stepped back one group.
	 */
	private int mLastGroupPosition;
	private View mGroupBanner;
	private TextView mGroupBannerName;
	private TextView mUnread;
	private TextView mUserInfo;
	private TextView mUserSignature;
	private TextView mProgressHint;
	private ImageView mUserHead;
	private ProgressBar mProgressBar;
	private QQData mQQData;
	/**
	 * Chosen by the logout dialog button and read in SaveDataTask.onPostExecute to decide between
	 * going back to login and closing the database.
	 */
	private boolean isChangeAccount;
	/**
	 * Read from preferences before setContentView; the theme menu item flips it and restarts the
	 * activity.
	 */
	private boolean isNightTheme;
	private SharedPreferences mSharedPref; //应用程序默认配置
	private Menu mMenu;
	private int versionCode;
	private String versionName;
	/**
	 * Buddy picked by a long press or a menu, read later by the buddy and temp-chat dialogs.
	 */
	private QQBuddy operateBuddy;
	/**
	 * Cluster id for a temporary chat, used by the temp-chat dialog when it opens the chat window
	 * or the info screen.
	 */
	private int operateGroupId;
	/**
	 * QQ number read by DIALOG_SELECT_GROUP and DIALOG_MODIFY_REMARK; it has to be set before
	 * either dialog is shown.
	 */
	private int operateQQ;
	/**
	 * Cluster picked by a long press, used by the cluster dialog and its title in onPrepareDialog.
	 */
	private QQGroup operateQQGroup;
	public static final byte[] status = { 10, 60, 30, 50, 70, 40 };
	private boolean isMute = false; // 开启声音
	private boolean isVibrate = false; //震动
	private boolean isLed = false; //logo闪动
	private boolean receiveGroupIm = false; // 接收群消息
	private NotificationManager mNotificationManager;// 状态栏通知
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Menu actions; the conversation switcher uses request code 3, which onActivityResult
		// handles by opening the chosen chat.
		switch (item.getItemId())
		{
			case R.id.menu_change_conversation:
				Intent intent = new Intent(this , ChatDashboardActivity.class);
				startActivityForResult(intent, 3);
				break;
			case R.id.menu_preference:
				this.startActivity(new Intent(this, aQQPref.class));
				break;

			case R.id.menu_search:
				onSearchRequested();
				break;
			case R.id.menu_refresh:
				this.showDialog(DIALOG_REFRESH);
				break;
			case R.id.menu_logout:
				this.showDialog(DIALOG_LOGOUT);
				break;
			// The theme is applied only in onCreate before setContentView, so the preference is
			// flipped and a fresh instance is started in place of this one.
			case R.id.menu_theme:
				SharedPreferences.Editor editor = mSharedPref.edit();
				editor.putBoolean("is_night_theme", !isNightTheme);
				editor.commit();
				finish();
				this.startActivity(new Intent(this, aQQActivity.class));
				break;
			case R.id.menu_add:
				this.startActivity(new Intent(this, AddFriendActivity.class)
						.putExtra("type", "qq"));
				break;
			case R.id.menu_about:
				showDialog(DIALOG_ABOUT);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu_main, menu); 
		return true;
	}

	/**
	 * Runs on the main thread once binding succeeds. Every adapter reads activity fields in its
	 * constructor or field initializers, so the service collections are fetched before any adapter
	 * is created.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mBoundService = ((QQService.LocalBinder) service).getService();
			mBoundService.setControlHandler(mHandler);
			mGroupData = mBoundService.getGroupData();
			mChildData = mBoundService.getChildData();
			mBuddys = mBoundService.getBuddys();
			mBuddyMap = mBoundService.getBuddyMap();
			mQQGroups = mBoundService.getQQGroups();
			mRecentList = mBoundService.getRecentList();
			client = mBoundService.getClient();
			mQQData = mBoundService.getQQData();
			// BuddyListAdapter copies mGroupData and mChildData when it is constructed, so it has
			// to come after those assignments.
			mBuddysAdapter = new BuddyListAdapter();
			mBuddyListView.setAdapter(mBuddysAdapter);
			
		
			mQQGroupAdapter = new QQGroupListAdapter(aQQActivity.this);
			mQQGroupListView.setAdapter(mQQGroupAdapter);
			mRecentListAdapter = new RecentListAdapter(aQQActivity.this);
			mRecentListView.setAdapter(mRecentListAdapter);
			// Starts the online-status query; each reply arrives as event 12305 and goes through
			// processOnlineFriends, which needs mBuddysAdapter already in place.
			client.user_GetOnline();
			// 设置会话数据
			mChatStateMap = mBoundService.getChatStates();
			// The constructor clears the fresh flag on every chat state it lists.
			mChatingAdapter = new ChatingListAdapter(aQQActivity.this);
			mChatingListView.setAdapter(mChatingAdapter);
			mUnread.setText("" + ChatState.getTotalUnread());
			if(mChatStateMap != null && mChatStateMap.entrySet() != null) {
				Iterator<Map.Entry<Integer, ChatState>> iter = mChatStateMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Integer, ChatState> entry = iter.next();
					ChatState chatState = entry.getValue();
					// 只为第一个新会话发送通知
					if(chatState.isFresh()) {
						mBoundService.sendNotification(chatState, chatState.getLastMessage());
						break;
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the service reference is dropped; the collections and client taken from it are
			// still held by the fields.
			mBoundService = null;
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so every case below runs on
	 * the UI thread and can touch views directly; background tasks post to it for that reason.
	 */
	@SuppressWarnings("unchecked")
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Event codes come from the service; each QQEvent case casts getSource() to the
				// packet type that event carries.
				case 12305:// 在线好友列表
					QQEvent event = (QQEvent) msg.obj;
					processOnlineFriends((GetOnlineOpReplyPacket) event
							.getSource());
					break;
				case 12313:// 好友状态改变
					event = (QQEvent) msg.obj;
					processFriendChangeStatus((FriendChangeStatusPacket) event
							.getSource());
					break;
				case 12317:// 好友备注修改
					event = (QQEvent) msg.obj;
					updateBuddyRemark((FriendDataOpPacket) event.getSource());
					break;
				case 16388:
				case 16398:// 普通消息
					processNormalMessage(msg);
					break;
				// After a reconnect the user and client objects may have changed, so both are
				// refreshed before the online list is asked for again.
				case 20484:// 与服务器连接成功
					Toast.makeText(aQQActivity.this, "与服务器连接成功。",
							Toast.LENGTH_LONG).show();
					user = mBoundService.getQQUser();
					client = mBoundService.getClient();
					client.user_GetOnline();
					break;
				case 12319:// 需要图片验证码
					event = (QQEvent) msg.obj;
					processGetAuthInfoFromUrl((AuthInfoOpReplyPacket) event
							.getSource());
					break;
				case 16384:// 群消息
					processGroupIm(msg);
					break;
				case 12291:
				case 12327:// 添加好友需要验证
					event = (QQEvent) msg.obj;
					processFriendAddGetAuth((AddFriendExReplyPacket) event
							.getSource());
					break;
				// Add-friend reply: a placeholder buddy made by the add dialog or the auth step
				// should be in the map; if it is missing, nothing happens.
				case 12292:// 添加好友成功
					event = (QQEvent) msg.obj;
					int qq = ((AddFriendExReplyPacket) event.getSource())
							.friendQQ;
					QQBuddy buddy = mBuddyMap.get(qq);
					if (buddy != null)
					{
						// A verify flag of 4 is handled as an accepted add; any other value
						// restarts the auth-info exchange for this buddy.
						switch (buddy.verifyFlag)
						{
							case 4:
							{
								processFriendAddOk(qq);
								break;
							}
							default:
							{
								processFriendAddGetAuth((AddFriendExReplyPacket) event
										.getSource());
								break;
							}
						}
					}
					break;
				// Both auth-info reply codes go through the same step, which decides from the
				// buddy's verify flag whether the user has to type something.
				case 12318:
					event = (QQEvent) msg.obj;
					sendFriendAddAuthInfo((AuthInfoOpReplyPacket) event
							.getSource());
					break;
				case 12320:
					event = (QQEvent) msg.obj;
					sendFriendAddAuthInfo((AuthInfoOpReplyPacket) event
							.getSource());
					break;
				// System notification that the other side answered the add request; the sender
				// number opens the result dialog.
				case 28674:
				case 28675:// 对方同意或拒绝添加
					event = (QQEvent) msg.obj;
					int fromQQ = ((SystemNotificationPacket) event.getSource()).from;
					processFriendAddOk(fromQQ);
					break;
				// The timed-out packet is named in the toast so the user can tell which request
				// failed.
				case 28681:// 操作超时
					event = (QQEvent) msg.obj;
					Packet p = (Packet) event.getSource();
					message = p.getPacketName() + " 操作超时";
					Toast.makeText(aQQActivity.this, message, Toast.LENGTH_SHORT)
							.show();
					break;
					
				// Also sent after data changes elsewhere; notifyDataSetChanged here redraws only
				// the rows the chat adapter already holds.
				case QQService.MESSAGE_REFRESH_BUDDY_LIST:// 刷新会话列表
					mBuddysAdapter.notifyDataSetChanged();
					mChatingAdapter.notifyDataSetChanged();
					break;
				// Forwards the message to the chat window registered under this chat id through
				// bindHandler. Message.obtain(msg) makes a new message with the same fields,
				// because the original is still owned by the current dispatch. If no window is
				// registered, the message is dropped. A member list under "members" + id gets it too.
				case QQService.MESSAGE_REFRESH_MEMBERS:// 转发给对应的会话窗口
					// msg.obj carries the chat id: a QQ number or a cluster id, matching the
					// bindHandler keys.
					int chatId = (Integer) msg.obj;
					Handler h = QQService.handlers.get(chatId + "");
					if(h != null){
						Message message = Message.obtain(msg);
						message.setTarget(h);
						h.sendMessage(message);
					}
					h = QQService.handlers.get("members" + chatId);
					if (h != null) h.sendMessage(Message.obtain(msg));
					break;
				case QQService.MESSAGE_REFRESH_GROUP_LIST:// 刷新群列表
					mQQGroupAdapter.notifyDataSetChanged();
					break;
				// The download flag is kept in QQService so a new instance of this activity can
				// show the progress bar again in onCreate.
				case QQService.MESSAGE_DOWNLOADING:// 开始下载
					QQService.isDownloading = true;
					mProgressBar.setVisibility(View.VISIBLE);
					break;
				case QQService.MESSAGE_DOWNLOADED:// 下载结束
					QQService.isDownloading = false;
					mProgressBar.setVisibility(View.INVISIBLE);
					break;
				case QQService.MESSAGE_REFRESH_MY_SIGNATURE:// 刷新个性签名
					String sig = QQService.myself.getSignature();
					if (TextUtils.isEmpty(sig))
						sig = "编辑个性签名";
					mUserSignature.setText(sig);
					break;
				case QQService.MESSAGE_CHANGE_MY_STATUS:// 刷新头像
					mUserHead.setImageBitmap(QQService.myself
							.getHeadImage(aQQActivity.this));
					break;
				// Hint text is mirrored into QQService for the same reason: onCreate reads it back
				// to rebuild the hint after the activity is recreated.
				case QQService.MESSAGE_SAVE_BUDDYS_OK:// 隐藏进度提示
					mProgressHint.setVisibility(View.GONE);	
					mProgressHint.setText("");
					QQService.mProgressHintText = "";
					break;
				case QQService.MESSAGE_SAVING_BUDDYS:// 显示进度提示
					mProgressHint.setVisibility(View.VISIBLE);
					mProgressHint.setText(R.string.info_save_buddys);
					QQService.mProgressHintText = getString(R.string.info_save_buddys);
					break;
			}
		}

		// 好友添加验证
		private void processFriendAddGetAuth(AddFriendExReplyPacket packet)
		{
			// Sends an auth-info request with sub-command 1 to the buddy being added and records
			// the server's auth code as the buddy's verify flag. sendFriendAddAuthInfo reads that
			// flag when the reply arrives, so the buddy is placed in the map first if it was not
			// there.
			int friendQQ = packet.friendQQ;
			AuthInfoOpPacket p = new AuthInfoOpPacket(user);
			p.setTo(packet.friendQQ);
			p.setSubCommand((byte) 1);
			QQBuddy buddy = mBuddyMap.get(friendQQ);
			if (buddy == null)
			{
				buddy = new QQBuddy(friendQQ);
				mBuddyMap.put(friendQQ, buddy);
			}
			buddy.setVerifyFlag(packet.authCode);
			client.sendPacket(p);
		}

		// 验证包发送
		private void sendFriendAddAuthInfo(AuthInfoOpReplyPacket packet)
		{
			// Handles the auth-info reply for an add request. retrieveSent looks up the outgoing
			// packet this reply answers, which gives back the target QQ number. The buddy entry
			// made in processFriendAddGetAuth supplies the verify flag.
			byte[] authInfo = packet.authInfo;
			AuthInfoOpPacket outPacket = (AuthInfoOpPacket) client
					.retrieveSent(packet);
			int qq = outPacket.getTo();
			QQBuddy buddy = mBuddyMap.get(qq);
			// Flag 1 hands the auth bytes to AddFriendActivity, where the user supplies the
			// request text; flag 0 sends the auth right away with an empty message. Any other flag
			// sends nothing.
			if (buddy.getVerifyFlag() == 1)
			{
				aQQActivity.this
						.startActivity(new Intent(aQQActivity.this,
								AddFriendActivity.class).putExtra("type",
								"auth").putExtra("authInfo", authInfo)
								.putExtra("qq", qq));
			}
			else if (buddy.getVerifyFlag() == 0)
			{
				client.user_SendAuth(qq, authInfo, "");
			}
		}

		// 获取图片验证码
		private void processGetAuthInfoFromUrl(AuthInfoOpReplyPacket packet)
		{
			// The reply bytes are turned into a URL string for the picture-check screen, and the
			// target number is recovered from the sent packet as above.
			AuthInfoOpPacket outPacket = (AuthInfoOpPacket) client
					.retrieveSent(packet);
			int qq = outPacket.getTo();
			String url = Util.getString(packet.authInfo);
			aQQActivity.this.startActivity(new Intent(aQQActivity.this,
					AddFriendActivity.class).putExtra("type", "auth_img")
					.putExtra("url", url).putExtra("qq", qq));
		}

		// 通过添加
		private void processFriendAddOk(int buddyQQ)
		{
			// NEW_TASK is set on the intent; the ACTION is read by QQDialogActivity.
			Intent intent = new Intent(aQQActivity.this, QQDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("QQ", buddyQQ);
			intent.putExtra("ACTION", QQService.ACTION_ADD_BUDDY_UPDATE_INFO);
			startActivity(intent);
		}
	};
	
	/**
	 * Synchronized on the activity, like processGroupIm and processOnlineFriends. Packets without
	 * a normal header are ignored.
	 */
	private synchronized void processNormalMessage(Message msg) {
		QQEvent event = (QQEvent) msg.obj;
		ReceiveIMPacket packet = (ReceiveIMPacket) event.getSource();
		if (packet.normalHeader != null)
		{
			int qq = packet.normalHeader.sender;
			// The chat state for the sender is looked up by QQ number and is expected to be
			// present here.
			ChatState chatState = mChatStateMap.get(qq);
			// The chat adapter keeps its own copy of the map's values, so a chat that is new since
			// the last build shows up only after a new adapter is made; existing chats only need a
			// redraw.
			if(chatState.isFresh()) {
				mChatingAdapter = new ChatingListAdapter(aQQActivity.this);
				mChatingListView.setAdapter(mChatingAdapter);
			} else {
				mChatingAdapter.notifyDataSetChanged();
			}
			mUnread.setText("" + ChatState.getTotalUnread());
		}
	}
	
	/**
	 * Looks up the cluster for an incoming cluster message and refreshes the chat list the same
	 * way as processNormalMessage.
	 */
	private synchronized void processGroupIm(Message msg)
	{
		QQEvent event = (QQEvent) msg.obj;
		ReceiveIMPacket packet = (ReceiveIMPacket) event.getSource();
		ClusterIM clusterIM = packet.clusterIM;
		if (clusterIM != null)
		{
			int externalId = clusterIM.externalId;
			QQGroup qqGroup = null;
			// Matches by external id, the id carried in the message, while chat states are keyed
			// by the internal cluster id.
			for (int i=0;i<mQQGroups.size();i++)
			{
				if(mQQGroups.get(i).getExternalId() == externalId)
				{
					qqGroup = mQQGroups.get(i);
					break;
				}
			}
			if(qqGroup == null)
				return;
			ChatState chatState = mChatStateMap.get(qqGroup.getClusterId());
			// Blocked clusters and clusters without an open chat state return before the list is
			// refreshed, so the unread label below is skipped for them.
			if(qqGroup.isBlocked() || chatState == null)
				return;
			if(chatState.isFresh()) {
				mChatingAdapter = new ChatingListAdapter(aQQActivity.this);
				mChatingListView.setAdapter(mChatingAdapter);
			} else {
				mChatingAdapter.notifyDataSetChanged();
			}
		}
		// Also runs when the packet has no cluster part.
		mUnread.setText("" + ChatState.getTotalUnread());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Reads the theme preference before anything else, because the theme only takes effect if
		// it is set before setContentView.
		super.onCreate(savedInstanceState);
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		isNightTheme = mSharedPref.getBoolean("is_night_theme", false);
		setTheme(isNightTheme ? R.style.Theme : R.style.Theme_Light);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// Attached before the views are wired, so crashes during the rest of setup are also
		// covered.
		CrashReportHandler.attach(this);
		
		mBtnBuddy = findViewById(R.id.btn_buddy);
		mBtnGroup = findViewById(R.id.btn_group);
		mBtnChating = findViewById(R.id.btn_chating);
		mBtnStar = findViewById(R.id.btn_star);
		mUserHead = (ImageView) findViewById(R.id.user_head);
		mUserInfo = (TextView) findViewById(R.id.user_info);
		mUserSignature = (TextView) findViewById(R.id.user_signature);
		mUnread = (TextView) findViewById(R.id.unread);
		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		mBuddyListView = (ExpandableListView) findViewById(R.id.user_list_view);	
		mProgressHint = (TextView) findViewById(R.id.progress_hint);
		mGroupBanner = findViewById(R.id.group_banner);
		mGroupBannerName = (TextView) findViewById(R.id.group_banner_name);
		// Dividers and backgrounds are set in code per theme; the dark theme keeps the layout's
		// defaults for most lists.
		if (isNightTheme)
		{
			mBuddyListView.setDivider(this.getResources().getDrawable(
					android.R.drawable.divider_horizontal_dark));
			mGroupBanner.setBackgroundResource(R.drawable.screen_background_black);
		}
		else
		{
			mBuddyListView.setChildDivider(this.getResources().getDrawable(
					android.R.drawable.divider_horizontal_bright));
			mBuddyListView.setBackgroundResource(R.drawable.screen_background_white);
			mProgressHint.setBackgroundResource(R.drawable.screen_background_white);
		}
		mChatingListView = (ListView) findViewById(R.id.chating_list_view);
		if
		(!isNightTheme)
			mChatingListView.setBackgroundResource(R.drawable.screen_background_white);
		mQQGroupListView = (ListView) findViewById(R.id.qqgroup_list_view);
		if
		(!isNightTheme)
			mQQGroupListView.setBackgroundResource(R.drawable.screen_background_white);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		receiveGroupIm = mSharedPref.getBoolean("RECEIVE_GROUP_IM", false);
		mRecentListView = (ListView) findViewById(R.id.recent_list_view);
		if(!isNightTheme)
			mRecentListView.setBackgroundResource(R.drawable.screen_background_white);
		// The header is filled from QQService.myself, which can be read before binding, so the
		// user's name and head show before the service connects.
		mUserInfo.setText(QQService.myself.toString());
		mUserHead.setImageBitmap(QQService.myself.getHeadImage(this));
		String sig = QQService.myself.getSignature();
		if (TextUtils.isEmpty(sig))
			sig = "编辑个性签名";
		mUserSignature.setText(sig);
		// 未读消息数初始化
		mUnread.setText("" + ChatState.getTotalUnread());
		// Restores the download bar and progress hint from the static QQService state kept by the
		// MESSAGE_DOWNLOADING to MESSAGE_SAVING_BUDDYS handler cases.
		if(QQService.isDownloading)
			mProgressBar.setVisibility(View.VISIBLE);
		if(QQService.mProgressHintText != null && !QQService.mProgressHintText.equals("")) {
			mProgressHint.setVisibility(View.VISIBLE);
			mProgressHint.setText(QQService.mProgressHintText);
		} else {
			mProgressHint.setVisibility(View.GONE);	
		}
		// 接受登录成功后的个人信息
		Intent intent = new Intent(this, QQService.class);
		// Started as well as bound, so the service keeps running after unbindService in onDestroy;
		// only the logout dialog stops it.
		this.startService(intent);
		this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Taken before the service connects so the user actions work even before
		// onServiceConnected runs.
		user = QQService.user;
		// 响应各事件
		mGroupBanner.setOnClickListener(new View.OnClickListener()
		{
			// Tapping the floating banner collapses the group it names, scrolls that header back
			// into place, and hides the banner.
			public void onClick(View v)
			{
				mBuddyListView.collapseGroup(mGroupPostion);
				mBuddyListView.setSelectedGroup(mGroupPostion);
				mGroupBanner.setVisibility(View.GONE);
			}

		});

		// Child taps open a buddy chat; returning false leaves the list's default click handling
		// in place.
		mBuddyListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
				{
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id)
					{
						QQBuddy friend = mBuddysAdapter.getChild(groupPosition,
								childPosition);
						startChatWindow(friend);
						return false;
					}
				}

				);

		// 建立事件操作菜单
		mBuddyListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{

					// getItemAtPosition gives a QQBuddy for child rows and a BuddyGroup for header
					// rows; only buddies get the menu, and returning false for headers lets the
					// list handle the press itself.
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int pos, long id)
					{
						boolean retValue = false;
						if (mBuddyListView.getItemAtPosition(pos) instanceof QQBuddy)
						{
							operateBuddy = (QQBuddy) mBuddyListView
									.getItemAtPosition(pos);
							aQQActivity.this.showDialog(DIALOG_BUDDY_OPERATE);
							retValue = true;
						}
						return retValue;
					}
				}

				);

		// Returning true replaces the default expand behaviour; setSelectedGroup scrolls the
		// expanded header to the top so its children follow it.
		mBuddyListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
				{
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id)
					{
						if (mBuddyListView.isGroupExpanded(groupPosition))
						{
							mBuddyListView.collapseGroup(groupPosition);
						}
						else
						{
							mBuddyListView.expandGroup(groupPosition);
							mBuddyListView.setSelectedGroup(groupPosition);
							
						}
						return true;
					}
				}

				);

		// 悬挂式分组窗口

		mBuddyListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// Scroll state changes are not used; the banner is updated only in onScroll.
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			// Keeps a floating banner naming the group whose children are under the top of the
			// screen.
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				// 获取当前组
				if (mBuddyListView.getItemAtPosition(firstVisibleItem) instanceof BuddyGroup)
				{
					// When a header is the first visible row, its index is found by group
					// sequence, because flat list positions do not match group indexes.
					BuddyGroup group = (BuddyGroup) mBuddyListView
							.getItemAtPosition(firstVisibleItem);
					// The header's flat position is remembered so a later scroll back up past it
					// can be detected.
					mLastGroupPosition = firstVisibleItem;
					mGroupPostion = 0;
					for (int i = 0; i < mGroupData.size(); i++)
					{
						if (mGroupData.get(i).getGroupSeq() == group
								.getGroupSeq())
						{
							mGroupPostion = i;
							break;
						}
					}

					// The label follows getGroupView: group 0 shows only its size, the others show
					// online/total, for example Friends[3/10].
					if (mGroupPostion == 0)
						mGroupBannerName.setText(group.getGroupName()
								+ "["
								+ mChildData.get(mGroupPostion)
										.size() + "]");
					else
						mGroupBannerName.setText(group.getGroupName()
								+ "[" + group.getOnline() + "/"
								+ mChildData.get(mGroupPostion).size()
								+ "]");
					// The banner is useful only over an expanded group, so it is hidden for a
					// collapsed one.
					if (mBuddyListView.isGroupExpanded(mGroupPostion))
						mGroupBanner.setVisibility(View.VISIBLE);
					else
						mGroupBanner.setVisibility(View.GONE);
					return;
				}
				else if (firstVisibleItem == (mLastGroupPosition - 1))
				{
					// Scrolling back up to the row just above the remembered header means the
					// previous group is now on top. For example, with group 2's header at flat
					// position 15, first visible 14 moves the banner to group 1. The label set
					// here has no counts.
					if (mGroupPostion>0)
					{
						mGroupPostion--;
						BuddyGroup group = mBuddysAdapter
								.getGroup(mGroupPostion);
						mGroupBannerName.setText(group.getGroupName());
					}
					// Reset to -1 so this step-back runs once per header crossing.
					mLastGroupPosition = -1;
				}
				// Reached for every child row, so the banner stays shown while scrolling through a
				// group.
				mGroupBanner.setVisibility(View.VISIBLE);
			}
		});

		// Cluster taps open the cluster chat; a long press stores the cluster and opens its
		// operation menu.
		mQQGroupListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView parent, View v,
							int position, long id)
					{
						QQGroup qqGroup = (QQGroup) mQQGroupAdapter
								.getItem(position);
						startGroupChatWindow(qqGroup);
					}
				}

				);
		mQQGroupListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					public boolean onItemLongClick(AdapterView parent, View v,
							int position, long id)
					{
						operateQQGroup = (QQGroup) mQQGroupAdapter.getItem(position);
						aQQActivity.this.showDialog(DIALOG_QUN_OPERATE);
						return true;
					}
				}

				);
		// 用来实现启动会话窗
		mChatingListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					// Chat type 1 opens a buddy chat, type 2 a cluster chat, and any other type a
					// temporary chat with the cluster id kept in the chat state.
					public void onItemClick(AdapterView av, View v,
							int position, long id)
					{
						ChatingListAdapter adapter = (ChatingListAdapter) av
								.getAdapter();
						ChatState chatState = (ChatState) adapter
								.getItem(position);
						
						
						if(chatState.getType() == 1) {
							QQBuddy buddy = chatState.getBuddy();
							startChatWindow(buddy);
						} else if(chatState.getType() == 2) {
							QQGroup qqGroup = chatState.getQQGroup();
							startGroupChatWindow(qqGroup);
						} else {
							startTempChatWindow(chatState.getBuddy(), chatState.getGroupId());
						}
					}
				}

				);
		mChatingListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					public boolean onItemLongClick(AdapterView parent, View v,
							int position, long id)
					{
						// All three operate fields are copied from the chat state so whichever
						// dialog the type selects finds its target.
						ChatState chatState = mChatingAdapter.getItem(position);
						operateQQGroup = chatState.getQQGroup();
						operateBuddy = chatState.getBuddy();
						operateGroupId = chatState.getGroupId();
						if(chatState.getType() == 1) {
							aQQActivity.this.showDialog(DIALOG_BUDDY_OPERATE);
						} else if (chatState.getType() == 2) {
							aQQActivity.this.showDialog(DIALOG_QUN_OPERATE);
						} else {
							aQQActivity.this.showDialog(DIALOG_TEMP_OPERATE);
						}
						return true;
					}
				}

				);
		
		// Recent entries are either buddies or clusters.
		mRecentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView parent, View v,
							int position, long id)
					{
						Object object = mRecentListAdapter.getItem(position);
						if(object instanceof QQBuddy) {
							QQBuddy buddy = (QQBuddy) object;
							// A buddy with cluster id 0 is a plain friend; a nonzero id marks a
							// temporary chat started from that cluster.
							if(buddy.getClusterId() == 0) {
								startChatWindow(buddy);
							} else {
								startTempChatWindow(buddy, buddy.getClusterId());
							}
						}
						if(object instanceof QQGroup) {
							QQGroup qqGroup = (QQGroup) object;
							startGroupChatWindow(qqGroup);
						}
					}
				}

				);
		mRecentListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					public boolean onItemLongClick(AdapterView parent, View v,
							int position, long id)
					{
						Object object =  mRecentListAdapter.getItem(position);
						if(object instanceof QQBuddy) {
							QQBuddy buddy = (QQBuddy) object;
							operateBuddy = buddy;
							// The same cluster-id test picks the buddy menu or the temp-chat menu;
							// for temp chats the id is stored for that dialog.
							if(buddy.getClusterId() == 0) {
								aQQActivity.this.showDialog(DIALOG_BUDDY_OPERATE);
							} else {
								operateGroupId = buddy.getClusterId();
								aQQActivity.this.showDialog(DIALOG_TEMP_OPERATE);
							}
						}
						if(object instanceof QQGroup) {
							QQGroup qqGroup = (QQGroup) object;
							operateQQGroup = qqGroup;
							aQQActivity.this.showDialog(DIALOG_QUN_OPERATE);
						}
						return true;
					}
				}

				);
		
		// Tapping the user's own head: with no user a toast is shown, when logged out the relogin
		// dialog opens, and otherwise the status screen opens with the current status, number and
		// signature.
		mUserHead.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				if (user == null)
				{
					Toast.makeText(aQQActivity.this, R.string.hint_not_login,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!user.isLoggedIn()) 
				{
					aQQActivity.this.showDialog(DIALOG_RELOGIN);
				} else {
					aQQActivity.this
						.startActivity(new Intent(aQQActivity.this, StatusActivity.class)
											.putExtra("status", user.getStatus())
											.putExtra("qq", user.getQQ())
											.putExtra("signature", QQService.myself.getSignature()));
				}
			}
			
		});
		
		// Each tab button shows its list, hides the other three, sets the tab backgrounds, and
		// disables itself so tapping the current tab does nothing.
		mBtnBuddy.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mBuddyListView.setVisibility(View.VISIBLE);
				mBtnBuddy.setBackgroundResource(R.drawable.tab_one_highlight);
				mQQGroupListView.setVisibility(View.INVISIBLE);
				mBtnGroup.setBackgroundResource(R.drawable.tab_two);
				mChatingListView.setVisibility(View.INVISIBLE);
				mBtnChating.setBackgroundResource(R.drawable.tab_one);
				mRecentListView.setVisibility(View.INVISIBLE);
				mBtnStar.setBackgroundResource(R.drawable.tab_two);
				mBtnBuddy.setEnabled(false);
				mBtnGroup.setEnabled(true);
				mBtnChating.setEnabled(true);
				mBtnStar.setEnabled(true);
			}
		});
		
		mBtnGroup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mBuddyListView.setVisibility(View.INVISIBLE);
				mBtnBuddy.setBackgroundResource(R.drawable.tab_one);
				mQQGroupListView.setVisibility(View.VISIBLE);
				mBtnGroup.setBackgroundResource(R.drawable.tab_two_highlight);
				mChatingListView.setVisibility(View.INVISIBLE);
				mBtnChating.setBackgroundResource(R.drawable.tab_one);
				mRecentListView.setVisibility(View.INVISIBLE);
				mBtnStar.setBackgroundResource(R.drawable.tab_two);
				mBtnBuddy.setEnabled(true);
				mBtnGroup.setEnabled(false);
				mBtnChating.setEnabled(true);
				mBtnStar.setEnabled(true);
			}
		});
		
		mBtnChating.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mBuddyListView.setVisibility(View.INVISIBLE);
				mBtnBuddy.setBackgroundResource(R.drawable.tab_one);
				mQQGroupListView.setVisibility(View.INVISIBLE);
				mBtnGroup.setBackgroundResource(R.drawable.tab_two);
				mChatingListView.setVisibility(View.VISIBLE);
				mBtnChating.setBackgroundResource(R.drawable.tab_one_highlight);
				mRecentListView.setVisibility(View.INVISIBLE);
				mBtnStar.setBackgroundResource(R.drawable.tab_two);
				mBtnBuddy.setEnabled(true);
				mBtnGroup.setEnabled(true);
				mBtnChating.setEnabled(false);
				mBtnStar.setEnabled(true);
				// The chat adapter is rebuilt on entry so chats opened since the last build
				// appear.
				mChatingAdapter = new ChatingListAdapter(aQQActivity.this);
				mChatingListView.setAdapter(mChatingAdapter); 
			}
		});
		
		// The recent tab is never disabled: tapping it while its list is already showing opens the
		// recent-list menu.
		mBtnStar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// isShown needs the view and all its parents to be visible, so it is true only
				// while this tab is selected.
				if (mRecentListView.isShown()) showDialog(DIALOG_RECENTLIST_OPERATE);
				else {
					mBuddyListView.setVisibility(View.INVISIBLE);
					mBtnBuddy.setBackgroundResource(R.drawable.tab_one);
					mQQGroupListView.setVisibility(View.INVISIBLE);
					mBtnGroup.setBackgroundResource(R.drawable.tab_two);
					mChatingListView.setVisibility(View.INVISIBLE);
					mBtnChating.setBackgroundResource(R.drawable.tab_one);
					mRecentListView.setVisibility(View.VISIBLE);
					mBtnStar.setBackgroundResource(R.drawable.tab_two_highlight);
					mBtnBuddy.setEnabled(true);
					mBtnGroup.setEnabled(true);
					mBtnChating.setEnabled(true);
					mRecentListAdapter = new RecentListAdapter(aQQActivity.this);
					mRecentListView.setAdapter(mRecentListAdapter);
				}
			}
		});
		
		// The new-messages button opens the unread-messages screen for the logged-in number.
		View btnNew = findViewById(R.id.btn_new);
		btnNew.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// Does nothing while there is nothing unread.
				if(ChatState.getTotalUnread() == 0) return;
				// Cancels the buddy and cluster chat notifications, the same IDs the chat list's remove button
				// cancels for buddy and cluster chats.
				NotificationManager no = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				no.cancel(QQService.NOTIFICATION_FRIEND_CHAT);
				no.cancel(QQService.NOTIFICATION_QQGROUP_CHAT);
				Intent intent = new Intent(aQQActivity.this,
						UnreadMessagesActivity.class);
				intent.putExtra("myQQ", user.getQQ());
				aQQActivity.this.startActivity(intent);
			}

		});
	}

	@Override
	protected void onResume()
	{
		// The adapters are null until the service connects. A redraw here picks up unread counts
		// changed while another activity was on top, but not chats added since the adapter was
		// built.
		if(mChatingAdapter != null)
			mChatingAdapter.notifyDataSetChanged();
		if(mRecentListAdapter != null)
			mRecentListAdapter.notifyDataSetChanged();
		mUnread.setText("" + ChatState.getTotalUnread());
		super.onResume();
	}
	
	/**
	 * Makes sure a chat state exists under the buddy's QQ number before the chat window opens,
	 * since the window is told only the numbers. An existing state gets the current buddy object.
	 * startActivityIfNeeded uses request code 1, which onActivityResult handles.
	 */
	private void startChatWindow(QQBuddy buddy) {
		ChatState chatState = mChatStateMap.get(buddy.getQQ());
		if (chatState == null)
		{
			chatState = new ChatState(buddy);
			mChatStateMap.put(buddy.getQQ(), chatState);
		}
		else
		{
			chatState.setBuddy(buddy);
		}
		Intent intent = new Intent(aQQActivity.this, ChatWindowActivity.class);
		intent.putExtra("buddyQQ", buddy.getQQ());
		intent.putExtra("myQQ", user.getQQ());
		startActivityIfNeeded(intent, 1);
	}
	
	private void startTempChatWindow(QQBuddy buddy, int groupId) {
		int qq = buddy.getQQ();
		// An existing state is left as it is, buddy object included; a new one records the cluster
		// id.
		ChatState chatState = mChatStateMap.get(qq);
		if (chatState == null)
		{
			mChatStateMap.put(buddy.getQQ(), new ChatState(buddy, groupId));
		}
		Intent intent = new Intent(aQQActivity.this, TempChatWindowActivity.class);
		intent.putExtra("buddyQQ", qq);
		intent.putExtra("myQQ", user.getQQ());
		intent.putExtra("groupId", groupId);
		startActivityIfNeeded(intent, 1);
	}
	
	/**
	 * Same as startChatWindow for clusters, keyed by cluster id, which is also the groupId extra
	 * sent to the window.
	 */
	private void startGroupChatWindow(QQGroup qqGroup) {
		ChatState chatState = mChatStateMap.get(qqGroup.getClusterId());
		if (chatState == null)
		{
			chatState = new ChatState(qqGroup);
			mChatStateMap.put(qqGroup.getClusterId(), chatState);
		} else {
			chatState.setQQGroup(qqGroup);
		}
		Intent intent = new Intent(aQQActivity.this,
				GroupChatWindowActivity.class);
		intent.putExtra("groupId", qqGroup.getClusterId());
		intent.putExtra("myQQ", user.getQQ());
		startActivityIfNeeded(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1 comes from the chat windows; request 3 comes from the conversation switcher
		// opened from the menu.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1)
		{
			// On RESULT_CANCELED the chat list is rebuilt because the window may have added or
			// removed chats.
			if (resultCode == RESULT_CANCELED)
			{
				mChatingAdapter = new ChatingListAdapter(aQQActivity.this);
				mChatingListView.setAdapter(mChatingAdapter);
			}
		} else if (requestCode == 3)
		{
			// CHAT_ID 0 means no chat was picked. Otherwise the chat state's type picks the window
			// to open, as in the chat-list tap handler, but without a request code.
			if (resultCode == RESULT_OK)
			{
				int id = data.getIntExtra("CHAT_ID", 0);
				if(id != 0)
				{
					ChatState chat = mChatStateMap.get(id);
					if (chat.getType() == 1)
					{
						QQBuddy buddy = chat.getBuddy();
						this.startActivity(new Intent(this,
								ChatWindowActivity.class).putExtra("buddyQQ",
								buddy.getQQ()).putExtra("myQQ", user.getQQ()));
					}
					else if (chat.getType() == 2)
					{
						QQGroup group = chat.getQQGroup();
						this.startActivity(new Intent(this,
								GroupChatWindowActivity.class).putExtra(
								"groupId", group.getClusterId()).putExtra(
								"myQQ", user.getQQ()));
					}
					else
					{
						QQBuddy buddy = chat.getBuddy();
						this.startActivity(new Intent(this,
								TempChatWindowActivity.class).putExtra(
								"buddyQQ", buddy.getQQ()).putExtra(
								"myQQ", user.getQQ()).putExtra(
								"groupId", chat.getGroupId()));
					}
				}
			
			}

		}
	}

	/**
	 * 获得分组在分组数组中的位置
	 * 
	 * @param groupSeq
	 * @return
	 */
	private int getGroupPos(int groupSeq)
	{
		// Linear scan for the index in mGroupData whose sequence matches; returns -1 when no group
		// matches, which callers check before indexing.
		int groupPos = -1;
		int j = mGroupData.size();
		for (int i = 0; i < j; i++)
		{
			if (mGroupData.get(i).getGroupSeq() == groupSeq)
			{
				groupPos = i;
				break;
			}
		}
		return groupPos;
	}
	
	/**
	 * 修改好友备注
	 * @param packet
	 */
	private void updateBuddyRemark(FriendDataOpPacket packet)
	{
		// Applies a remark confirmed by the server. The name is set on the buddy in mBuddyMap and
		// on the chat state's buddy, then written to storage through mQQData.
		int qq = packet.getQQ();
		QQBuddy buddy = this.mBuddyMap.get(qq);
		if (buddy != null)
		{
			String name = packet.getRemark().name;
			buddy.setName(name);
			// The chat state's buddy is renamed separately, since the chat list reads its names
			// from there.
			ChatState chat = mChatStateMap.get(qq);
			if(chat != null)
				chat.getBuddy().setName(name);
			mQQData.updateBuddyName(qq, name);
		}
		// Both lists are redrawn even when the buddy is unknown.
		mBuddysAdapter.notifyDataSetChanged();
		mChatingAdapter.notifyDataSetChanged();
	}

	/**
	 * 好友状态改变
	 * @param packet
	 */
	protected void processFriendChangeStatus(FriendChangeStatusPacket packet)
	{
		// Updates flag, client version and status for a buddy whose status changed, in both the
		// buddy list and any open chat, then redraws both lists. Unknown numbers are ignored.
		QQBuddy buddy = mBuddyMap.get(packet.friendQQ);
		if (buddy != null)
		{
			buddy.setUserFlag(packet.userFlag);
			buddy.setClientVersion(packet.clientVersion);
			changeFriendStatus(buddy, packet.status);
			changeChatingStatus(packet.friendQQ, packet.status);
			mChatingAdapter.notifyDataSetChanged();
			mBuddysAdapter.notifyDataSetChanged();
		}
	}

	private void changeChatingStatus(int qq, byte status)
	{
		// Keeps the status of the buddy in an open chat in step with the status change.
		ChatState chat = mChatStateMap.get(qq);
		if (chat != null)
			chat.getBuddy().setStatus(status);
	}

	private void changeFriendStatus(QQBuddy buddy, byte status)
	{
		// Moves one buddy's status into the model and keeps the online group (index 0) and the
		// group online counters consistent. Status 20 is offline.
		if (buddy == null)
			return;
		// Buddies whose group is not in mGroupData are left unchanged, without even their status
		// being set.
		int groupPos = getGroupPos(buddy.getGroup());
		if (groupPos == -1)
			return;
		BuddyGroup group = mBuddysAdapter.getGroup(groupPos);
		// The status is stored before the equality test, so a repeat of the same status only
		// rewrites the field.
		byte originalStatus = buddy.getStatus();
		buddy.setStatus(status);
		// No-change updates stop here, so counters are adjusted only on real changes.
		if (originalStatus == status)
			return;
		// 20 为离线状态，第 0 组为在线好友
		if (status == 20)
		{
			// Going offline lowers the group's online count and takes the buddy out of the online
			// list. Any other status passes it to the online list's move.
			group.setOnline(group.getOnline() - 1);
			mChildData.get(0).remove(buddy);
		}
		else
		{
			mChildData.get(0).move(buddy);
		}
		// Coming back from offline raises the count. For a group with 5 online: 20 to 10 gives 6,
		// 10 to 20 gives 4, and 10 to 30 leaves 5.
		if (originalStatus == 20)
			group.setOnline(group.getOnline() + 1);
		// The cached header view is rewritten directly so the count changes even before the
		// adapter redraws; it is null for a header not yet built.
		TextView view = mBuddysAdapter.mGroupViews.get(groupPos);
		if (view != null)
			view.setText(group.getGroupName() + "[" + group.getOnline() + "/"
					+ mBuddysAdapter.getChildrenCount(groupPos) + "]");
		// Finally the buddy's own group list gets it through move.
		SortList<QQBuddy> children = mChildData.get(groupPos);
		if (children != null)
			children.move(buddy);
	}

	/**
	 * Applies one batch of the online-friends reply. Each entry updates a known buddy through
	 * changeFriendStatus; unknown numbers are skipped. When the server reports more, the next
	 * batch is asked for from packet.position, and its reply comes back here as event 12305. Those
	 * calls chain until finished is set.
	 */
	private synchronized void processOnlineFriends(GetOnlineOpReplyPacket packet)
	{
		List<FriendOnlineEntry> onlineFriends = packet.onlineFriends;
		int size = onlineFriends.size();
		for (int i = 0; i < size; i++)
		{
			FriendOnlineEntry onlineFriend = onlineFriends.get(i);
			FriendStatus friendStatus = onlineFriend.status;
			int qq = friendStatus.qqNum;
			byte status = friendStatus.status;
			QQBuddy buddy = mBuddyMap.get(qq);
			if (buddy != null)
			{
				buddy.setUserFlag(onlineFriend.userFlag);
				buddy.setClientVersion(friendStatus.clientVersion);
				changeFriendStatus(buddy, status);
			}
		}
		// 未取完则继续获取下一批
		if (!packet.finished)
			client.user_GetOnline(packet.position);
		// Redrawn after every batch, so the list fills in as batches arrive.
		mBuddysAdapter.notifyDataSetChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: this runs once per ID on the first showDialog, and the same Dialog is
		// reused afterwards. Anything that changes between shows therefore has to be set again in
		// onPrepareDialog.
		View textEntryView;
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		switch (id)
		{
			// Created by the logout buttons just before SaveDataTask starts. It can't be
			// cancelled, so the activity stays until saving ends.
			case DIALOG_PROGRESS:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
				mProgressDialog.setTitle(R.string.title_save);
				mProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Progress is a percentage, so the maximum matches the values SaveDataTask
				// publishes.
				mProgressDialog.setMax(MAX_PROGRESS);
				mProgressDialog.setCancelable(false);
				dialog = mProgressDialog;
				break;
			case DIALOG_MESSAGE:
				dialog = new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(R.string.button_confirm,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface arg0,
											int arg1)
									{
									}
								}).create();
				break;
			// 添加好友
			case DIALOG_ADD_FRIEND:
				// Reads a QQ number from the dialog's edit field and asks the server to add that
				// buddy.
				textEntryView = factory.inflate(R.layout.add_friend_dialog,
						null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.info_add_friend)
						.setView(textEntryView)
						.setPositiveButton(R.string.button_confirm,
								new DialogInterface.OnClickListener()
								{

									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										int qq;
										try {
											qq = Integer
												.parseInt(((TextView) textEntryView
														.findViewById(R.id.qq_edit))
														.getText().toString());
										} catch (NumberFormatException e) { // empty, or above the int range
											Toast.makeText(aQQActivity.this, "请输入QQ账号！", Toast.LENGTH_SHORT).show();
											return;
										}
										// A placeholder buddy is put in the map so the add reply
										// handlers find an entry to record the verify flag on.
										QQBuddy buddy = mBuddyMap.get(qq);
										if (buddy == null)
										{
											buddy = new QQBuddy(qq);
											mBuddyMap.put(qq, buddy);
										}
										client.user_Add(qq);
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										
									}
								}).create();
				break;
			// 分组选择
			case DIALOG_SELECT_GROUP:
				// 全部分组
				int j = mGroupData.size();
				// Group 0 is left out, since its list holds the online buddies and nothing can be
				// moved into it. The names, like the rest of this dialog, are fixed when it is
				// first created.
				String[] string = new String[j - 1];
				for (int i = 1; i < j; i++)
				{
					string[i - 1] = mGroupData.get(i).getGroupName();
				}
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.title_group)
						.setItems(string,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										// The item index is shifted by one to skip group 0. For
										// example, tapping the first entry (which 0) moves the
										// buddy into mGroupData index 1.
										int i = which + 1;
										int group = mGroupData.get(i)
												.getGroupSeq();
										// The server is told first, then the local lists are
										// updated without waiting for a reply.
										client.user_AddToList(group, operateQQ);
										
										// 改变组
										QQBuddy buddy = mBuddyMap
												.get(operateQQ);
										// The buddy leaves its old group's list only if that group
										// is known.
										int originalGroupPos = getGroupPos(buddy.getGroup());
										if (originalGroupPos > -1)
											mChildData.get(originalGroupPos)
													.remove(buddy);
										// 添加进新组
										mChildData.get(i).move(buddy);
										// The group sequence is stored after the list changes,
										// since getGroupPos above needed the old value.
										buddy.setGroup(group);
										// Only buddies that are not offline (20) shift an online
										// count from the old group to the new one.
										if (buddy.getStatus() != 20)
										{
											mGroupData
													.get(i)
													.setOnline(
															mGroupData.get(i)
																	.getOnline() + 1);
											if (originalGroupPos > -1) mGroupData
											.get(originalGroupPos)
											.setOnline(
													mGroupData.get(originalGroupPos)
															.getOnline() - 1);
										}
										mBuddysAdapter.notifyDataSetChanged();
										// The new group is also written to storage so it survives
										// a restart.
										mQQData.updateBuddyGroup(operateQQ, group);
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										
									}
								}).create();
				break;
			// 修改备注
			case DIALOG_MODIFY_REMARK:
				// Sends the new remark to the server. The local name changes only when the
				// confirmation arrives as event 12317 and updateBuddyRemark runs.
				final View modifyRemarkView = LayoutInflater.from(this)
						.inflate(R.layout.edit_dialog, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.title_remark)
						.setView(modifyRemarkView)
						.setPositiveButton(R.string.button_confirm,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										String remark = ((TextView) modifyRemarkView
												.findViewById(R.id.edit))
												.getText().toString();
										FriendRemark friendRemark = new FriendRemark();
										friendRemark.name = remark;
										client.user_UploadRemark(operateQQ,
												friendRemark);
									}

								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener()
								{

									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										
									}
								}).create();
				break;
			case DIALOG_SIGNATURE:
				final View sigView = LayoutInflater.from(this).inflate(
						R.layout.edit_dialog, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.title_signature)
						.setView(sigView)
						.setPositiveButton(R.string.button_confirm,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										// Does nothing if the text equals the current signature.
										// Empty text deletes the signature; other text is kept in
										// QQService.newSignature before the change request goes
										// out.
										String signature = ((TextView) sigView
												.findViewById(R.id.edit))
												.getText().toString();
										if (!signature
												.equals(QQService.myself
														.getSignature()))
										{
											if (TextUtils.isEmpty(signature))
												client.user_DeleteSignature();
											else
											{
												QQService.newSignature = signature;
												client.user_ModifySignature(signature);
											}
										}
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
									}
								}).create();
				break;
			case DIALOG_ABOUT:
				View aboutView = factory.inflate(R.layout.about, null);
				// The package version is read once and kept in fields. If the package lookup
				// fails, the name stays null and the label shows it as is.
				if (versionName == null || versionName.equals(""))
				{
					PackageManager manager = getPackageManager();
					try
					{
						PackageInfo info = manager.getPackageInfo(
								getPackageName(), 0);
						versionCode = info.versionCode;
						versionName = info.versionName;
					}
					catch (PackageManager.NameNotFoundException e)
					{

					}

				}
				((TextView) aboutView.findViewById(R.id.version))
						.setText("版本\n" + versionName + " 版本号 " + versionCode);
				dialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon).setTitle(R.string.title_about).setView(
								aboutView).setInverseBackgroundForced(true)
						.setPositiveButton(R.string.button_confirm,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface arg0,
											int arg1)
									{

									}
								}).create();
				break;
			case DIALOG_REFRESH:
				// Item 0 requests signatures and item 1 downloads buddy heads, each on an
				// AsyncTask.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.title_refresh)
						.setItems(R.array.item_refresh,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										switch (which)
										{
											case 0:
												new GetBuddySignaturesTask()
														.execute();
												break;
											case 1:
												Toast.makeText(
														aQQActivity.this,	
														getString(R.string.info_refreshing_buddy_heads),
														Toast.LENGTH_SHORT)
														.show();
												// Run without arguments, so GetBuddyHeadsTask goes
												// through every buddy rather than a given list.
												new GetBuddyHeadsTask().execute();
												break;
										}
									}
								}).setNegativeButton(R.string.button_cancel,
										new DialogInterface.OnClickListener()
										{
											public void onClick(
													DialogInterface dialog,
													int whichButton)
											{
												
											}
										}).create();
				break;
			case DIALOG_BUDDY_OPERATE:
				// The title set here holds only for the first show; onPrepareDialog sets it again
				// for the current buddy.
				dialog = new AlertDialog.Builder(this)
						.setTitle(operateBuddy.toString())
						.setItems(R.array.item_operate,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										switch (which)
										{
											case 0:
												startChatWindow(operateBuddy);
												break;

											case 1:// 查看好友资料

												Intent intent = new Intent(
														aQQActivity.this,
														BuddyInfoActivity.class);
												intent.putExtra("qq",
														operateBuddy.getQQ());
												aQQActivity.this
														.startActivity(intent);
												break;

											case 2:// 移动到...
												// Moving and renaming need a live session. operateQQ
												// is set before the next dialog is shown because
												// that dialog reads it.
												if (user != null && user.isLoggedIn())
												{
													operateQQ = operateBuddy
															.getQQ();
													aQQActivity.this
															.showDialog(DIALOG_SELECT_GROUP);
												}
												else
												{
													Toast.makeText(aQQActivity.this,
															R.string.hint_not_login,
															Toast.LENGTH_SHORT).show();
												}
												break;
											case 3:// 修改备注
												if (user != null && user.isLoggedIn()) 
												{
													operateQQ = operateBuddy
															.getQQ();
													aQQActivity.this
															.showDialog(DIALOG_MODIFY_REMARK);
												}
												else
												{
													Toast.makeText(aQQActivity.this,
															R.string.hint_not_login,
															Toast.LENGTH_SHORT).show();
												}
												break;
											case 4:// 聊天记录
												// Opens the stored message history for this buddy,
												// marked as not a cluster.
												Intent historyIntent = new Intent(aQQActivity.this,QQMessageActivity.class);
												historyIntent.putExtra("user", user.getQQ());
												historyIntent.putExtra("buddy", operateBuddy.getQQ());
												historyIntent.putExtra("sender", operateBuddy.toString());
												historyIntent.putExtra("isGroup", false);
												aQQActivity.this.startActivity(historyIntent);
												break;
										}
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										
									}
								}).create();
				break;
				
			case DIALOG_QUN_OPERATE:
				// Cluster menu: open the chat, toggle blocking, show info, or open stored history.
				dialog = new AlertDialog.Builder(this)
						.setTitle(operateQQGroup.getName())
						.setItems(R.array.item_qun_operate,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										switch (which)
										{
											case 0:
												startGroupChatWindow(operateQQGroup);
												break;
											case 1:// 屏蔽群消息
												// Blocking is toggled through the app's shared
												// preferences.
												if(operateQQGroup.isBlocked())
													operateQQGroup.unblock(mSharedPref);
												else
													operateQQGroup.block(mSharedPref);
												// All three lists that draw cluster heads are
												// redrawn, because a blocked cluster's head is drawn
												// with the busy overlay.
												mQQGroupAdapter.notifyDataSetChanged();
												mChatingAdapter.notifyDataSetChanged();
												mRecentListAdapter.notifyDataSetChanged();
												break;
											case 2:
												Intent intent = new Intent(aQQActivity.this,
														QQGroupInfoActivity.class);
												intent.putExtra("groupId",
														operateQQGroup.getClusterId());
												aQQActivity.this
												.startActivity(intent);
												break;
											case 3:
												Intent historyIntent = new Intent(aQQActivity.this,QQMessageActivity.class);
												historyIntent.putExtra("user", user.getQQ());
												historyIntent.putExtra("groupId", operateQQGroup.getClusterId());
												historyIntent.putExtra("isGroup", true);
												aQQActivity.this.startActivity(historyIntent);
												break;
										}
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										
									}
								}).create();
				break;
			case DIALOG_TEMP_OPERATE:
				// Temp-chat menu; the cluster id goes along to the chat and info screens so the
				// buddy is resolved within that cluster.
				dialog = new AlertDialog.Builder(this)
						.setTitle(operateBuddy.toString())
						.setItems(R.array.item_group_member_operate,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										switch (which)
										{
										case 0:
											startTempChatWindow(operateBuddy, operateGroupId);
											break;
										case 1:// 查看好友资料

											Intent intent = new Intent(
													aQQActivity.this,
													BuddyInfoActivity.class);
											intent.putExtra("qq",
													operateBuddy.getQQ());
											intent.putExtra("groupId", operateGroupId);
											aQQActivity.this
													.startActivity(intent);
											break;

										case 2:// 聊天记录

											Intent historyIntent = new Intent(aQQActivity.this,QQMessageActivity.class);
											historyIntent.putExtra("user", user.getQQ());
											historyIntent.putExtra("buddy", operateBuddy.getQQ());
											historyIntent.putExtra("sender", operateBuddy.toString());
											historyIntent.putExtra("isGroup", false);
											aQQActivity.this.startActivity(historyIntent);
											break;
										}
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										
									}
								}).create();
				break;
			case DIALOG_LOGOUT:
				// Logout and change-account share one shutdown order. First log out if a session
				// is live, cancel notifications, release the client, then stop the service thread
				// and the service.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.title_hint)
						.setMessage(R.string.info_logout)
						.setPositiveButton(R.string.button_logout,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface arg0,
											int arg1)
									{
										if (user != null && user.isLoggedIn())
											client.logout();
										mNotificationManager.cancel(QQService.NOTIFICATION_FRIEND_CHAT);
										mNotificationManager.cancel(QQService.NOTIFICATION_QQGROUP_CHAT);
										client.release();
										setResult(Activity.RESULT_OK);
										mBoundService.stopThread();
										mBoundService.stopSelf();
										// The progress dialog is shown before the task starts,
										// because SaveDataTask uses mProgressDialog and only
										// onCreateDialog creates it.
										showDialog(DIALOG_PROGRESS);
										isChangeAccount = false;
										new SaveDataTask().execute();
									}
								})
						.setNeutralButton(R.string.button_change_account,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface arg0,
											int arg1)
									{
										if (user != null && user.isLoggedIn())
											client.logout();
										mNotificationManager.cancel(QQService.NOTIFICATION_FRIEND_CHAT);
										mNotificationManager.cancel(QQService.NOTIFICATION_QQGROUP_CHAT);
										mNotificationManager.cancel(QQService.NOTIFICATION_STATUS);
										client.release();
										setResult(Activity.RESULT_OK);
										mBoundService.stopThread();
										mBoundService.stopSelf();
										showDialog(DIALOG_PROGRESS);
										// Change-account also cancels the status notification, and sets the
										// flag that makes SaveDataTask return to the login screen.
										isChangeAccount = true;
										new SaveDataTask().execute();
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface arg0,
											int arg1)
									{
									}
								}).create();
				break;
			case DIALOG_RELOGIN:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.title_hint)
						.setMessage(R.string.info_relogin)
						.setPositiveButton(R.string.button_relogin,
								new DialogInterface.OnClickListener()
								{

									public void onClick(DialogInterface arg0,
											int arg1)
									{
										
										// Opens the login screen in relogin mode and closes this
										// one; the service is left running.
										startActivity(new Intent(
												aQQActivity.this,
												LoginActivity.class).putExtra(
												"relogin", true));
										aQQActivity.this.finish();
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface arg0,
											int arg1)
									{
									}
								}).create();
				break;
			case DIALOG_RECENTLIST_OPERATE:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.title_choose)
				.setItems(R.array.item_recentlist_operate,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								switch (which)
								{
									case 0:// 清空最近联系人
										// Clears the shared recent list in memory and in storage,
										// then redraws.
										mRecentList.clear();
										mQQData.clearRecentList();
										mRecentListAdapter.notifyDataSetChanged();
										break;
									
								}
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								
							}
						}).create();
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every show of a managed dialog, so per-show content such as the message
		// text, empty edit fields and titles for the current operate target is set here.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_MESSAGE:
				AlertDialog alert = (AlertDialog) dialog;
				alert.setMessage(message);
				break;
			case DIALOG_ADD_FRIEND:
				((TextView) dialog.findViewById(R.id.qq_edit)).setText("");
				break;
			// Pre-fills the current name of the buddy named by operateQQ, which the buddy menu set
			// before showing this dialog.
			case DIALOG_MODIFY_REMARK:
				((TextView) dialog.findViewById(R.id.edit)).setText(mBuddyMap
						.get(operateQQ).getName());
				break;
			case DIALOG_SIGNATURE:
				((TextView) dialog.findViewById(R.id.edit))
						.setText(QQService.myself.getSignature());
				break;
			case DIALOG_QUN_OPERATE:
				dialog.setTitle(operateQQGroup.toString());
				break;
			case DIALOG_BUDDY_OPERATE:
				dialog.setTitle(operateBuddy.toString());
				break;
			case DIALOG_TEMP_OPERATE:
				dialog.setTitle(operateBuddy.toString());
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Only unbinds; the service was also started with startService, so it keeps running unless
		// logout stopped it.
		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * Registers a chat window's handler in QQService.handlers under the chat id as a string; event
	 * MESSAGE_REFRESH_MEMBERS forwards messages through this map.
	 */
	public static void bindHandler(int id, Handler handler)
	{
		QQService.handlers.put(id + "", handler);
	}

	/**
	 * Sends what -1 to the registered handler before it is dropped, so the window can react; does
	 * nothing when no handler is registered.
	 */
	public static void removeHandler(int id)
	{
		Handler h = QQService.handlers.get(id + "");
		if (h != null)
		{
			h.sendEmptyMessage(-1);
			QQService.handlers.remove(id + "");
		}
	}
	
	/**
	 * Records the refresh time in preferences, shows the download bar through mHandler, and asks
	 * the server for signatures of up to 30 buddies.
	 */
	private class GetBuddySignaturesTask extends
			AsyncTask<Integer, Integer, Long>
	{
		@Override
		protected Long doInBackground(Integer... pos)
		{
			SharedPreferences.Editor editor = mSharedPref.edit();
			editor.putLong("last_sig_auto_update_time", Calendar.getInstance()
					.getTimeInMillis());
			editor.commit();
			
			// Posted to the main-thread handler because this runs on a worker thread and may not
			// touch the progress bar itself.
			mHandler.sendMessage(Message.obtain(mHandler, QQService.MESSAGE_DOWNLOADING, ""));
			List<Signature> sigs = new ArrayList<Signature>();
			int size = mBuddys.size();
			// The shared buddy list is sorted in place by QQ number, so the batch is the lowest
			// numbers. With 45 buddies, the 30 smallest are requested.
			Collections.sort(mBuddys, sComparator);
			for (int i = 0 ; i < 30 && i < size; i++)
			{
				Signature sig = new Signature();
				sig.qq = mBuddys.get(i).getQQ();
				sigs.add(sig);
					
			}
			// No request is sent for an empty buddy list.
			if (sigs.size() > 0)
				client.user_GetSignature(sigs);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{

		}

		@Override
		protected void onPostExecute(Long result)
		{
			
		}
	}
	
	/**
	 * Orders buddies by ascending QQ number using the difference of the two numbers.
	 */
	private static final Comparator<QQBuddy> sComparator = new Comparator<QQBuddy>()
	{
		public int compare(QQBuddy buddy1, QQBuddy buddy2)
		{
			return buddy1.getQQ() - buddy2.getQQ();
		}
	};
	
	/**
	 * Downloads buddy heads on a worker thread.
	 */
	private class GetBuddyHeadsTask extends
			AsyncTask<List<CustomHead>, Integer, Long>
	{
		@Override
		protected Long doInBackground(List<CustomHead>... params)
		{
			// With a list of head entries, only known buddies that have no head yet are fetched;
			// with no argument, every buddy is fetched.
			if (params.length > 0)
			{
				List<CustomHead> headInfos = params[0];
				QQBuddy buddy;
				for (CustomHead head : headInfos)
				{
					buddy = mBuddyMap.get(head.qq);
					if(buddy != null && !buddy.hasHeadImage()) {
						Utils.downloadBuddyHead(client, buddy);
					}
				}
			}
			else
			{
				for (QQBuddy b : mBuddys)
				{
					Utils.downloadBuddyHead(client, b);
				}
			}
			return null;
		}

		

		@Override
		protected void onProgressUpdate(Integer... values)
		{

		}

		@Override
		protected void onPostExecute(Long result)
		{
		}
	}

	/**
	 * Shared by the buddy and chat lists to draw a buddy's head into a row.
	 */
	private void setListItemView(ViewHolder holder, QQBuddy buddy)
	{
		holder.mUserHead.setImageBitmap(buddy.getHeadImage(this));
		switch (buddy.getStatus())
		{
		default:
			break;
		}
		
	}
	
	/**
	 * Row views for a cluster list item, kept as the row's tag so findViewById runs once per
	 * inflated row.
	 */
	static class ClusterViewHolder
	{
		TextView mName;
		TextView mClusterId;
		TextView mNotice;
		TextView mMessage;
		ImageView mHead;
		TextView mDescription;
	}

	/**
	 * Static and holding the activity through a WeakReference, so the adapter itself keeps no
	 * strong link to it. The cluster list is read at construction, so it has to be built after the
	 * service has connected.
	 */
	static class QQGroupListAdapter extends BaseAdapter
	{
		private WeakReference<aQQActivity> mcContext;
		private LayoutInflater mInflater;
		private List<QQGroup> mQQGroupData;

		public QQGroupListAdapter(aQQActivity context)
		{
			mcContext = new WeakReference<aQQActivity>(context);
			mInflater = LayoutInflater.from(mcContext.get());
			mQQGroupData = mcContext.get().mQQGroups;
		}

		public int getCount()
		{
			return mQQGroupData.size();
		}

		public QQGroup getItem(int pos)
		{
			return mQQGroupData.get(pos);
		}

		public long getItemId(int pos)
		{
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup vg)
		{
			ClusterViewHolder holder;
			// May be null if the activity has been collected; it is used as the context for the
			// head bitmaps.
			Context context = mcContext.get();
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.qqgroup_item, null);
				holder = new ClusterViewHolder();
				holder.mName = (TextView) convertView.findViewById(R.id.nick);
				holder.mDescription = (TextView) convertView.findViewById(R.id.status);
				holder.mMessage = (TextView) convertView.findViewById(R.id.message);
				holder.mHead = (ImageView) convertView.findViewById(R.id.user_head);
				convertView.setTag(holder);
			} else {
				holder = (ClusterViewHolder) convertView.getTag();
			}
			QQGroup qqGroup = getItem(pos);
			holder.mName.setText(qqGroup.toString());
			holder.mDescription.setText(qqGroup.getDescription());
			Bitmap head = qqGroup.getHeadImage(context);
			// Blocked clusters get their head drawn through Utils.createBitmap with the busy
			// drawable.
			holder.mHead.setImageBitmap(!qqGroup.isBlocked() ? head : Utils.createBitmap(context, head, R.drawable.head_busy));
			return convertView;
		}

	}
	
	/**
	 * Adapter over mRecentList, whose rows are QQBuddy or QQGroup objects.
	 */
	private class RecentListAdapter extends BaseAdapter
	{
		private Context mcContext;
		private LayoutInflater mInflater;

		/**
		 * Fills mRecentList from storage only when it is empty, so later builds keep the in-memory
		 * list. Entries are de-duplicated by QQ number or cluster id. Stored buddies are swapped
		 * for the live objects in mBuddyMap when present, and stored clusters are kept only if
		 * QQService.mQQGroupMap knows them. For example, stored [buddy 100, buddy 100, unknown
		 * cluster] gives one row.
		 */
		public RecentListAdapter(Context context)
		{
			mcContext = context;
			mInflater = LayoutInflater.from(mcContext);
			Map<Integer, Object> hashSet = new HashMap<Integer, Object>();
			QQBuddy findBuddy;
			QQGroup findQQGroup;
			if (mRecentList.size() == 0)
			{
				List<Object> list = mQQData.getRecentList();
				for (Object object : list)
				{
					if (object instanceof QQBuddy)
					{
						QQBuddy buddy = (QQBuddy) object;
						if (!hashSet.containsKey(buddy.getQQ()))
						{
							findBuddy = mBuddyMap.get(buddy.getQQ());
							if(findBuddy != null) {
								mRecentList.add(findBuddy);
							} else {
								mRecentList.add(buddy);
							}
							hashSet.put(buddy.getQQ(), buddy);
						}
					}
					if (object instanceof QQGroup) {
						QQGroup qqGroup = (QQGroup) object;
						if (!hashSet.containsKey(qqGroup.getClusterId())) {
							findQQGroup = QQService.mQQGroupMap.get(qqGroup.getClusterId());
							if(findQQGroup != null) {
								mRecentList.add(findQQGroup);
								hashSet.put(qqGroup.getClusterId(), findQQGroup);
							}
						}
					}
				}
			}
		}

		public int getCount()
		{
			return mRecentList.size();
		}

		public Object getItem(int pos)
		{
			return mRecentList.get(pos);
		}

		public long getItemId(int pos)
		{
			return pos;
		}

		/**
		 * Fills the shared user_item row from a buddy (nick, signature, head) or a cluster (name,
		 * description, head with the busy overlay when blocked).
		 */
		public View getView(int pos, View convertView, ViewGroup vg)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.user_item, null);
				holder = new ViewHolder();
				holder.mNick = (TextView) convertView.findViewById(R.id.nick);
				holder.mMessage = (TextView) convertView
						.findViewById(R.id.message);
				holder.mStatus = (TextView) convertView
						.findViewById(R.id.status);
				holder.mUserHead = (ImageView) convertView
						.findViewById(R.id.user_head);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			Object object = getItem(pos);
			if(object instanceof QQBuddy) {
				QQBuddy buddy = (QQBuddy) object;
				holder.mStatus.setText(buddy.getSignature());
				holder.mNick.setText(buddy.toString());
				holder.mUserHead.setImageBitmap(buddy.getHeadImage(mcContext));
				
			}
			if(object instanceof QQGroup) {
				QQGroup qqGroup = (QQGroup)object;
				holder.mNick.setText(qqGroup.toString());
				holder.mStatus.setText(qqGroup.getDescription());
				Bitmap head = qqGroup.getHeadImage(aQQActivity.this);
				holder.mUserHead.setImageBitmap(!qqGroup.isBlocked() ? head : Utils.createBitmap(mcContext, head, R.drawable.head_busy));
			}
			return convertView;
		}

	}


	
	
	/**
	 * Lists the open chats. It keeps a copy of the map's values, so chats added or removed later
	 * appear only in a new adapter, which is why the code rebuilds it instead of calling
	 * notifyDataSetChanged.
	 */
	private class ChatingListAdapter extends BaseAdapter
	{
		private Context mcContext;
		private LayoutInflater mInflater;
		// 与好友的会话
		private List<ChatState> mChatingData;
		

		/**
		 * Copies the current chat states and clears each fresh flag, so a rebuild marks every
		 * listed chat as seen.
		 */
		public ChatingListAdapter(Context context)
		{
			this.mcContext = context;
			mInflater = LayoutInflater.from(mcContext);
			mChatingData = new ArrayList<ChatState>();
			
			// An empty list is kept when the map is not set yet.
			if(mChatStateMap == null || mChatStateMap.entrySet() == null) return;
			Iterator<Map.Entry<Integer, ChatState>> iter = mChatStateMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, ChatState> entry = iter.next();
				ChatState chatState = entry.getValue();
				mChatingData.add(chatState);
				chatState.setFresh(false);
			}
		}

		public int getCount()
		{
			return mChatingData.size();
		}

		public ChatState getItem(int pos)
		{
			return mChatingData.get(pos);
		}

		public long getItemId(int pos)
		{
			return pos;
		}

		/**
		 * Chat type 1 shows a buddy with its signature, type 2 a cluster with its description, and
		 * any other type a buddy with the temporary-chat label. Every row shows its unread count
		 * in brackets and a remove icon.
		 */
		public View getView(int pos, View convertView, ViewGroup vg)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.user_item, null);
				holder = new ViewHolder();
				holder.mNick = (TextView) convertView.findViewById(R.id.nick);
				holder.mStatus = (TextView) convertView
						.findViewById(R.id.status);
				holder.mUserHead = (ImageView) convertView
						.findViewById(R.id.user_head);
				holder.mMessage = (TextView) convertView
						.findViewById(R.id.message);
				holder.imageView = (ImageView) convertView.findViewById(R.id.remove);
				convertView.setTag(holder);
				// The holder is handed to the chat state only when a new row view is inflated;
				// recycled rows keep their tag and do not pass it again.
				getItem(pos).setHolder(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			final ChatState chatState = getItem(pos);
			int type = chatState.getType();
			if (type == 1)
			{
				QQBuddy buddy = chatState.getBuddy();
				holder.mNick.setText(buddy.toString());
				holder.mMessage.setText("(" + chatState.getUnread() + ")");
				holder.mStatus.setText(buddy.getSignature());
				setListItemView(holder, buddy);
				holder.mUserHead.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
					}
						
				});
			} else if(type == 2) {
				QQGroup qqGroup = chatState.getQQGroup();
				holder.mNick.setText(qqGroup.toString());
				holder.mMessage.setText("(" + chatState.getUnread() + ")");
				holder.mStatus.setText(qqGroup.getDescription());
				Bitmap head = qqGroup.getHeadImage(aQQActivity.this);
				holder.mUserHead.setImageBitmap(!qqGroup.isBlocked() ? head : Utils.createBitmap(mcContext, head, R.drawable.head_busy));
			} else {
				QQBuddy buddy = chatState.getBuddy();
				holder.mNick.setText(buddy.toString());
				holder.mMessage.setText("(" + chatState.getUnread() + ")");
				holder.mStatus.setText("临时会话");
				setListItemView(holder, buddy);
				holder.mUserHead.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
					}
						
				});
			}
			
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setOnClickListener(new View.OnClickListener()
			{
				
				public void onClick(View v) 
				{
					// Removing a chat takes it out of the map and clears its new-message count
					// before the total unread label is redrawn.
					mChatStateMap.remove(chatState.getId());
					chatState.resetNewMessageCount();
					mUnread.setText("" + ChatState.getTotalUnread());
					// Messages are saved in the background unless auto-save is turned off; the
					// preference defaults to on.
					if (mSharedPref.getBoolean("auto_save_messages_preference", true))
					{
						new SaveMessagesTask().execute(chatState);
					}
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Buddy and temporary chats (types 1 and 3) cancel NOTIFICATION_FRIEND_CHAT; cluster
					// chats cancel NOTIFICATION_QQGROUP_CHAT.
					if(chatState.getType() == 1 || chatState.getType() == 3) {
						nm.cancel(QQService.NOTIFICATION_FRIEND_CHAT);
					} else {
						nm.cancel(QQService.NOTIFICATION_QQGROUP_CHAT);
					}
					// The adapter is rebuilt so the removed chat leaves the list.
					mChatingAdapter = new ChatingListAdapter(aQQActivity.this);
					mChatingListView.setAdapter(mChatingAdapter);
				}
			});
			return convertView;
		}
	}
	
	 /**
	  * Passes the logged-in number in the app data bundle so the search screen knows which account
	  * to search.
	  */
	 public boolean onSearchRequested() {
		 Bundle appDataBundle = new Bundle();
		 appDataBundle.putInt("myQQ", user.getQQ());
	     startSearch("", false, appDataBundle, false);
	     return true;
	}
	
	/**
	 * 响应手机返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back sets RESULT_OK and finishes without logging out; the service keeps running after
		// onDestroy unbinds.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(Activity.RESULT_OK);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Saves open chats and the recent list on a worker thread during logout. It publishes
	 * percentage progress to the dialog and then finishes the activity.
	 */
	private class SaveDataTask extends AsyncTask<Object, Integer, Long>
	{
		@Override
		protected Long doInBackground(Object... params)
		{
			// mProgressDialog was created by showDialog(DIALOG_PROGRESS) just before this task
			// started.
			mProgressDialog.setProgress(0);
			int count = 1;
			int i = 0;
			// count is the number of chats plus one, so the final recent-list step reaches 100.
			// Three chats give 25, 50, 75 and then 100. With auto-save off, count stays 1 and the
			// single step gives 100.
			if (mSharedPref.getBoolean("auto_save_messages_preference", true))
			{
				Set<Map.Entry<Integer, ChatState>> set = mChatStateMap.entrySet();
				Iterator<Map.Entry<Integer, ChatState>> iter = set.iterator();
				count = set.size() + 1;
				
				QQMessageDao dao = new QQMessageDao(aQQActivity.this, user.getQQ());
				while (iter.hasNext()) {
					Map.Entry<Integer, ChatState> entry = iter.next();
					ChatState chatState = entry.getValue();
					// Group chats (type 2) are saved as group messages; buddy and temp chats as
					// buddy messages.
					if (chatState.getType() != 2)
						dao.saveMessages(chatState.getId(), chatState.getMessages(), false);
					else
						dao.saveGroupMessages(chatState.getId(),
								chatState.getMessages(), false);
					publishProgress((int) (((float) ++i / (float) count) * 100));
				}
		
				MessageDB.Close();
			}
			// The recent list is saved whether or not message saving is on.
			mQQData.saveRecentList(mRecentList);
			publishProgress((int) (((float) ++i / (float) count) * 100));
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			mProgressDialog.setProgress(progress[0]);
		}

		/**
		 * Runs on the UI thread. It dismisses the dialog and then either opens login for a change
		 * of account or closes DB. MessageDB is closed in both cases.
		 */
		@Override
		protected void onPostExecute(Long result)
		{
			mProgressDialog.dismiss();
			if(isChangeAccount)
				startActivity(new Intent(aQQActivity.this, LoginActivity.class));
			else
				DB.Close();
			finish();
			MessageDB.Close();
		}
	}
	
	/**
	 * Saves one removed chat's messages in the background. Only type 2 is saved as cluster
	 * messages; every other type is saved as buddy messages.
	 */
	private class SaveMessagesTask extends AsyncTask<ChatState, Integer, Long>
	{
		@Override
		protected Long doInBackground(ChatState... chatstat)
		{
			QQMessageDao dao = new QQMessageDao(aQQActivity.this, user.getQQ());
			switch (chatstat[0].getType())
			{
				case 2:
					dao.saveGroupMessages(chatstat[0].getId(), chatstat[0].getMessages(), true);
					break;
				default:
					dao.saveMessages(chatstat[0].getId(), chatstat[0].getMessages(), true);
					break;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}

		@Override
		protected void onPostExecute(Long result)
		{

		}
	}
	
	/**
	 * Maximum of the save dialog's bar; kept at 100 because SaveDataTask publishes percentages.
	 */
	private static final int MAX_PROGRESS = 100;
	
	/**
	 * Expandable buddy list: one header per BuddyGroup, children from the matching SortList.
	 */
	private class BuddyListAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater mInflater = null;
		/**
		 * Field initializers copy mGroupData and mChildData when the adapter is constructed, so it
		 * must be built after onServiceConnected has set them.
		 */
		private List<BuddyGroup> mGroups = mGroupData;
		private List<SortList<QQBuddy>> mChildren = mChildData;
		/**
		 * Header TextView per group position, read by changeFriendStatus to rewrite a label
		 * without a full redraw.
		 */
		private Map<Integer, TextView> mGroupViews;

		public BuddyListAdapter()
		{
			mInflater = LayoutInflater.from(aQQActivity.this);
			mGroupViews = new HashMap<Integer, TextView>();
		}
		
		/**
		 * Child positions index straight into the group's list, so the list and the child IDs
		 * change together.
		 */
		public QQBuddy getChild(int groupPosition, int childPosition)
		{
			return mChildren.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		public int getChildrenCount(int groupPosition)
		{
			return mChildren.get(groupPosition).size();
		}

		public TextView getGenericView()
		{
				TextView textView = (TextView) mInflater.inflate(R.layout.group_view, null);
			return textView;
		}

		/**
		 * Reuses a row through the ViewHolder tag and fills in nick, signature and head for the
		 * buddy.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{

			QQBuddy child = getChild(groupPosition, childPosition);
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.user_item, null);
				holder = new ViewHolder();
				holder.mNick = (TextView) convertView.findViewById(R.id.nick);
				holder.mMessage = (TextView) convertView
						.findViewById(R.id.message);
				holder.mStatus = (TextView) convertView
						.findViewById(R.id.status);
				holder.mUserHead = (ImageView) convertView
						.findViewById(R.id.user_head);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mNick.setText(child.toString());
			holder.mStatus.setText(child.getSignature());
			setListItemView(holder, child);
			return convertView;
		}

		public BuddyGroup getGroup(int groupPosition)
		{
			return (mGroups == null) ? null : mGroups.get(groupPosition);
		}

		public int getGroupCount()
		{
			return (mGroups == null) ? 0 : mGroups.size();
		}

		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		/**
		 * Builds a new header view on every call, ignoring convertView, so the cached view in
		 * mGroupViews is always the one on screen.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			TextView textView = getGenericView();
			// Group 0 shows only its size, since all its members are online; the others show
			// online/total, such as Friends[3/10].
			if (groupPosition == 0)
				textView.setText(getGroup(groupPosition).getGroupName() + "["
						+ mChildren.get(groupPosition).size() + "]");
			else
				textView.setText(getGroup(groupPosition).getGroupName() + "["
						+ getGroup(groupPosition).getOnline() + "/"
						+ mChildren.get(groupPosition).size() + "]");
			mGroupViews.put(groupPosition, textView);
			return textView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		/**
		 * IDs are positions, so they are only stable while groups and children keep their order.
		 */
		public boolean hasStableIds()
		{
			return true;
		}
	}
}

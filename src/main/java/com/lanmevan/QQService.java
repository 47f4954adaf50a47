package com.lanmevan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanmevan.bean.BuddyGroup;
import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.QQGroupMember;
import com.lanmevan.bean.QQMessage;
import com.lanmevan.bean.SortList;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.provider.MessageDB;
import com.lanmevan.provider.QQData;
import com.lanmevan.util.QQEventUtils;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.beans.CardStub;
import edu.tsinghua.lumaqq.qq.beans.ClusterIM;
import edu.tsinghua.lumaqq.qq.beans.ClusterInfo;
import edu.tsinghua.lumaqq.qq.beans.ContactInfo;
import edu.tsinghua.lumaqq.qq.beans.CustomHead;
import edu.tsinghua.lumaqq.qq.beans.FriendRemark;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.beans.Signature;
import edu.tsinghua.lumaqq.qq.beans.UserProperty;
import edu.tsinghua.lumaqq.qq.events.IQQListener;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.net.PortGateFactory;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import edu.tsinghua.lumaqq.qq.packets.in.AuthInfoOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ClusterCommandReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.FriendDataOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GetBuddyInfoReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GetFriendListReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GroupDataOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SignatureOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SystemNotificationPacket;
import edu.tsinghua.lumaqq.qq.packets.in.UserPropertyOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in._09.GetCustomHeadReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in._09.LoginGetListReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.out.AddFriendAuthResponsePacket;
import edu.tsinghua.lumaqq.qq.packets.out.AuthInfoOpPacket;
import edu.tsinghua.lumaqq.qq.packets.out._09.ClusterGetTempSessionPacket;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class QQService extends Service implements IQQListener
{
	public final static int MESSAGE_LOGIN_SUCCESS = 0x9001;
	public final static int MESSAGE_REFRESH_BUDDY_LIST = 0x9002;
	public final static int MESSAGE_REFRESH_MEMBERS = 0x9003;
	public final static int MESSAGE_REFRESH_GROUP_LIST = 0x9004;
	public final static int MESSAGE_DOWNLOADING = 0x9005;
	public final static int MESSAGE_DOWNLOADED = 0x9006;
	public final static int MESSAGE_LOGINING = 0x9009;
	public final static int MESSAGE_RECIEVED_MESSAGE = 0x900a;
	public final static int MESSAGE_REFRESH_BUDDY_INFO = 0x900b;
	public final static int MESSAGE_REFRESH_BUDDY_REMARK = 0x900c;
	public final static int MESSAGE_REFRESH_BUDDY_SIGNATURE = 0x900d;
	public final static int MESSAGE_REFRESH_MY_SIGNATURE = 0x9007;
	public final static int MESSAGE_CHANGE_MY_STATUS = 0x9008;
	public final static int MESSAGE_REFRESH_QQGROUP_INFO = 0x900f;
	public final static int MESSAGE_REFRESH_QQGROUP_HEAD = 0x9010;
	public final static int MESSAGE_REFRESH_BUDDY_HEAD = 0x900e;
	public final static int MESSAGE_SAVE_BUDDYS_OK = 0x9011;//保存好友完毕
	public final static int MESSAGE_SAVING_BUDDYS = 0x9012;//正在保存好友信息

	public final static int MESSAGE_ERROR = -1;

	public final static int ACTION_ADD_BUDDY_REQUEST = 1;
	public final static int ACTION_ADD_BUDDY_UPDATE_INFO = 2;// 加好友、并更新好友表

	public final static int NOTIFICATION_STATUS = 0;// 状态通知
	public final static int NOTIFICATION_QQGROUP_CHAT = 1;// QQ 群聊天信息通知
	public final static int NOTIFICATION_FRIEND_CHAT = 2;// 好友聊天信息通知
	public final static int NOTIFICATION_SYS = 3;// 系统通知

	public static String newSignature;// 新的个性签名

	public static int curNotificationQQGroup = 0;//当前的通知的QQ群
	public static int curNotificationQQ = 0; // 当前的通知QQ号码

	/**
	 * QQ 逻辑操作对象
	 */
	public static QQClient client = null;
	/**
	 * QQ 登录对象
	 */
	public static QQUser user = null;

	public static Map<Integer, ChatState> mChatStateMap = null;

	public static Map<Integer, QQBuddy> mBuddyMap = null;

	public static Map<String, Handler> handlers = new HashMap<String, Handler>();

	public static QQBuddy myself;

	public static Map<java.lang.Integer, QQGroup> mQQGroupMap;

	private static List<Object> mRecentList;//最近对话的好友和群

	public static boolean hasDataDownloaded = false;
	public static boolean isDownloading = false;
	public static String mProgressHintText;

	public boolean hasRemark = true;
	public int friendsRemarkPage = 0;
	private List<BuddyGroup> mGroupData = null;// 分组
	private List<SortList<QQBuddy>> mChildData = null;//好友信息
	private List<QQBuddy> mBuddys;
	private List<QQGroup> mQQGroups = null;// 群组
	private SharedPreferences mSharedPref;
	private NotificationManager mNotificationManager;
	private boolean isMute = false;
	private boolean receiveGroupIm = false;

	private QQData mQQData;

	private Handler mControlHandler;
	private boolean kicked = false;

	static private final Comparator<QQBuddy> sComparator = new Comparator<QQBuddy>()
	{
		public int compare(final QQBuddy buddy1, final QQBuddy buddy2)
		{
			return buddy1.getQQ() - buddy2.getQQ();
		}
	};

	private final static int PROGRESS_COUNT = 4;

	private int progress = PROGRESS_COUNT;//标注进度;

	private boolean isUDP;
	private int tcpLoginPort;
	private String server;
	private int loginGetListPosition;
	private Timer mTimer;
	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;
	private boolean showOnlineGroup;

	@Override
	public void onCreate()
	{
		CrashReportHandler.attach(this);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mChatStateMap = new HashMap<Integer, ChatState>();
		mBuddyMap = new HashMap<Integer, QQBuddy>();
		setForeground(true);
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		showOnlineGroup = mSharedPref.getBoolean("show_online_group_preference", true);

		if (mQQGroups == null)
			mQQGroups = new ArrayList<QQGroup>();
		if (mQQGroupMap == null)
			mQQGroupMap = new HashMap<Integer, QQGroup>();
		if (mRecentList == null)
			mRecentList = new ArrayList<Object>();
		mTimer = new Timer(true);
	}

	public void clear()
	{
		if (mChatStateMap != null)
			mChatStateMap.clear();
		mChildData = null;
		if (mGroupData != null)
			mGroupData.clear();
		if (mBuddyMap != null)
			mBuddyMap.clear();
		if (mQQGroups != null)
			mQQGroups.clear();
		if (mBuddys != null)
			mBuddys.clear();
		if (mQQGroupMap != null)
			mQQGroupMap.clear();
		if (mRecentList != null)
			mRecentList.clear();
		hasRemark = true;
		friendsRemarkPage = 0;
		hasDataDownloaded = false;
		ChatState.resetTotalUnread();
		ChatState.currentChatId = 0;


	}


	public void startLogin(final QQUser loginUser)
	{
		try
		{
			if (Utils.isNetworkAvailable(this))
			{
				user = new QQUser(loginUser.getQQ(), loginUser.getPassword());
				user.setLoginMode(loginUser.getLoginMode());
				user.setStatus(loginUser.getStatus());
				user.setStatus2(user.getStatus());
				if (myself == null)
					myself = new QQBuddy(user.getQQ());
				client = new QQClient();
				client.setConnectionPoolFactory(new PortGateFactory());
				client.addQQListener(this);
				user.setUdp(isUDP);
				client.setUser(user);
				client.setLoginServer(server);
				if (!isUDP)
					client.setTcpLoginPort(tcpLoginPort);
				mControlHandler.sendMessage(Message.obtain(mControlHandler,
						MESSAGE_LOGINING, ""));
				client.login();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_ERROR, e.toString()));
		}
	}

	public void startLogin(int account, String password, boolean isHidden)
	{
		try
		{
			if (!Utils.isNetworkAvailable(this))
				mControlHandler.sendMessage(Message.obtain(mControlHandler,
						MESSAGE_ERROR, "没有网络连接！"));
			else
			{
				user = new QQUser(account, password);
				isMute = mSharedPref.getBoolean("MUTE_LOGIN", false);
				receiveGroupIm = mSharedPref.getBoolean("RECEIVE_GROUP_IM", false);
				user.setLoginMode(isHidden ? (byte) 40
						: (byte) 10);
				user.setStatus(aQQActivity.status[mSharedPref.getInt(
						"LOGIN_STATUS", 0)]);
				user.setStatus2(user.getStatus());
				if (myself == null)
					myself = new QQBuddy(user.getQQ());
				client = new QQClient();
				client.setConnectionPoolFactory(new PortGateFactory());
				client.addQQListener(this);
				String loginType = mSharedPref.getString("login_preference", "UDP");
				isUDP = loginType.startsWith("UDP");
				if (isUDP)
				{
					server = mSharedPref.getString("server_preference",
							"58.60.14.44");
					if (server.equals("自定义"))
						server = mSharedPref.getString("customer_server_preference",
								"58.60.14.44");
				}
				else
				{
					if(loginType.startsWith("CMWAP"))
					{
						client.setProxy(new InetSocketAddress("10.0.0.172", 80));
						client.setProxyType("http");
					}
					server = mSharedPref.getString("tcp_server_preference",
							"219.133.60.173:443");
					if (server.equals("自定义"))
						server = mSharedPref.getString(
								"tcp_customer_server_preference", "219.133.60.173:443");
					String[] str = server.split(":");
					server = str[0];
					tcpLoginPort = Integer.parseInt(str[1]);
				}
				user.setUdp(isUDP);
				client.setUser(user);
				client.setLoginServer(server);
				if (!isUDP)
					client.setTcpLoginPort(tcpLoginPort);
				client.login();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_ERROR, e.toString()));
		}
	}


	private void getBuddyInfos()
	{
		if (mSharedPref.getBoolean("FIRST_LOGIN" + user.getQQ(), true))// 第一次登录需要下载分组信息等
		{
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_DOWNLOADING, ""));
			client.getFriendList();
		}
		else
		{
			hasRemark = false;
			new GetBuddyInfosTask().execute();
		}
	}


	protected void processGetSigture(SignatureOpReplyPacket packet)
	{
		if (packet.nextQQ == 0xffffffff || packet.signatures.size() <= 1)// 获取所有好友签名完成
		{
			if (isDownloading)
			{
				progress++;
				if (progress >= PROGRESS_COUNT)
					mControlHandler.sendMessage(Message.obtain(mControlHandler,
							MESSAGE_DOWNLOADED, ""));
			}
		}
		else
		{
			new GetBuddySignaturesTask().execute(packet.nextQQ);
		}
		new SaveBuddySignaturesTask().execute(packet.signatures);
	}


	protected synchronized void processBuddyRemark(FriendDataOpReplyPacket packet)
	{
		if (packet.hasRemark)
		{
			FriendRemark remark = packet.remark;
			new RefreshBuddyRemakTask().execute(remark);
		}
	}

	protected synchronized void processBuddyRemarks(FriendDataOpReplyPacket packet)
	{
		hasRemark = packet.hasRemark;
		if (hasRemark)
		{
			friendsRemarkPage++;
			client.user_GetRemarks(friendsRemarkPage);
		}
		else
		{
			progress++;
			if (progress >= PROGRESS_COUNT)
				mControlHandler.sendMessage(Message.obtain(mControlHandler,
						MESSAGE_DOWNLOADED, ""));
		}
		new RefreshBuddyRemaksTask().execute(packet);
	}


	private synchronized void processNormalMessage(Message msg)
	{
		QQEvent event = (QQEvent) msg.obj;
		ReceiveIMPacket packet = (ReceiveIMPacket) event.getSource();
		if (packet.normalHeader != null)
		{
			int qq = packet.normalHeader.sender;
			String text = null;
			switch (packet.normalHeader.type)
			{
				case 0xaf:
					//抖动
					text = getResources().getString(R.string.info_im_shake);
					break;
				default:
					//普通消息
					text = Utils.parseIMMessage(this, packet.normalIM.messages);
					if (packet.normalIM.replyType == 2)
						text = "[自动回复]" + text;
					break;
			}

			ChatState chatState = mChatStateMap.get(qq);
			if (chatState == null)
			{
				switch (packet.header.type)
				{
					case 0x8d:
					case 0x8c:
						int groupId = packet.clusterId;
						QQBuddy buddy = null;
						QQGroup group = mQQGroupMap.get(groupId);
						if (group != null)
							buddy = group.getMember(qq);
						// a member not in the loaded member list gets a buddy of its own
						if (buddy == null)
							buddy = new QQBuddy(qq);
						chatState = new ChatState(buddy, groupId);
						break;

					default:
						buddy = mBuddyMap.get(qq);
						if (buddy == null)
						{
							buddy = new QQBuddy(qq);
							buddy.setFriend(false);
							mBuddyMap.put(qq, buddy);
						}
						chatState = new ChatState(buddy);
						break;
				}
				mChatStateMap.put(qq, chatState);
			}


			QQMessage message = new QQMessage(qq,
					packet.normalHeader.sendTime, text);
			chatState.addMessage(message, true);
			sendNotification(chatState, text);

			Handler handler = handlers.get("" + qq);
			if (handler != null)
			{
				Message m = Message.obtain(msg);
				m.setTarget(handler);
				handler.sendMessage(m);
			}
			handler = handlers.get("0");
			if (handler != null)
			{
				//发送done消息
				handler.sendMessage(Message.obtain(handler,
						MESSAGE_RECIEVED_MESSAGE, ""));
			}
			if (packet.normalIM != null && packet.normalIM.replyType == 1)
			{
				switch (user.getStatus())
				{
					case 30:
					case 50:
					case 70:
						//自动回复
						String autoReply;
						if (mSharedPref.getBoolean(user.getQQ() + "_auto_reply_preference", false))
						{
							autoReply = mSharedPref.getString(user.getQQ() + "_AUTO_REPLY_CONTENT", "");
							if (!"".equals(autoReply))
								client.im_Send(qq, Util.getBytes(autoReply), (byte) 2);
						}
						break;

					default:
						break;
				}
			}
		}
	}

	public void sendNotification(ChatState chatState, String text)
	{
		if (chatState.getId() != ChatState.currentChatId
				&& mSharedPref.getBoolean("im_notice_preference", true))
		{
			Intent intent = null;
			String title = "";
			QQBuddy buddy;
			QQGroup qqGroup;
			int id = 0;
			int icon = R.drawable.message;
			switch (chatState.getType())
			{

				case 1:
					buddy = chatState.getBuddy();
					intent = new Intent(this,
							ChatWindowActivity.class);
					intent.putExtra("buddyQQ", buddy.getQQ());
					title = buddy.toString();
					id = NOTIFICATION_FRIEND_CHAT;
					curNotificationQQ = buddy.getQQ();
					break;
				case 2:
					qqGroup = chatState.getQQGroup();
					intent = new Intent(this,
							GroupChatWindowActivity.class);
					intent.putExtra("groupId", qqGroup.getClusterId());
					title = qqGroup.toString();
					id = NOTIFICATION_QQGROUP_CHAT;
					curNotificationQQGroup = qqGroup.getClusterId();
					break;

				case 3:
					buddy = chatState.getBuddy();
					intent = new Intent(this,
							TempChatWindowActivity.class);
					intent.putExtra("buddyQQ", buddy.getQQ());
					intent.putExtra("groupId", chatState.getGroupId());
					title = buddy.toString();
					id = NOTIFICATION_FRIEND_CHAT;
					curNotificationQQ = buddy.getQQ();
					break;
			}
			intent.putExtra("fromNotification", true);
			intent.putExtra("myQQ", user.getQQ());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification(icon, text,
					System.currentTimeMillis());
			notification.setLatestEventInfo(this, title,
					text, contentIntent);
			boolean ring, vibrate, led;
			ring = mSharedPref.getBoolean("im_ring_preference", false);
			vibrate = mSharedPref.getBoolean("im_vibrate_preference", false);
			led = mSharedPref.getBoolean("im_led_preference", false);
			if (vibrate)
				notification.vibrate = new long[]
						{800, 50, 400, 30};// 振动

			if (ring)
				notification.sound = Uri.parse(mSharedPref.getString("im_ring_tone_preference", ""));
			if (led)
			{
				notification.flags = Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = 0xff0000ff;
				notification.ledOffMS = 1000;
				notification.ledOnMS = 1000;
			}
			mNotificationManager.notify(id, notification);
		}
	}

	private synchronized void processGroupIm(Message msg)
	{
		QQEvent event = (QQEvent) msg.obj;
		ReceiveIMPacket packet = (ReceiveIMPacket) event.getSource();
		ClusterIM clusterIM = packet.clusterIM;
		if (clusterIM != null)
		{
			int externalId = clusterIM.externalId;
			QQGroup qqGroup = null;
			for (int i = 0; i < mQQGroups.size(); i++)
			{
				if (mQQGroups.get(i).getExternalId() == externalId)
				{
					qqGroup = mQQGroups.get(i);
					break;
				}
			}
			if (qqGroup == null)
				return;
			ChatState chatState = mChatStateMap.get(qqGroup.getClusterId());
			if (!(qqGroup.isBlocked()) || chatState != null)
			{
				QQGroupMember sender = qqGroup
						.getMember(clusterIM.sender);
				if (sender == null)
				{
					sender = new QQGroupMember(clusterIM.sender);
					qqGroup.addMember(sender);
				}
				String text = Utils.parseIMMessage(this,
						packet.clusterIM.messages);

				if (chatState == null)
				{
					chatState = new ChatState(qqGroup);
					mChatStateMap.put(qqGroup.getClusterId(), chatState);
				}
				QQMessage message = new QQMessage(sender.getQQ(),
						packet.clusterIM.sendTime, text);
				chatState.addMessage(message, true);
				if (user.getQQ() != sender.getQQ())
					sendNotification(chatState, sender.toString() + "：" + text);
				Handler handler = handlers.get(""
						+ qqGroup.getClusterId());
				if (handler != null)
				{
					Message m = Message.obtain(msg);
					m.setTarget(handler);
					handler.sendMessage(m);
				}
				handler = handlers.get("0");
				if (handler != null)
				{
					//发送done消息
					handler.sendMessage(Message.obtain(handler,
							MESSAGE_RECIEVED_MESSAGE, ""));
				}
			}
		}
	}


	private void processSysKicked(ReceiveIMPacket packet)
	{
		logout();
		Toast.makeText(this, getString(R.string.info_sys_kicked),
				Toast.LENGTH_SHORT).show();
	}

	private void processFriendList(GetFriendListReplyPacket packet)
	{
		List<QQFriend> friends = packet.friends;
		QQBuddy buddy;
		for (QQFriend friend : friends)
		{
			buddy = mBuddyMap.get(friend.qqNum);
			if (buddy != null)
				buddy.setFriendInfo(friend);
		}
	}

	public void processUserProperty(UserPropertyOpReplyPacket packet)
	{
		List<UserProperty> properties = packet.properties;
		QQBuddy buddy;
		for (UserProperty property : properties)
		{
			if (property.qq == myself.getQQ())
			{
				myself.setProperty(property);
				if (!myself.hasHeadImage())//如果没有头像，则下载，否则不下载
					new downloadMyFaceTask().execute(myself);

			}
			else
			{
				buddy = mBuddyMap.get(property.qq);
				if (buddy != null)
					buddy.setProperty(property);
			}
		}
		if (packet.finished)
			getBuddyInfos();
		else
			client.user_GetProperty(packet.startPosition);
	}

	private void processSysRequestAdd(SystemNotificationPacket packet)
	{
		int qq = packet.from;
		String text = packet.message;
		Intent intent = new Intent(this, QQDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("QQ", qq);
		intent.putExtra("MESSAGE", text);
		intent.putExtra("ACTION", ACTION_ADD_BUDDY_REQUEST);
		PendingIntent contentIntent = PendingIntent.getActivity(this, qq,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(R.drawable.message, text,
				System.currentTimeMillis());
		notification.setLatestEventInfo(this, "好友请求", "" + qq
				+ "请求加你好友：" + text, contentIntent);
		if (isMute)
			notification.defaults = Notification.DEFAULT_VIBRATE;
		else
			notification.defaults = Notification.DEFAULT_SOUND;
		mNotificationManager.notify(qq, notification);
	}


	private void processGetOnlineMember(ClusterCommandReplyPacket packet)
	{
		List<Integer> online = packet.onlineMembers;
		for (int i = 0; i < mQQGroups.size(); i++)
		{
			if (mQQGroups.get(i).getClusterId() == packet.clusterId)
			{
				QQGroup qqGroup = mQQGroups.get(i);
				for (QQGroupMember member : qqGroup.getMembers())
					member.setStatus((byte) (online.contains(member.getQQ()) ? 10 : 20));
				//群成员重排
				qqGroup.sortMembers();
				break;
			}
		}
	}

	private synchronized void processGetCardsOK(ClusterCommandReplyPacket packet)
	{
		List<CardStub> cards = packet.cardStubs;
		int pos = -1;
		for (int i = 0; i < mQQGroups.size(); i++)
		{
			if (mQQGroups.get(i).getClusterId() == packet.clusterId)
			{
				QQGroup qqGroup = mQQGroups.get(i);
				pos = i;
				for (int j = 0; j < cards.size(); j++)
				{
					QQGroupMember member = qqGroup
							.getMember(cards.get(j).qq);
					if (member != null)
						member.setName(cards.get(j).name);
				}
				break;
			}
		}
		int next = packet.nextStart;
		if (next > 0)
			client.cluster_GetCardBatch(packet.clusterId, next);
		else if (pos != -1)//完成后，保存群和群成员
		{
			QQGroup qqGroup = mQQGroups.get(pos);
			new SaveQQGroupTask().execute(qqGroup);
		}

	}

	private synchronized void processMemberInfo(ClusterCommandReplyPacket packet)
	{
		List<QQFriend> memberInfos = packet.memberInfos;
		for (int i = 0; i < mQQGroups.size(); i++)
		{
			if (mQQGroups.get(i).getClusterId() == packet.clusterId)
			{
				mQQGroups.get(i).setMemberInfos(memberInfos);
				break;
			}
		}
	}

	private synchronized void processQQGroupInfo(
			ClusterCommandReplyPacket packet)
	{
		if (packet.replyCode == 0)
		{
			for (int i = 0; i < mQQGroups.size(); i++)
			{
				if (mQQGroups.get(i).getClusterId() == packet.clusterId)
				{
					QQGroup qqGroup = mQQGroups.get(i);
					if (packet.info.status == 0x03)
						qqGroup.setClusterInfo(packet.info);
					qqGroup.initMembers(packet.members);
					client.cluster_GetMemberInfo(packet.clusterId,
							packet.members);
					Handler handler = handlers.get("groupinfo" + packet.clusterId);
					if (handler != null)
						handler.sendMessage(Message.obtain(handler, MESSAGE_REFRESH_QQGROUP_INFO, ""));
					break;

				}
			}
			if (packet.hasMore)
				client.cluster_GetInfo(packet.clusterId, packet.nextStart);
			else
			{
				client.cluster_GetCardBatch(packet.clusterId, 0);
				client.cluster_GetOnlineMember(packet.clusterId);
			}
		}
	}


	protected void logout()
	{
		if (mAlarmManager != null && mPendingIntent != null)
		{
			mAlarmManager.cancel(mPendingIntent);
			mPendingIntent = null;
		}
		if (client != null)
		{
			if (user != null && user.isLoggedIn())
				client.logout();
			client.release();
		}
	}

	private void processGroup(GroupDataOpReplyPacket packet)
	{
		List<String> groupNames = packet.groupNames;
		List<Integer> grouSeqs = packet.groupSeqs;
		if (mGroupData == null)
			mGroupData = new ArrayList<BuddyGroup>();
		else
			mGroupData.clear();
		boolean hasZero = false;
		for (int i = 0; i < groupNames.size(); i++)
		{
			mGroupData
					.add(new BuddyGroup(grouSeqs.get(i), groupNames.get(i)));
			if (grouSeqs.get(i) == 0)
				hasZero = true;
		}
		mGroupData.add(0, new BuddyGroup(-1, "在线好友"));
		if (!hasZero)
			mGroupData.add(1, new BuddyGroup(0, "我的好友"));
		new SaveBuddyGroupsTask().execute();
	}

	private void processLoginGetList(LoginGetListReplyPacket packet)
	{
		List<QQFriend> friends = packet.friends;
		if (mGroupData == null)
		{
			mGroupData = new ArrayList<BuddyGroup>();
			mGroupData.add(new BuddyGroup(-1, "在线好友"));
			mGroupData.add(new BuddyGroup(0, "我的好友"));
		}
		if (mBuddys == null)
		{
			mBuddys = new LinkedList<QQBuddy>();
		}

		int grouSize = mGroupData.size();
		if (mChildData == null)
		{
			mChildData = new ArrayList<SortList<QQBuddy>>();
			for (int i = 0; i < grouSize; i++)
			{
				SortList<QQBuddy> children = new SortList<QQBuddy>();
				mChildData.add(children);
			}
		}

		int group;
		boolean isFound;
		int groupSize = mGroupData.size();
		QQBuddy buddy;
		for (QQFriend friend : friends)
		{
			if (friend.qqNum != user.getQQ())
			{
				buddy = mBuddyMap.get(friend.qqNum);
				if (buddy == null)
					buddy = new QQBuddy(friend);
				else
					buddy.setFriendInfo(friend);
				group = buddy.getGroup();
				isFound = false;
				for (int j = 0; j < groupSize; j++)
				{
					if (mGroupData.get(j).getGroupSeq() == group)
					{
						mChildData.get(j).add(buddy);
						isFound = true;
						break;
					}
				}
				if (!isFound)
				{
					buddy.setGroup(mGroupData.get(1).getGroupSeq());
					//在线列表处理...
					mChildData.get(1).add(buddy);
				}
				mBuddys.add(buddy);
				mBuddyMap.put(buddy.getQQ(), buddy);
			}
		}

		//读取QQ群
		int clusterId;
		QQGroup qqGroup;
		List<ClusterInfo> clusters = packet.clusters;
		for (int i = 0; i < clusters.size(); i++)
		{
			clusterId = clusters.get(i).clusterId;
			qqGroup = new QQGroup(clusterId);
			qqGroup.setBlocked(receiveGroupIm ? mSharedPref.getBoolean("block"
					+ clusterId, false) : true);
			mQQGroups.add(qqGroup);
			mQQGroupMap.put(clusterId, qqGroup);
		}
	}

	@Override
	public void onDestroy()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		unregisterReceiver(receiver);
		myself = null;
		logout();
		mNotificationManager.cancel(NOTIFICATION_STATUS);
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private void showStatusNotification(String message, int resourceId)
	{
		String title = getString(R.string.app_name) + "(" + user.getQQ() + ")";
		Notification notification = new Notification(resourceId, title,
				System.currentTimeMillis());
		Intent main = new Intent(QQService.this, LoginActivity.class);
		PendingIntent mainTo = PendingIntent.getActivity(QQService.this, 0,
				main, 0);
		notification.setLatestEventInfo(QQService.this,
				title, message, mainTo);
		if (mSharedPref.getBoolean("status_preference", true))
			notification.flags = Notification.FLAG_NO_CLEAR;
		else
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_STATUS, notification);
	}

	public void setControlHandler(Handler handler)
	{
		mControlHandler = handler;
	}

	public void downloadFriends()
	{
		client.user_GetGroupNames();
	}

	public List<BuddyGroup> getGroupData()
	{
		return mGroupData;
	}

	public List<SortList<QQBuddy>> getChildData()
	{
		return mChildData;
	}


	public Map<Integer, QQBuddy> getBuddyMap()
	{
		return mBuddyMap;
	}

	public QQClient getClient()
	{
		return client;
	}

	public Map<Integer, ChatState> getChatStates()
	{
		return mChatStateMap;
	}

	public QQUser getQQUser()
	{
		return user;
	}

	public void setClient(QQClient client)
	{
		QQService.client = client;
	}

	public void setUser(QQUser user)
	{
		QQService.user = user;
	}

	public class LocalBinder extends Binder
	{
		QQService getService()
		{
			return QQService.this;
		}

	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public void qqEvent(QQEvent e)
	{
		mHandler.sendMessage(Message.obtain(mHandler, e.type, e));
	}

	public List<QQGroup> getQQGroups()
	{
		return mQQGroups;
	}

	/**
	 * 回复verify
	 *
	 * @param answerToken
	 * @param verifyCode
	 */
	public void loginRequestVerify(byte[] answerToken, String verifyCode)
	{
		byte[] code = Util.getBytes(verifyCode);
		client.loginRequest(answerToken, code, (byte) 0);
	}


	public void stopThread()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		myself = null;
		if (mAlarmManager != null && mPendingIntent != null)
		{
			mAlarmManager.cancel(mPendingIntent);
			mPendingIntent = null;
		}
	}

	public QQData getQQData()
	{
		return mQQData;
	}

	private void processGetBuddyInfo(ContactInfo contactInfo)
	{
		int qq = contactInfo.qq;
		QQBuddy buddy = mBuddyMap.get(qq);
		if (buddy == null)
		{
			buddy = new QQBuddy(qq);
			buddy.setFriend(false);
			mBuddyMap.put(qq, buddy);
		}
		buddy.setContactInfo(contactInfo);
		if (buddy.isDownloadHead())//需要下载头像
		{
			Bitmap bitmap = Utils.readLocalBuddyHead(buddy);//读取本地头像
			if (bitmap == null)
			{
				if (buddy.getQQ() != user.getQQ())
					Utils.downloadBuddyHead(client, buddy);
			}
		}
		if (buddy.getQQ() == user.getQQ())
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_CHANGE_MY_STATUS, ""));
		else
		{
			client.user_GetRemark(qq);
			new SaveBuddyTask().execute(buddy);
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_REFRESH_BUDDY_LIST, ""));
			// 如果好友资料窗口打开的，则通知更新好友资料
			Handler handler = handlers.get("info" + qq);
			if (handler != null)
				handler.sendMessage(Message.obtain(handler,
						MESSAGE_REFRESH_BUDDY_INFO, ""));
		}
	}

	public List<QQBuddy> getBuddys()
	{
		return mBuddys;
	}


	private class GetQQGroupsInfoTask extends AsyncTask<Object, Integer, Long>
	{
		@Override
		protected Long doInBackground(Object... objs)
		{

			int size = mQQGroups.size();
			for (int i = 0; i < size; i++)
			{
				int clusterId = mQQGroups.get(i).getClusterId();
				QQGroup qqGroup = mQQData.getQQGroup(clusterId);
				if (qqGroup != null)
				{
					//复制成员
					mQQGroups.get(i).copy(qqGroup);
					client.cluster_GetOnlineMember(clusterId);
					mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_REFRESH_GROUP_LIST, ""));
				}
				else
					client.cluster_GetInfo(mQQGroups.get(i).getClusterId(), 0);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(Long result)
		{

		}

	}

	private void downloadGroupHead(QQGroup group)
	{
		Bitmap bitmap = Utils.downloadQQGroupHeadBitmap(user.getQQ(), group.getExternalId());
		group.setHeadImage(bitmap);
		if (bitmap != null)
			Utils.saveLocalQQGroupHead(group.getExternalId(), bitmap);
	}


	private class GetGroupHeadsTask extends AsyncTask<Object, Integer, Long>
	{
		@Override
		protected Long doInBackground(Object... objects)
		{
			for (QQGroup qqGroup : mQQGroups)
			{
				if (qqGroup.getHeadImage() == null)
					downloadGroupHead(qqGroup);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(Long result)
		{
			progress++;
			if (progress >= PROGRESS_COUNT)
				mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_DOWNLOADED, ""));
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_REFRESH_BUDDY_LIST, ""));
		}
	}

	private class GetBuddyInfosTask extends AsyncTask<Object, Integer, Long>
	{
		@Override
		protected Long doInBackground(Object... objs)
		{
			QQBuddy b;
			ArrayList<Signature> sigs;

			for (QQBuddy buddy : mBuddys)
			{
				b = mQQData.getBuddy(buddy.getQQ());
				if (b != null)
					buddy.copy(b);//复制好友信息
				else
				{
					//如果数据中没有，就向服务器请求
					client.user_GetInfo(buddy.getQQ());
					sigs = new ArrayList<Signature>();
					Signature sig = new Signature();
					sig.qq = buddy.getQQ();
					sigs.add(sig);
					client.user_GetSignature(sigs);
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(Long result)
		{
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_REFRESH_BUDDY_LIST, ""));
		}
	}

	private class SaveBuddyGroupsTask extends AsyncTask<Object, Integer, Long>
	{
		@Override
		protected Long doInBackground(Object... objects)
		{

			mQQData.saveBuddyGroups(mGroupData, true);
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(Long result)
		{

		}
	}


	private class SaveBuddyTask extends AsyncTask<QQBuddy, Integer, Long>
	{
		@Override
		protected Long doInBackground(QQBuddy... buddy)
		{
			mQQData.removeBuddy(buddy[0].getQQ());
			mQQData.saveBuddy(buddy[0]);
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(Long result)
		{
		}
	}

	private class SaveBuddySignaturesTask extends AsyncTask<List<Signature>, Integer, Boolean>
	{
		int qq;
		int size = 0;
		@Override
		protected Boolean doInBackground(List<Signature>... sigs)
		{
			boolean isMyself = false;
			size = sigs[0].size();
			for (Signature sig : sigs[0])
			{
				if (size == 1)
					qq = sig.qq;
				QQBuddy buddy = mBuddyMap.get(sig.qq);
				if (buddy != null)
				{
					buddy.setSignature(sig.sig);
					mQQData.updateBuddySignature(buddy.getQQ(), buddy.getSignature());
				}
				if (sig.qq == myself.getQQ())
				{
					isMyself = true;
					myself.setSignature(sig.sig);
				}
			}
			return isMyself;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Boolean result)
		{
			if (result)
			{
				mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_REFRESH_MY_SIGNATURE, ""));
			}
			else
			{
				mControlHandler.sendMessage(Message.obtain(mControlHandler,
						MESSAGE_REFRESH_BUDDY_LIST, ""));
				if (size == 1)
				{
					Handler handler = handlers.get("info" + qq);
					if (handler != null)
						handler.sendMessage(Message.obtain(handler,
								MESSAGE_REFRESH_BUDDY_SIGNATURE, ""));

				}
			}
		}
	}


	private class GetBuddySignaturesTask extends AsyncTask<Integer, Integer, Long>
	{
		@Override
		protected Long doInBackground(Integer... pos)
		{
			//添加自动更新检查
			SharedPreferences.Editor editor = mSharedPref.edit();
			Calendar calendar = Calendar.getInstance();
			long now = calendar.getTimeInMillis();
			editor.putLong("last_sig_auto_update_time", now);
			editor.commit();
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_DOWNLOADING, ""));
			List<Signature> sigs = new ArrayList<Signature>();
			Signature sig;
			QQBuddy buddy;
			int size = mBuddys.size();
			if (pos[0] != 0)
			{
				int i = 0;
				for (i = 0; i < size; i++)
				{
					if (mBuddys.get(i).getQQ() >= pos[0])
						break;
				}
				for (int j = i, count = 0; j < size && count < 30; j++)
				{
					buddy = mBuddys.get(j);
					if (buddy.isFriend())
					{
						sig = new Signature();
						sig.qq = buddy.getQQ();
						sigs.add(sig);
						count++;
					}
				}
			}
			else
			{
				Collections.sort(mBuddys, sComparator);
				for (int i = 0, count = 0; count < 30 && i < size; i++)
				{
					buddy = mBuddys.get(i);
					if (buddy.isFriend())
					{
						sig = new Signature();
						sig.qq = buddy.getQQ();
						sigs.add(sig);
						count++;
					}
				}
			}
			if (sigs.size() > 0)
				client.user_GetSignature(sigs);
			else
			{
				progress++;
				if (progress >= PROGRESS_COUNT)
					mControlHandler.sendMessage(Message.obtain(mControlHandler,
							MESSAGE_DOWNLOADED, ""));
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{

		}

		protected void onPostExecute(Long result)
		{

		}
	}

	private class RefreshBuddyRemaksTask extends
			AsyncTask<FriendDataOpReplyPacket, Integer, Long>
	{
		private FriendDataOpReplyPacket packet;
		@Override
		protected Long doInBackground(FriendDataOpReplyPacket... packets)
		{
			packet = packets[0];
			Map<Integer, FriendRemark> map = packet.remarks;
			Iterator<Map.Entry<Integer, FriendRemark>> iterator = map.entrySet()
					.iterator();
			FriendRemark value;
			int qq;
			QQBuddy buddy;
			while (iterator.hasNext())
			{
				Map.Entry<Integer, FriendRemark> entry = iterator.next();
				qq = entry.getKey();
				buddy = mBuddyMap.get(qq);
				if (buddy != null)
				{
					value = entry.getValue();
					buddy.setFriendRemark(value);
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{

		}

		protected void onPostExecute(Long result)
		{
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_REFRESH_BUDDY_LIST, ""));
			if (!packet.hasRemark)
			{
				mControlHandler.sendMessage(Message.obtain(mControlHandler,
						MESSAGE_SAVING_BUDDYS, ""));
				new SaveBuddysTask().execute();
			}
		}
	}

	private class SaveBuddysTask extends AsyncTask<Object, Integer, Long>
	{
		@Override
		protected Long doInBackground(Object... objs)
		{

			mQQData.saveBuddys(mBuddys, true);
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{

		}

		protected void onPostExecute(Long result)
		{
			mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_SAVE_BUDDYS_OK, ""));

		}
	}

	private class SaveQQGroupTask extends AsyncTask<QQGroup, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(QQGroup... qqGroups)
		{

			List<QQGroupMember> members = new ArrayList<QQGroupMember>(qqGroups[0].getMembers());
			mQQData.removeQQGroup(qqGroups[0].getClusterId());
			mQQData.saveQQGroup(qqGroups[0]);
			mQQData.saveQQGroupMembers(qqGroups[0].getClusterId(), members);
			if (qqGroups[0].isDownloadHeads())
			{
				for (QQGroupMember member : members)
				{
					if (!member.hasHeadImage())
						Utils.downloadBuddyHead(client, member);
				}
			}
			return qqGroups[0].getClusterId();
		}

		protected void onProgressUpdate(Integer... progress)
		{

		}

		protected void onPostExecute(Integer result)
		{
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_REFRESH_MEMBERS, result));
		}
	}

	private class RefreshBuddyRemakTask extends
			AsyncTask<FriendRemark, Integer, Long> {
		int qq;
		@Override
		protected Long doInBackground(FriendRemark... remarks) {
			qq = remarks[0].qq;
			QQBuddy buddy = mBuddyMap.get(qq);
			if (buddy != null) {
				buddy.setFriendRemark(remarks[0]);
				mQQData.updateBuddyName(qq, buddy.getName());
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {

		}

		protected void onPostExecute(Long result) {
			mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_REFRESH_BUDDY_LIST, ""));
			// 如果好友资料窗口打开的，则通知更新好友资料
			Handler handler = handlers.get("info" + qq);
			if (handler != null)
				handler.sendMessage(Message.obtain(handler, MESSAGE_REFRESH_BUDDY_REMARK, ""));
		}
	}

	private class DownloadCustomHeadTask extends AsyncTask<Object, Integer, Long>
	{
		int qq = 0;

		protected Long doInBackground(Object... object)
		{
			qq = (Integer) object[0];
			String host = (String) object[1];
			String imgType = (String) object[2];
			String filehash = (String) object[3];
			String signstring = (String) object[4];

			Utils.downloadCustomHead(user.getQQ(), qq, host, imgType, filehash, signstring);
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(Long result)
		{
			if (qq == user.getQQ())
				mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_CHANGE_MY_STATUS, ""));
			sendHandlerMessages(Message.obtain(null, MESSAGE_REFRESH_BUDDY_HEAD, qq));
		}
	}

	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(final Message msg)
		{

			QQEvent event = null;
			if (msg.obj instanceof QQEvent)
				event = (QQEvent) msg.obj;
			switch (msg.what)
			{
				// QQ 登录成功
				case 20484:
					kicked = false;
					if (mQQData == null)
						mQQData = new QQData(QQService.this, user.getQQ());
					else
						mQQData.setUer(user.getQQ());
					myself.setContactInfo(user.getContactInfo());
					myself.setStatus(user.getStatus());
					List<Signature> sigs = new ArrayList<Signature>();
					Signature sig = new Signature();
					sig.qq = myself.getQQ();
					sigs.add(sig);
					client.user_GetSignature(sigs);
					sendHandlerMessage(msg);
					showStatusNotification(Utils.getStatus(user.getStatus()), Utils.getStatusResouceId(user.getStatus()));
					//使用alarmManager
					Intent intent;
					long time;
					intent = new Intent(QQService.this, aQQAlarmReceiver.class);
					mPendingIntent = PendingIntent.getBroadcast(QQService.this, 0, intent, 0);
					if (mAlarmManager == null)
						mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					time = System.currentTimeMillis() + (1000 * 10);
					mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 1000 * 60, mPendingIntent); // aQQAlarmReceiver
					break;

				// QQ 登录错误
				case 4096:
				case 4097:
				case 4098:
				case 4099:

					Toast.makeText(
							QQService.this,
							QQEventUtils.getQQEventDesc(msg.what,
									event.getSource()), Toast.LENGTH_SHORT)
							.show();
					if (QQService.user != null && QQService.user.isLoggedIn())
					{
						showStatusNotification(getResources().getString(R.string.status_logout), R.drawable.message_offline);
						logout();
						//重连
						mTimer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								if (QQService.user != null && !QQService.user.isLoggedIn() && !(kicked) && !QQService.client.isLogging())
								{
									client.release();
									startLogin(user);
								}
							}

						}, 5000);
						myself.setStatus((byte) 20);
						mControlHandler.sendMessage(Message.obtain(
								mControlHandler, MESSAGE_CHANGE_MY_STATUS, ""));
					}
					else
						sendHandlerMessage(msg);

					break;

				// 收到好友列表
				case 12304:
					GetFriendListReplyPacket fp = (GetFriendListReplyPacket) event
							.getSource();
					processFriendList(fp);
					if (fp.position != '\uffff')
						client.getFriendList(fp.position);
					else
					{
						progress = 0;
						client.user_GetRemarks(0);
						//下载好友头像
						new GetGroupHeadsTask().execute();
						new GetBuddyHeadsTask().execute();
					}
					break;

				// 收到群名称列表
				case 12302:
					processGroup((GroupDataOpReplyPacket) event.getSource());
					loginGetListPosition = 1;
					client.loginGetList(0);
					break;
				case 20641:
					LoginGetListReplyPacket lp = (LoginGetListReplyPacket) event
							.getSource();
					processLoginGetList(lp);
					if (lp.hasMore)
						client.loginGetList(loginGetListPosition++);
					else
					{
						mControlHandler.sendMessage(Message.obtain(
								mControlHandler, MESSAGE_LOGIN_SUCCESS, ""));
						client.user_GetProperty('\0');
						new GetQQGroupsInfoTask().execute();

						if (mTimer == null)
							mTimer = new Timer(true);
						mTimer.schedule(new TimerTask()
						{

							@Override
							public void run()
							{
								client.user_GetOnline();
								for (QQGroup group : mQQGroups)
								{
									client
											.cluster_GetOnlineMember(group
													.getClusterId());
								}
							}

						}, 1000 * 60 * 5, 1000 * 60 * 5);
						//处理自动登录...
						mTimer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								if (QQService.user != null
										&& !QQService.user.isLoggedIn()
										&& !(kicked)
										&& !QQService.client.isLogging())
								{
									client.release();
									startLogin(user);
								}
							}
						}, 1000 * 10, 1000 * 10);
						//添加自动更新好友签名线程，每10分钟检查一次，到达更新间隔则更新
						mTimer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								boolean isAutoUpdated = false;
								isAutoUpdated = mSharedPref.getBoolean("sig_auto_update_preference", false);
								if (isAutoUpdated)
								{
									int interval = 1000 * 60 * 60;//更新时间间隔为一小时;
									String s = mSharedPref.getString("sig_update_inteval_preference", "");
									if (!TextUtils.isEmpty(s))
									{
										interval = Integer.parseInt(s);
									}
									long currentTime = Calendar.getInstance().getTimeInMillis();
									long lastTime = mSharedPref.getLong("last_sig_auto_update_time", 0);
									if (lastTime == 0 || ((interval + lastTime) <= currentTime))
									{
										new GetBuddySignaturesTask().execute(0);
									}
								}
							}
						}, 1000 * 10, 1000 * 60 * 10);
					}
					mBuddyMap.put(myself.getQQ(), myself);
					break;

				case 20486:
					logout();
					sendHandlerMessage(msg);
					break;

				case 16388:
				case 16398:
					processNormalMessage(msg);
					sendHandlerMessage(msg);
					break;
				case 16384:
					processGroupIm(msg);
					sendHandlerMessage(msg);
					break;
				case 12306:
					processBuddyRemark((FriendDataOpReplyPacket) event.getSource());
					break;
				case 12307:
					processBuddyRemarks((FriendDataOpReplyPacket) event.getSource());
					break;
				// 好友签名变更
				case 12312:
				{
					ReceiveIMPacket packet = (ReceiveIMPacket) event.getSource();
					QQBuddy buddy = mBuddyMap.get(packet.signatureOwner);
					if (buddy != null)
					{
						buddy.setSignature(packet.signature);
						mQQData.updateBuddySignature(packet.signatureOwner, packet.signature);
						mControlHandler.sendMessage(Message.obtain(
								mControlHandler, MESSAGE_REFRESH_BUDDY_LIST, ""));
					}
				}
				break;
				// 查询好友信息返回
				case 32794:
					processGetBuddyInfo(((GetBuddyInfoReplyPacket) event.getSource()).contactInfo);
					break;
				case 12294:
				{
					AddFriendAuthResponsePacket in = (AddFriendAuthResponsePacket) event.getSource();
					int qq = in.getTo();
					if (in.getAction() == 48)
					{
						// 自动发送一个包给服务器添加好友
						QQBuddy buddy = mBuddyMap.get(qq);
						if (buddy == null)
						{
							buddy = new QQBuddy(qq);
							mBuddyMap.put(qq, buddy);
						}
						client.user_Add(qq);
					}
				}
				break;

				// 被踢下线
				case 28677:
					QQService.this.showStatusNotification(getString(R.string.info_sys_kicked), R.drawable.message_offline);
					myself.setStatus((byte) 20);
					mControlHandler.sendMessage(Message.obtain(
							mControlHandler, MESSAGE_CHANGE_MY_STATUS, ""));
					kicked = true;
					processSysKicked((ReceiveIMPacket) event.getSource());
					break;

				case 28679:
				case 28680:
					processSysRequestAdd((SystemNotificationPacket) event.getSource());
					break;

				// 更新群成员信息
				case 29:
					processQQGroupInfo((ClusterCommandReplyPacket) event
							.getSource());
					mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_REFRESH_GROUP_LIST, ""));
					break;

				// 更新群成员资料
				case 31:
					processMemberInfo((ClusterCommandReplyPacket) event
							.getSource());
					break;
				case 27:
					processGetCardsOK((ClusterCommandReplyPacket) event.getSource());
					break;
				case 33:
					processGetOnlineMember((ClusterCommandReplyPacket) event.getSource());
					break;
				// 收到个人属性操作回复
				case 32775:
					UserPropertyOpReplyPacket pp = (UserPropertyOpReplyPacket) event
							.getSource();
					processUserProperty(pp);
					break;
				case 64:
				{
					ClusterGetTempSessionPacket out = (ClusterGetTempSessionPacket) client
							.retrieveSent((InPacket) event.getSource());
					Handler handler = handlers.get("" + out.getBuddyQQ());
					if (handler != null)
					{
						Message m = Message.obtain(msg);
						m.setTarget(handler);
						handler.sendMessage(m);
					}
				}
				break;
				case 16385:
					Toast.makeText(QQService.this,
							QQEventUtils.getQQEventDesc(msg.what,
									event.getSource()), Toast.LENGTH_SHORT)
							.show();
					break;
				case 12318:

					AuthInfoOpReplyPacket auth = (AuthInfoOpReplyPacket) event
							.getSource();
					if (auth.type == '\u0001')
						sendHandlerMessage(msg);
					else
					{
						AuthInfoOpPacket out = (AuthInfoOpPacket) client
								.retrieveSent(auth);
						Handler handler = handlers.get("" + out.getTo());
						if (handler != null)
						{
							Message m = Message.obtain(msg);
							m.setTarget(handler);
							handler.sendMessage(m);
						}
					}
					break;

				// 不需要处理的事件
				case 26:
				case 28:
				case 30:
				case 32:
				case 16389:
				case 20487:
				case 20488:
				case 20489:
				case 20640:
				case 32779:
				case 32780:
					break;
				// 收到在线状态变化的回复
				case 32791:
					user.setStatus(user.getStatus2());
					showStatusNotification(Utils.getStatus(user.getStatus()), Utils.getStatusResouceId(user.getStatus()));
					myself.setStatus(user.getStatus());
					mControlHandler.sendMessage(Message.obtain(
							mControlHandler, MESSAGE_CHANGE_MY_STATUS, ""));
					break;

				// 收到发送签名的回复
				case 32784:
					myself.setSignature(newSignature);
					mControlHandler.sendMessage(Message.obtain(
							mControlHandler, MESSAGE_REFRESH_MY_SIGNATURE, ""));
					break;

				// 收到删除签名的回复
				case 32771:
					myself.setSignature("");
					mControlHandler.sendMessage(Message.obtain(
							mControlHandler, MESSAGE_REFRESH_MY_SIGNATURE, ""));

					break;

				// 收到好友签名
				case 32777:

					processGetSigture((SignatureOpReplyPacket) event.getSource());
					break;
				// 收到自定义头像列表
				case 32795:
				{
					List<CustomHead> heads = ((GetCustomHeadReplyPacket) event.getSource()).heads;
					for (int i = 0; i < heads.size(); i++)
					{
						CustomHead head = heads.get(i);
						client.getCustomHeadInfo(head.qq);
					}
				}
				break;
				// 收到自定义头像信息，开始下载
				case 32796:
				{
					GetCustomHeadReplyPacket headInfo = (GetCustomHeadReplyPacket) event.getSource();
					new DownloadCustomHeadTask().execute(headInfo.qq, headInfo.host,
							headInfo.imagetype, headInfo.filehash, headInfo.signstring);
				}
				break;
				case 32778:
					QQService.this.showStatusNotification(getResources().getString(R.string.status_logout), R.drawable.message_offline);
					myself.setStatus((byte) 20);
					mControlHandler.sendMessage(Message.obtain(
							mControlHandler, MESSAGE_CHANGE_MY_STATUS, ""));
					Toast.makeText(QQService.this, "保持连接失败，重新连接服务器。", Toast.LENGTH_SHORT).show();
					try
					{

						if (!client.isLogging())
						{
							client.release();
							startLogin(user);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(QQService.this, "重新连接服务器失败。", Toast.LENGTH_SHORT).show();
					}
					break;

				case MESSAGE_SAVE_BUDDYS_OK:
					SharedPreferences.Editor editor = mSharedPref.edit();
					editor.putBoolean("FIRST_LOGIN" + user.getQQ(), false);
					editor.commit();
					mControlHandler.sendMessage(Message.obtain(
							mControlHandler, MESSAGE_SAVE_BUDDYS_OK, ""));
					//更新签名
					new GetBuddySignaturesTask().execute(0);
					break;
				default:
					if (mControlHandler != null)
						sendHandlerMessage(msg);
					break;
			}
		}

		private void sendHandlerMessage(final Message msg)
		{
			if (mControlHandler != null)
			{
				Message m = Message.obtain(msg);
				m.setTarget(mControlHandler);
				mControlHandler.sendMessage(m);
			}
		}


	};

	private class GetBuddyHeadsTask extends AsyncTask<List<CustomHead>, Integer, Long>
	{
		@Override
		protected Long doInBackground(List<CustomHead>... lists)
		{
			if (lists.length > 0)
			{
				List<CustomHead> heads = lists[0];
				QQBuddy buddy;
				for (CustomHead head : heads)
				{
					buddy = mBuddyMap.get(head.qq);
					if (buddy != null && (!buddy.hasHeadImage()))
						Utils.downloadBuddyHead(client, buddy);
				}

			}
			else //下载全部头像
			{
				for (QQBuddy buddy : mBuddys)
				{
					if (!buddy.hasHeadImage())
						Utils.downloadBuddyHead(client, buddy);
				}
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(Long result)
		{
			progress++;
			if (progress >= PROGRESS_COUNT)
				mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_DOWNLOADED, ""));
			mControlHandler.sendMessage(Message.obtain(mControlHandler,
					MESSAGE_REFRESH_BUDDY_LIST, ""));
		}
	}

	private class downloadMyFaceTask extends
			AsyncTask<QQBuddy, Integer, Long>
	{
		@Override
		protected Long doInBackground(QQBuddy... buddy)
		{
			Utils.downloadBuddyHead(client, buddy[0]);
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
		}

		protected void onPostExecute(Long result)
		{
			mControlHandler.sendMessage(Message
					.obtain(mControlHandler, MESSAGE_CHANGE_MY_STATUS, ""));
		}
	}

	public static void sendHandlerMessages(Message msg)
	{
		if (handlers != null)
		{
			Set<String> keySet = handlers.keySet();
			for (String key : keySet)
			{
				Message m = Message.obtain(msg);
				Handler handler = handlers.get(key);
				m.setTarget(handler);
				handler.sendMessage(m);
			}
		}
	}

	public List<Object> getRecentList()
	{
		return mRecentList;
	}

	public static synchronized void addRecentObject(int objectId, Object object)
	{
		for (Object obj : mRecentList)
		{
			if (obj instanceof QQBuddy)
			{
				if (((QQBuddy) obj).getQQ() == objectId)
				{
					mRecentList.remove(obj);
					break;
				}
			}
			else if (obj instanceof QQGroup)
			{
				if (((QQGroup) obj).getClusterId() == objectId)
				{
					mRecentList.remove(obj);
					break;
				}
			}
		}
		mRecentList.add(0, object);
		if (mRecentList.size() > 15)
			mRecentList.remove(15);
	}

	//当SD卡拔出的时候，需要关闭所有数据库
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT))
				{
					Log.d("aQQ", "ACTION_MEDIA_EJECT");
					MessageDB.Close();
				}
				if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
				{
					Log.d("aQQ", "ACTION_MEDIA_UNMOUNTED");
				}
				if (intent.getAction().equals(Intent.ACTION_MEDIA_SHARED))
				{
					Log.d("aQQ", "ACTION_MEDIA_SHARED");
				}
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
				{
				}

			}
			catch (Exception e)
			{
				Log.d("aQQ", e.toString());
			}
		}
	};

	@Override
	public void onStart(Intent intent, int startId)
	{
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addDataScheme("file");
		registerReceiver(receiver, intentFilter);
		super.onStart(intent, startId);
	}


}

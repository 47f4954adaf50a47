package com.lanmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.provider.QQMessageDao;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.beans.ImMessage;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private AppHost host;
	private aQQActivity main;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** Logs 10001 in, with "receive group messages" as given, and waits for the buddy list with its remarks. */
	private void login(boolean groupIm) throws Exception {
		LoginActivity l = host.start(LoginActivity.class);
		((CheckBox) l.findViewById(R.id.group_im_checkbox)).setChecked(groupIm);
		AppHost.type(l, "10001", "111111");
		host.until(() -> (main = host.last(aQQActivity.class)) != null && buddyPos(10008) >= 0
				&& QQService.mBuddyMap.get(10002).toString().equals("红红"));
	}

	private int buddyPos(int qq) {
		ExpandableListView list = main.findViewById(R.id.user_list_view);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; a != null && g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (((QQBuddy) a.getChild(g, c)).getQQ() == qq) {
					list.expandGroup(g);
					return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				}
		return -1;
	}

	/** Taps the buddy in the main screen's list and returns the chat window it opens. */
	private ChatWindowActivity openBuddy(int qq) throws Exception {
		((ExpandableListView) main.findViewById(R.id.user_list_view)).performItemClick(null, buddyPos(qq), 0);
		return opened(ChatWindowActivity.class, qq);
	}

	private <T extends BaseChatWindowActivity> T opened(Class<T> c, int qq) throws Exception {
		host.until(() -> host.last(c) != null && host.last(c).senderQQ == qq && !host.last(c).isFinishing());
		return host.last(c);
	}

	private GroupChatWindowActivity openGroup() throws Exception {
		ListView groups = main.findViewById(R.id.qqgroup_list_view);
		host.until(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++)
			if (((QQGroup) groups.getAdapter().getItem(i)).getClusterId() == 20001)
				groups.performItemClick(null, i, i);
		host.until(() -> host.last(GroupChatWindowActivity.class) != null);
		return host.last(GroupChatWindowActivity.class);
	}

	/** Waits, running the app, for the peer's next event of this type. */
	private ReceiveIMPacket receive(AppHost.Peer p, int type) throws Exception {
		QQEvent[] got = new QQEvent[1];
		host.until(() -> {
			for (QQEvent e : p.events)
				if (e.type == type && p.events.remove(e))
					return (got[0] = e) != null;
			return false;
		});
		return (ReceiveIMPacket) got[0].getSource();
	}

	private static void send(BaseChatWindowActivity chat, String text) {
		((TextView) chat.findViewById(R.id.TextSend)).append(text);
		chat.findViewById(R.id.ButtonSend).performClick();
	}

	private static void say(AppHost.Peer p, String text) {
		p.client.im_Send(10001, Util.getBytes(text));
	}

	/** The window's texts with the send times taken out. */
	private static String text(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView()).replaceAll("\\[\\d\\d:\\d\\d:\\d\\d\\] ", "");
	}

	private ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) host.app.getSystemService(Activity.NOTIFICATION_SERVICE));
	}

	private void back(Activity a) throws Exception {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		gone(a);
	}

	private ActivityController<? extends Activity> of(Activity a) {
		for (ActivityController<? extends Activity> c : host.started)
			if (c.get() == a)
				return c;
		return null;
	}

	/** Plays the system's part for an activity that went behind another or finished: pauses it, destroys it if finished. */
	private void gone(Activity a) {
		of(a).pause();
		if (a.isFinishing())
			of(a).destroy();
	}

	/** Typed text reaches the friend, the friend's reply appears in the open window, closing saves both. */
	@Test
	public void chatsWithAFriendAndSavesTheHistory() throws Exception {
		login(false);
		AppHost.Peer peer = host.peer(10002, "222222");
		ChatWindowActivity chat = openBuddy(10002);
		send(chat, "你好");
		assertEquals("你好", receive(peer, 16388).normalIM.messages.get(0).toString());
		say(peer, "在呢");
		host.until(() -> text(chat).contains("红红： 在呢"));
		assertTrue(text(chat).contains("我： 你好 红红： 在呢"));
		assertNull(notes().getNotification(2));
		chat.findViewById(R.id.btn_close).performClick();
		assertFalse(QQService.mChatStateMap.containsKey(10002));
		QQMessageDao dao = new QQMessageDao(host.app, 10001);
		AppHost.tasksDone(); // the save closes the database when it ends: no reads while it runs
		assertEquals(2, dao.getRecentMessages(10002).size());
		assertTrue(dao.getRecentMessages(10002).stream().anyMatch(m -> m.getSender() == 10002 && m.getMessage().equals("在呢")));
	}

	/** The own group message comes back under "我", a member's under the member's name. */
	@Test
	public void groupChatShowsOwnAndMembersMessages() throws Exception {
		login(true);
		AppHost.Peer peer = host.peer(10002, "222222");
		GroupChatWindowActivity chat = openGroup();
		send(chat, "大家好");
		assertEquals("大家好", receive(peer, 16384).clusterIM.messages.get(0).toString());
		host.until(() -> text(chat).contains("我： 大家好"));
		peer.client.im_SendCluster(20001, "我是小红");
		host.until(() -> text(chat).contains("我： 大家好 小红： 我是小红"));
	}

	/** A temp chat opened from the member list fetches its token and auth, then carries messages both ways. */
	@Test
	public void tempChatWithAGroupMemberGoesBothWays() throws Exception {
		login(true);
		AppHost.Peer peer = host.peer(10003, "333333");
		shadowOf(openGroup()).clickMenuItem(R.id.menu_group_members);
		host.until(() -> host.last(GroupMemberListActivity.class) != null);
		ListView members = host.last(GroupMemberListActivity.class).findViewById(R.id.member_list);
		host.until(() -> members.getAdapter().getCount() == 4);
		for (int i = 0; i < 4; i++)
			if (((QQBuddy) members.getAdapter().getItem(i)).getQQ() == 10003)
				members.performItemClick(null, i, i);
		TempChatWindowActivity chat = opened(TempChatWindowActivity.class, 10003);
		host.until(() -> chat.mSendButton.isEnabled());
		send(chat, "你好刚子");
		ReceiveIMPacket in = receive(peer, 16398);
		assertEquals("你好刚子", in.normalIM.messages.get(0).toString());
		assertEquals(20001, in.clusterId);
		peer.client.im_SendTemp(10001, Util.getBytes("你好"), Util.getBytes("20001"), Util.getBytes("auth10001"));
		host.until(() -> text(chat).contains("刚子 临时会话 关闭 表情  发送 我： 你好刚子 刚子： 你好"));
		GroupChatWindowActivity group = host.last(GroupChatWindowActivity.class); // its drawer opens the temp chat again
		shadowOf(group).clickMenuItem(R.id.menu_change_conversation);
		((AdapterView<?>) group.findViewById(R.id.grid_view)).performItemClick(null, 0, 0);
		host.until(() -> host.last(TempChatWindowActivity.class) != chat);
		assertEquals(20001, host.last(TempChatWindowActivity.class).getIntent().getIntExtra("groupId", 0));
		// 10006 is not in the loaded member list of 20001
		host.peer(10006, "666666").client.im_SendTemp(10001, Util.getBytes("我是小芳"), Util.getBytes("20001"), Util.getBytes("auth10001"));
		host.until(() -> notes().getNotification(2) != null);
		assertEquals("我是小芳", shadowOf(notes().getNotification(2)).getContentText());
	}

	/** The notification opens the sender's chat window, and Back from it leads to the unread messages. */
	@Test
	public void notificationOpensTheChatAndBackLeadsToUnreadMessages() throws Exception {
		login(false);
		AppHost.Peer peer = host.peer(10002, "222222");
		say(peer, "在吗");
		host.until(() -> notes().getNotification(2) != null);
		Notification n = notes().getNotification(2);
		assertEquals("红红", shadowOf(n).getContentTitle());
		assertEquals("在吗", shadowOf(n).getContentText());
		n.contentIntent.send();
		ChatWindowActivity chat = opened(ChatWindowActivity.class, 10002);
		assertTrue(text(chat).contains("红红： 在吗"));
		assertNull(notes().getNotification(2));
		back(chat);
		host.until(() -> host.last(UnreadMessagesActivity.class) != null);
	}

	/** Unread chats come first, newest first; the list refreshes on a new message; a tap opens the chat. */
	@Test
	public void unreadMessagesListUnreadChatsFirstAndOpensThem() throws Exception {
		login(false);
		back(openBuddy(10008));
		AppHost.Peer p6 = host.peer(10006, "666666");
		say(p6, "一");
		host.until(() -> ChatState.getTotalUnread() == 1);
		say(host.peer(10002, "222222"), "二");
		host.until(() -> ChatState.getTotalUnread() == 2);
		main.findViewById(R.id.btn_new).performClick();
		host.until(() -> host.last(UnreadMessagesActivity.class) != null);
		ListView list = host.last(UnreadMessagesActivity.class).findViewById(R.id.message_list_view);
		assertEquals("红红 (1) 二 小芳 (1) 一 王哥 (0)   ", rows(list));
		say(host.peer(10008, "888888"), "三");
		host.until(() -> rows(list).startsWith("王哥 (1) 三 红红 (1) 二 小芳 (1) 一"));
		say(p6, "四");
		host.until(() -> rows(list).startsWith("小芳 (2) 四 王哥 (1) 三 红红 (1) 二"));
		list.performItemClick(null, 1, 0);
		assertTrue(text(opened(ChatWindowActivity.class, 10008)).contains("王哥： 三"));
	}

	private static String rows(AdapterView<?> list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += AppHost.texts(list.getAdapter().getView(i, null, (ViewGroup) list)).replaceAll("\\d\\d:\\d\\d:\\d\\d ", "");
		return s;
	}

	/** The chat window's drawer and the main menu's switcher list the other open chats and open the one picked. */
	@Test
	public void conversationSwitcherOpensThePickedChat() throws Exception {
		login(false);
		back(openBuddy(10002));
		ChatWindowActivity chat = openBuddy(10008);
		shadowOf(chat).clickMenuItem(R.id.menu_change_conversation);
		AdapterView<?> grid = chat.findViewById(R.id.grid_view);
		assertEquals("红红 0条新消息 ", rows(grid));
		grid.performItemClick(null, 0, 0);
		assertTrue(chat.isFinishing());
		back(opened(ChatWindowActivity.class, 10002));
		shadowOf(main).clickMenuItem(R.id.menu_change_conversation);
		host.until(() -> host.last(ChatDashboardActivity.class) != null);
		ChatDashboardActivity dash = host.last(ChatDashboardActivity.class);
		AdapterView<?> gallery = dash.findViewById(R.id.gallery);
		assertEquals("红红 0条新消息 王哥 0条新消息 ", rows(gallery));
		gallery.performItemClick(null, 1, 1);
		shadowOf(main).receiveResult(new Intent(main, ChatDashboardActivity.class), shadowOf(dash).getResultCode(),
				shadowOf(dash).getResultIntent());
		opened(ChatWindowActivity.class, 10008);
	}

	/** A face picked from the grid is sent as its code; a received face shows as that face's image. */
	@Test
	public void facesAreSentAsCodesAndShownAsImages() throws Exception {
		login(false);
		AppHost.Peer peer = host.peer(10002, "222222");
		ChatWindowActivity chat = openBuddy(10002);
		chat.findViewById(R.id.btn_emotion).performClick();
		host.until(() -> host.last(QQFaceActivity.class) != null);
		QQFaceActivity faces = host.last(QQFaceActivity.class);
		AdapterView<?> grid = faces.findViewById(R.id.grid);
		assertEquals(105, grid.getAdapter().getCount());
		grid.performItemClick(null, 12, 12);
		shadowOf(chat).receiveResult(new Intent(chat, QQFaceActivity.class), shadowOf(faces).getResultCode(),
				shadowOf(faces).getResultIntent());
		send(chat, "好");
		ImMessage face = receive(peer, 16388).normalIM.messages.get(0);
		assertEquals(12, face.getFace());
		assertEquals("/e012", face.toString());
		say(peer, "笑/e014");
		host.until(() -> chat.mLinearLayout.getChildCount() == 2);
		Spanned shown = (Spanned) ((TextView) chat.mLinearLayout.getChildAt(1).findViewById(R.id.message_content)).getText();
		ImageSpan span = shown.getSpans(0, shown.length(), ImageSpan.class)[0];
		assertEquals("e014", span.getSource());
		assertSame(Utils.readLocalFace(chat, "default", "e014"), ((BitmapDrawable) span.getDrawable()).getBitmap());
	}

	/** Unread counts: messages to a closed window raise the count and the notification; opening the window clears both. */
	@Test
	public void unreadCountsRiseWhileClosedAndClearOnOpening() throws Exception {
		login(false);
		AppHost.Peer peer = host.peer(10002, "222222");
		say(peer, "一");
		say(peer, "二");
		TextView unread = main.findViewById(R.id.unread);
		host.until(() -> unread.getText().toString().equals("2"));
		assertEquals("二", shadowOf(notes().getNotification(2)).getContentText());
		ChatWindowActivity chat = openBuddy(10002);
		gone(main);
		assertTrue(text(chat).contains("红红： 一 红红： 二"));
		assertNull(notes().getNotification(2));
		say(peer, "三");
		host.until(() -> text(chat).contains("红红： 三"));
		assertNull(notes().getNotification(2));
		back(chat);
		of(main).resume();
		assertEquals("0", unread.getText().toString());
	}

	/** Shake both ways, and "[自动回复]" before an auto reply. */
	@Test
	public void shakesAndAutoRepliesAreShown() throws Exception {
		login(false);
		AppHost.Peer peer = host.peer(10002, "222222");
		ChatWindowActivity chat = openBuddy(10002);
		shadowOf(chat).clickMenuItem(R.id.menu_shake);
		assertEquals(0xaf, receive(peer, 16388).normalHeader.type);
		peer.client.im_sendShake(10001);
		peer.client.im_Send(10001, Util.getBytes("我不在"), (byte) 2);
		host.until(() -> text(chat).contains("我： 发送了一个窗口抖动。 红红： 发送了一个窗口抖动 红红： [自动回复]我不在"));
	}

	/** Group messages: the own one raises no notification, a member's does, with the sender's name. */
	@Test
	public void groupNotificationsSkipOwnMessages() throws Exception {
		login(true);
		AppHost.Peer peer = host.peer(10002, "222222");
		GroupChatWindowActivity chat = openGroup();
		send(chat, "我先走了");
		gone(chat);
		host.until(() -> QQService.mChatStateMap.get(20001).getMessages().size() == 1);
		assertNull(notes().getNotification(1));
		peer.client.im_SendCluster(20001, "再见");
		host.until(() -> notes().getNotification(1) != null);
		assertEquals("同学群", shadowOf(notes().getNotification(1)).getContentTitle());
		assertEquals("小红：再见", shadowOf(notes().getNotification(1)).getContentText());
	}

	/** A blocked group (group messages not received) gets no chat and no notification. */
	@Test
	public void blockedGroupRaisesNoNotification() throws Exception {
		login(false);
		AppHost.Peer peer = host.peer(10002, "222222");
		peer.client.im_SendCluster(20001, "有人吗");
		say(peer, "在吗");
		host.until(() -> notes().getNotification(2) != null);
		assertNull(notes().getNotification(1));
		assertNull(QQService.mChatStateMap.get(20001));
	}
}

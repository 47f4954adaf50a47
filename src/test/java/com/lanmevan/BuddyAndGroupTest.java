package com.lanmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.QQGroupMember;
import com.lanmevan.provider.QQData;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.packets.in.FriendDataOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GetFriendListReplyPacket;

@RunWith(RobolectricTestRunner.class)
public class BuddyAndGroupTest {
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

	/** Logs 10001 in, "receive group messages" as given, and waits for its friends' and groups' data. */
	private void logIn(boolean groupIm) throws Exception {
		LoginActivity login = host.start(LoginActivity.class);
		((CheckBox) login.findViewById(R.id.group_im_checkbox)).setChecked(groupIm);
		AppHost.type(login, "10001", "111111");
		host.until(() -> host.last(aQQActivity.class) != null && QQService.mBuddyMap.get(10002) != null
				&& "好好学习，天天向上".equals(QQService.mBuddyMap.get(10002).getSignature())
				&& QQService.mQQGroupMap.get(20001).getMember(10005) != null
				&& "阿强".equals(QQService.mQQGroupMap.get(20001).getMember(10005).getName()));
		main = host.last(aQQActivity.class);
	}

	/** Long-presses the row of this buddy in the buddy list, its groups expanded. */
	private AlertDialog buddyMenu(int qq) throws Exception {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.user_list_view);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			list.expandGroup(g);
		for (int i = list.getCount() - 1; i >= 0; i--)
			if (list.getItemAtPosition(i) instanceof QQBuddy && ((QQBuddy) list.getItemAtPosition(i)).getQQ() == qq)
				return longPress(list, i);
		throw new AssertionError("no row for " + qq);
	}

	/** Switches to the group tab and long-presses this cluster's row. */
	private AlertDialog clusterMenu(int clusterId) throws Exception {
		main.findViewById(R.id.btn_group).performClick();
		ListView list = (ListView) main.findViewById(R.id.qqgroup_list_view);
		for (int i = 0; i < list.getCount(); i++)
			if (((QQGroup) list.getItemAtPosition(i)).getClusterId() == clusterId)
				return longPress(list, i);
		throw new AssertionError("no row for " + clusterId);
	}

	/** A long press as the list reports it; the menu it opens. */
	private static AlertDialog longPress(AdapterView<?> list, int pos) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, list.getItemIdAtPosition(pos));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks an item of the newest list dialog and waits for the activity of this class it starts. */
	private <T extends Activity> T pick(AlertDialog dialog, int item, Class<T> c) throws Exception {
		T old = host.last(c);
		shadowOf(dialog).clickOnItem(item);
		host.until(() -> host.last(c) != old);
		return host.last(c);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String headers() {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.user_list_view);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder s = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++)
			s.append(AppHost.texts(a.getGroupView(g, false, null, list)));
		return s.toString().replaceAll("\\s+", "");
	}

	/** Opens the member list of 20001 from the group tab through the group info menu. */
	private GroupMemberListActivity members() throws Exception {
		QQGroupInfoActivity info = pick(clusterMenu(20001), 2, QQGroupInfoActivity.class);
		shadowOf(info).clickMenuItem(R.id.menu_group_members);
		host.until(() -> host.last(GroupMemberListActivity.class) != null);
		return host.last(GroupMemberListActivity.class);
	}

	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(AppHost.texts(list.getAdapter().getView(i, null, list))).append("|");
		return s.toString().replaceAll("\\s+", " ");
	}

	/** The buddy menu opens the profile, and refresh shows what the server has now. */
	@Test
	public void buddyInfoShowsProfileAndRefreshesFromServer() throws Exception {
		logIn(false);
		BuddyInfoActivity info = pick(buddyMenu(10002), 1, BuddyInfoActivity.class);
		assertEquals("10002", text(info, R.id.qq));
		assertEquals("小红", text(info, R.id.nick));
		assertEquals("红红", text(info, R.id.name));
		assertEquals("好好学习，天天向上", text(info, R.id.signature));
		AppHost.Peer peer = host.peer(10002, "222222");
		peer.client.user_ModifySignature("新的签名");
		peer.expect(32784);
		info.findViewById(R.id.btn_refresh).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.until(() -> text(info, R.id.signature).equals("新的签名")
				&& info.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
		assertEquals("红红", text(info, R.id.name));
	}

	/** A buddy moved to another group and renamed, on the screen, in the local database and at the server. */
	@Test
	public void buddyMovesGroupAndGetsNewRemark() throws Exception {
		host.peer(10002, "222222");
		logIn(false);
		assertTrue(headers(), headers().contains("同学[1/1]同事[0/1]"));
		shadowOf(buddyMenu(10002)).clickOnItem(2);
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("同事", shadowOf(groups).getItems()[2].toString());
		shadowOf(groups).clickOnItem(2);
		host.until(() -> headers().contains("同学[0/0]同事[1/2]"));
		QQData data = new QQData(host.app, 10001);
		assertEquals(2, data.getBuddy(10002).getGroup());

		shadowOf(buddyMenu(10002)).clickOnItem(3);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) edit.findViewById(R.id.edit)).setText("小红同学");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.until(() -> "小红同学".equals(QQService.mBuddyMap.get(10002).toString()));
		assertEquals("小红同学", data.getBuddy(10002).getName());

		AppHost.Peer again = host.peer(10001, "111111");
		again.client.getFriendList();
		int group = -1;
		for (QQFriend f : ((GetFriendListReplyPacket) again.expect(12304).getSource()).friends)
			if (f.qqNum == 10002)
				group = f.group;
		assertEquals(2, group);
		again.client.user_GetRemark(10002);
		assertEquals("小红同学", ((FriendDataOpReplyPacket) again.expect(12306).getSource()).remark.name);
	}

	/** The cluster menu shows the group's number, name, description and notice; refresh brings them again with the head. */
	@Test
	public void groupInfoShowsTheClusterAndRefreshes() throws Exception {
		logIn(false);
		QQGroupInfoActivity info = pick(clusterMenu(20001), 2, QQGroupInfoActivity.class);
		assertEquals("200001", text(info, R.id.external_id));
		assertEquals("同学群", text(info, R.id.name));
		assertEquals("大学同学", text(info, R.id.description));
		assertEquals("周六聚餐", text(info, R.id.notice));
		ImageView head = (ImageView) info.findViewById(R.id.group_head);
		Bitmap before = ((BitmapDrawable) head.getDrawable()).getBitmap();
		info.findViewById(R.id.btn_refresh).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.until(() -> ((BitmapDrawable) head.getDrawable()).getBitmap() != before
				&& info.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
		assertSame(QQService.mQQGroupMap.get(20001).getHeadImage(), ((BitmapDrawable) head.getDrawable()).getBitmap());
		assertEquals("同学群", text(info, R.id.name));
	}

	/** The member list puts online members first, and a refresh shows who came online and who left. */
	@Test
	public void groupMembersListOnlineFirstAndRefresh() throws Exception {
		AppHost.Peer qiang = host.peer(10005, "555555");
		logIn(false);
		GroupMemberListActivity list = members();
		ListView view = (ListView) list.findViewById(R.id.member_list);
		String rows = rows(view);
		assertTrue(rows, rows.matches("(班长\\(10001\\) 在线 \\||阿强\\(10005\\) 在线 \\|){2}[^在]*离线[^在]*离线 \\|"));
		qiang.client.logout();
		host.peer(10003, "333333");
		list.findViewById(R.id.btn_refresh).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.until(() -> rows(view).matches("(班长\\(10001\\) 在线 \\||刚子\\(10003\\) 在线 \\|){2}[^在]*离线[^在]*离线 \\|")
				&& list.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
	}

	/** Blocking a group is kept per group in the settings and read back at the next login. */
	@Test
	public void blockingAGroupIsKeptPerGroup() throws Exception {
		logIn(true);
		QQGroup group = QQService.mQQGroupMap.get(20001);
		assertFalse(group.isBlocked());
		shadowOf(clusterMenu(20001)).clickOnItem(1);
		assertTrue(group.isBlocked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("block20001", false));
		host.close();
		host = new AppHost();
		logIn(true);
		assertTrue(QQService.mQQGroupMap.get(20001).isBlocked());
		assertFalse(QQService.mQQGroupMap.get(20002).isBlocked());
	}

	private static int row(ListView list, int qq) {
		for (int i = 0; i < list.getCount(); i++)
			if (((QQGroupMember) list.getItemAtPosition(i)).getQQ() == qq)
				return i;
		throw new AssertionError("no row for " + qq);
	}

	/** Members: a friend opens a chat, anyone else a temporary chat in the group; info and history are the member's. */
	@Test
	public void groupMemberActionsDependOnFriendship() throws Exception {
		logIn(false);
		ListView view = (ListView) members().findViewById(R.id.member_list);
		view.performItemClick(null, row(view, 10002), 0);
		host.until(() -> host.last(ChatWindowActivity.class) != null);
		assertEquals(10002, host.last(ChatWindowActivity.class).getIntent().getIntExtra("buddyQQ", 0));
		view.performItemClick(null, row(view, 10003), 0);
		host.until(() -> host.last(TempChatWindowActivity.class) != null);
		assertEquals(10003, host.last(TempChatWindowActivity.class).getIntent().getIntExtra("buddyQQ", 0));
		assertEquals(20001, host.last(TempChatWindowActivity.class).getIntent().getIntExtra("groupId", 0));
		BuddyInfoActivity info = pick(longPress(view, row(view, 10003)), 1, BuddyInfoActivity.class);
		assertEquals("刚子", text(info, R.id.name));
		assertEquals("小刚", text(info, R.id.nick));
		QQMessageActivity history = pick(longPress(view, row(view, 10005)), 2, QQMessageActivity.class);
		assertEquals(10005, history.getIntent().getIntExtra("buddy", 0));
		assertEquals("阿强", history.getIntent().getStringExtra("sender"));
	}

	/** Without a live session, moving, renaming and every refresh only say "not logged in". */
	@Test
	public void withoutASessionBuddyAndGroupActionsSayNotLoggedIn() throws Exception {
		logIn(false);
		BuddyInfoActivity info = pick(buddyMenu(10002), 1, BuddyInfoActivity.class);
		GroupMemberListActivity list = members();
		QQGroupInfoActivity group = host.last(QQGroupInfoActivity.class);
		host.server.close();
		host.until(() -> !QQService.user.isLoggedIn());
		for (int item = 2; item <= 3; item++) {
			AlertDialog menu = buddyMenu(10002);
			ShadowToast.reset();
			shadowOf(menu).clickOnItem(item);
			assertTrue(ShadowToast.showedToast("您还没有登录"));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (Activity a : new Activity[] { info, group, list }) {
			ShadowToast.reset();
			a.findViewById(R.id.btn_refresh).performClick();
			assertTrue(ShadowToast.showedToast("您还没有登录"));
		}
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Without "receive group messages" every group starts blocked; the menu toggles one either way. */
	@Test
	public void groupsStartBlockedWithoutGroupMessagesAndToggle() throws Exception {
		logIn(false);
		assertTrue(QQService.mQQGroupMap.get(20001).isBlocked());
		assertTrue(QQService.mQQGroupMap.get(20002).isBlocked());
		shadowOf(clusterMenu(20001)).clickOnItem(1);
		assertFalse(QQService.mQQGroupMap.get(20001).isBlocked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("block20001", true));
		shadowOf(clusterMenu(20001)).clickOnItem(1);
		assertTrue(QQService.mQQGroupMap.get(20001).isBlocked());
		assertTrue(QQService.mQQGroupMap.get(20002).isBlocked());
	}
}

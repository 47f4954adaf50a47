package com.lanmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmevan.bean.QQBuddy;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.packets.in.FriendChangeStatusPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;
import edu.tsinghua.lumaqq.qq.packets.out.ChangeStatusPacket;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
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

	/** Logs 10001 in and waits for the main screen with the friends' signatures there. */
	private void logIn() throws Exception {
		host.login("10001", "111111");
		host.until(() -> host.last(aQQActivity.class) != null && QQService.mBuddyMap.get(10007) != null
				&& "忙".equals(QQService.mBuddyMap.get(10007).getSignature()));
		main = host.last(aQQActivity.class);
	}

	/** The app's process ends (statics and server gone, storage kept) and starts again. */
	private void restart() throws Exception {
		host.close();
		host = new AppHost();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The group headers of the buddy list as drawn. */
	private String groups() {
		ExpandableListView v = main.findViewById(R.id.user_list_view);
		ExpandableListAdapter a = v.getExpandableListAdapter();
		String s = "";
		for (int g = 0; g < a.getGroupCount(); g++)
			s += AppHost.texts(a.getGroupView(g, false, null, v));
		return s;
	}

	private void status(AppHost.Peer p, int status) {
		ChangeStatusPacket out = new ChangeStatusPacket(p.user);
		out.setStatus((byte) status);
		p.client.sendPacket(out);
	}

	/** Waits until the peer hears that 10001 has this status. */
	private static void seesStatus(AppHost.Peer p, int status) throws Exception {
		while (((FriendChangeStatusPacket) p.expect(12313).getSource()).status != status)
			;
	}

	private static String seenSignature(AppHost.Peer p) throws Exception {
		return ((ReceiveIMPacket) p.expect(12312).getSource()).signature;
	}

	/** The main screen lists the buddy groups as "[online/total]" under the online group, the clusters and the chats with their unread counts, one tab at a time. */
	@Test
	public void listsGroupsClustersAndChats() throws Exception {
		AppHost.Peer p6 = host.peer(10006, "666666");
		logIn();
		assertEquals("在线好友[1] 我的好友[1/2] 同学[0/1] 同事[0/1] ", groups());
		ListView clusters = main.findViewById(R.id.qqgroup_list_view);
		main.findViewById(R.id.btn_group).performClick();
		host.until(() -> AppHost.texts(clusters).equals("同学群  大学同学 工作群  项目组 "));
		assertEquals(View.VISIBLE, clusters.getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.user_list_view).getVisibility());
		assertFalse(main.findViewById(R.id.btn_group).isEnabled());
		p6.client.im_Send(10001, Util.getBytes("你好"), (byte) 1);
		host.until(() -> text(R.id.unread).equals("1"));
		main.findViewById(R.id.btn_chating).performClick();
		host.until(() -> AppHost.texts(main.findViewById(R.id.chating_list_view)).equals("小芳 (1) 开心每一天 "));
		assertEquals(View.INVISIBLE, clusters.getVisibility());
		// the floating banner names the expanded group at the top of the list
		main.findViewById(R.id.btn_buddy).performClick();
		ExpandableListView buddies = main.findViewById(R.id.user_list_view);
		buddies.performItemClick(buddies.getChildAt(0), 0, 0);
		assertTrue(buddies.isGroupExpanded(0));
		host.until(() -> main.findViewById(R.id.group_banner).getVisibility() == View.VISIBLE);
		assertEquals("在线好友[1]", text(R.id.group_banner_name));
		assertEquals(R.id.group_banner, onTop(main));
		int[][] tabs = { { R.id.btn_group, R.id.qqgroup_list_view }, { R.id.btn_chating, R.id.chating_list_view }, { R.id.btn_star, R.id.recent_list_view } };
		for (int[] tab : tabs) { // the other lists cover the banner
			main.findViewById(tab[0]).performClick();
			assertEquals(tab[1], onTop(main));
		}
		main.findViewById(R.id.btn_buddy).performClick();
		main.findViewById(R.id.group_banner).performClick();
		assertFalse(buddies.isGroupExpanded(0));
		assertEquals(View.GONE, main.findViewById(R.id.group_banner).getVisibility());
	}

	/** The id of the view drawn last over the top row of the main screen's lists: the last one shown with an opaque background. */
	static int onTop(aQQActivity main) {
		FrameLayout frame = main.findViewById(R.id.buddys_view);
		for (int i = frame.getChildCount() - 1; i >= 0; i--) {
			View v = frame.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE && v.getBackground() != null && v.getBackground().getOpacity() == PixelFormat.OPAQUE)
				return v.getId();
		}
		return 0;
	}

	/** Online counts follow the online list at login (12305, two pages here), a friend's login, away (still online), hidden and logout (12313). */
	@Test
	public void onlineCountsFollowStatusChanges() throws Exception {
		AppHost.Peer p6 = host.peer(10006, "666666");
		AppHost.Peer p7 = host.peer(10007, "777777");
		AppHost.Peer p8 = host.peer(10008, "888888");
		logIn();
		host.until(() -> groups().equals("在线好友[3] 我的好友[2/2] 同学[0/1] 同事[1/1] "));
		AppHost.Peer p2 = host.peer(10002, "222222");
		host.until(() -> groups().equals("在线好友[4] 我的好友[2/2] 同学[1/1] 同事[1/1] "));
		status(p2, 30);
		host.until(() -> QQService.mBuddyMap.get(10002).getStatus() == 30);
		assertEquals("在线好友[4] 我的好友[2/2] 同学[1/1] 同事[1/1] ", groups());
		status(p2, 40);
		host.until(() -> groups().equals("在线好友[3] 我的好友[2/2] 同学[0/1] 同事[1/1] "));
		p6.client.logout();
		host.until(() -> groups().equals("在线好友[2] 我的好友[1/2] 同学[0/1] 同事[1/1] "));
		status(p2, 10);
		host.until(() -> groups().equals("在线好友[3] 我的好友[1/2] 同学[1/1] 同事[1/1] "));
	}

	/** A search lists the buddies whose name, nick or number match; a tap opens the chat. */
	@Test
	public void searchListsMatchingBuddies() throws Exception {
		logIn();
		shadowOf(main).clickMenuItem(R.id.menu_search);
		// the host has no search dialog: it hands the query over as Android would, with the app's data
		Bundle data = new Bundle();
		data.putInt("myQQ", 10001);
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(host.app, SearchQueryResults.class)
				.putExtra(SearchManager.APP_DATA, data);
		SearchQueryResults results = host.start(new Intent(search).putExtra(SearchManager.QUERY, "小"));
		ListView list = results.findViewById(R.id.result_list_view);
		host.until(() -> AppHost.texts(list).equals("小芳  开心每一天 王哥   红红  好好学习，天天向上 "));
		results.onNewIntent(new Intent(search).putExtra(SearchManager.QUERY, "10007"));
		host.until(() -> AppHost.texts(list).equals("李老师  忙 "));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(results.isFinishing());
		host.until(() -> host.last(QQMessageActivity.class) != null);
		assertEquals(10007, host.last(QQMessageActivity.class).getIntent().getIntExtra("buddy", 0));
		SearchQueryResults results2 = host.start(new Intent(search).putExtra(SearchManager.QUERY, "老师"));
		ListView list2 = results2.findViewById(R.id.result_list_view);
		host.until(() -> AppHost.texts(list2).equals("李老师  忙 "));
		list2.performItemClick(list2.getChildAt(0), 0, 0);
		assertTrue(results2.isFinishing());
		host.until(() -> host.last(ChatWindowActivity.class) != null);
		assertEquals(10007, host.last(ChatWindowActivity.class).getIntent().getIntExtra("buddyQQ", 0));
	}

	/** A new status from the status screen is confirmed by the server and seen by a friend; the signature is changed, then deleted. */
	@Test
	public void statusAndSignatureReachFriends() throws Exception {
		AppHost.Peer p6 = host.peer(10006, "666666");
		logIn();
		main.findViewById(R.id.user_head).performClick();
		host.until(() -> host.last(StatusActivity.class) != null);
		StatusActivity st = host.last(StatusActivity.class);
		((Spinner) st.findViewById(R.id.status_spinner)).setSelection(2);
		((TextView) st.findViewById(R.id.signature)).setText("出去走走");
		st.findViewById(R.id.confirm_button).performClick();
		assertTrue(st.isFinishing());
		seesStatus(p6, 30);
		assertEquals("出去走走", seenSignature(p6));
		host.until(() -> text(R.id.user_signature).equals("出去走走"));
		host.until(() -> QQService.user.getStatus() == 30 && QQService.myself.getStatus() == 30);
		main.findViewById(R.id.user_head).performClick();
		host.until(() -> host.last(StatusActivity.class) != st);
		StatusActivity st2 = host.last(StatusActivity.class);
		assertEquals(2, ((Spinner) st2.findViewById(R.id.status_spinner)).getSelectedItemPosition());
		((TextView) st2.findViewById(R.id.signature)).setText("");
		st2.findViewById(R.id.confirm_button).performClick();
		assertEquals("", seenSignature(p6));
		host.until(() -> text(R.id.user_signature).equals("编辑个性签名"));
	}

	/** Refresh fetches all friends' signatures, which the buddy list then shows, and downloads their heads. */
	@Test
	public void refreshFetchesSignaturesAndHeads() throws Exception {
		logIn();
		restart();
		AppHost.Peer p6 = host.peer(10006, "666666");
		p6.client.user_ModifySignature("周末去爬山");
		p6.expect(32784);
		logIn(); // a later login: the signatures come from the local database
		QQBuddy b6 = QQService.mBuddyMap.get(10006);
		assertEquals("开心每一天", b6.getSignature());
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.until(() -> "周末去爬山".equals(b6.getSignature()));
		ExpandableListView v = main.findViewById(R.id.user_list_view);
		v.expandGroup(0);
		host.until(() -> AppHost.texts(v).startsWith("在线好友[1] 小芳  周末去爬山 "));
		File dir = new File(headPath());
		for (int qq : new int[] { 10006, 10007, 10008 })
			new File(dir, qq + ".png").delete();
		AtomicBoolean customHead = new AtomicBoolean();
		QQService.client.addQQListener(e -> customHead.compareAndSet(false, e.type == 32796));
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.until(() -> new File(dir, "10006.png").exists() && new File(dir, "10007.png").exists() && new File(dir, "10008.png").exists()
				&& customHead.get());
		// 10002's custom head is asked for (32795, 32796); its download, queued behind, ends before the test does
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}
		}.execute();
		host.until(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Where the app keeps the downloaded heads. */
	private static String headPath() throws Exception {
		Field f = Utils.class.getDeclaredField("BUDDY_HEAD_PATH");
		f.setAccessible(true);
		return (String) f.get(null);
	}

	/** An opened chat is listed under the star tab, saved at logout and restored at the next login; "clear" empties the list. */
	@Test
	public void recentContactsKeptOverLogoutAndCleared() throws Exception {
		logIn();
		ExpandableListView v = main.findViewById(R.id.user_list_view);
		v.expandGroup(2);
		int pos = v.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
		host.until(() -> v.getChildCount() > pos);
		v.performItemClick(v.getChildAt(pos), pos, 0);
		host.until(() -> host.last(ChatWindowActivity.class) != null);
		host.last(ChatWindowActivity.class).findViewById(R.id.btn_close).performClick();
		main.findViewById(R.id.btn_star).performClick();
		ListView recent = main.findViewById(R.id.recent_list_view);
		host.until(() -> AppHost.texts(recent).equals("红红  好好学习，天天向上 "));
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> main.isFinishing());
		restart();
		logIn();
		main.findViewById(R.id.btn_star).performClick();
		ListView recent2 = main.findViewById(R.id.recent_list_view);
		host.until(() -> AppHost.texts(recent2).equals("红红  好好学习，天天向上 "));
		main.findViewById(R.id.btn_star).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, recent2.getAdapter().getCount());
		restart();
		logIn();
		main.findViewById(R.id.btn_star).performClick();
		assertEquals(0, ((ListView) main.findViewById(R.id.recent_list_view)).getAdapter().getCount());
	}
}

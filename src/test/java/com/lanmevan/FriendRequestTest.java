/*
 * Drives the friend-request flows end to end through AppHost. Each test logs an account in and
 * taps through the add-friend windows or a request notification, then uses a second client from
 * host.peer to check what reached the server or the other account. The helpers chain: main logs in
 * and waits for the buddy groups, add opens the add window and confirms a number, opened waits for
 * a newer window of a class, and confirm types into a field and clicks confirm. Console output is
 * copied into a buffer so that codes() can read the picture-check codes the server prints.
 */
package com.lanmevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmevan.AppHost.Peer;
import com.lanmevan.bean.BuddyGroup;

import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.packets.in.FriendDataOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SystemNotificationPacket;
import edu.tsinghua.lumaqq.qq.packets.in._09.LoginGetListReplyPacket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {
	/**
	 * Created in setUp and closed in tearDown, so each test gets its own host.
	 */
	private AppHost host;
	/**
	 * The real console, kept so that tearDown can restore it and the copying stream can still echo
	 * to it.
	 */
	private final PrintStream stdout = System.out;
	/**
	 * Holds everything printed during the test; codes() searches it.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		// Text printed during the test goes both into the buffer, through super, and to the real
		// console, so the output stays visible while it is captured.
		System.setOut(new PrintStream(console, true) {
			public void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				stdout.write(b, off, len);
			}
		});
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		// The host is closed before System.out is restored, so anything printed while closing is
		// still captured.
		host.close();
		System.setOut(stdout);
	}

	/** Logs in and waits for the buddy groups. */
	private aQQActivity main(String qq, String password) throws Exception {
		host.login(qq, password);
		host.until(() -> host.last(aQQActivity.class) != null);
		aQQActivity main = host.last(aQQActivity.class);
		ExpandableListView buddies = main.findViewById(R.id.user_list_view);
		// Waits for more than one group, not just for an adapter, so the friend groups have
		// arrived before the test goes on.
		host.until(() -> buddies.getExpandableListAdapter() != null && buddies.getExpandableListAdapter().getGroupCount() > 1);
		return main;
	}

	/** Waits for a newer window of this class than old, bound to the service. */
	private <T extends Activity> T opened(Class<T> c, T old) throws Exception {
		// Requiring a window other than old lets callers wait for a second window of the same
		// class, such as the picture window reopened after a wrong code; null accepts the first
		// one.
		host.until(() -> host.last(c) != null && host.last(c) != old);
		// An always-true condition adds one more round of the host's waiting before the window is
		// returned.
		host.until(() -> true);
		return host.last(c);
	}

	/** Types into a field of the window and confirms. */
	private static <T extends Activity> T confirm(T window, int field, String text) {
		((TextView) window.findViewById(field)).setText(text);
		// Returns the same window so that calls can be chained.
		window.findViewById(R.id.confirm_button).performClick();
		return window;
	}

	/** Main menu → add friend, with this number. */
	private AddFriendActivity add(aQQActivity main, String qq) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_add);
		// The add window already open, if any, is passed as old, so the one this menu tap opens is
		// the one that gets typed into.
		return confirm(opened(AddFriendActivity.class, host.last(AddFriendActivity.class)), R.id.qq_edit, qq);
	}

	/** Waits for the picture-check window's image. */
	private AddFriendActivity picture(AddFriendActivity window) throws Exception {
		// The image is set only once the check picture has loaded, so the code field is not filled
		// too early.
		host.until(() -> ((ImageView) window.findViewById(R.id.auth_img)).getDrawable() != null);
		return window;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The picture-check codes the server printed for 10003. */
	private List<String> codes() {
		// Codes are collected in printed order, so index 1 is the code of the second picture
		// check.
		Matcher m = Pattern.compile("picture check for 10003: (\\w+)").matcher(console.toString());
		List<String> codes = new ArrayList<>();
		while (m.find())
			codes.add(m.group(1));
		return codes;
	}

	/** A direct add opens the group and remark dialog, whose choice is saved to the server. */
	@Test
	public void directAddSavesGroupAndRemarkToServer() throws Exception {
		aQQActivity main = main("10001", "111111");
		// A number above Integer.MAX_VALUE is refused with the account toast and the add window
		// stays open.
		AddFriendActivity tooBig = add(main, "3000000000");
		assertEquals("请输入QQ账号！", ShadowToast.getTextOfLatestToast());
		assertFalse(tooBig.isFinishing());
		add(main, "10004");
		QQDialogActivity dialog = opened(QQDialogActivity.class, null);
		assertEquals("您成功添加10004为好友。", text(dialog, R.id.qq_info));
		Spinner groups = dialog.findViewById(R.id.group_spinner);
		// Spinner position 2 is the group chosen below.
		assertEquals("同事", groups.getAdapter().getItem(2));
		groups.setSelection(2);
		confirm(dialog, R.id.remark_edit, "丽丽");
		ExpandableListAdapter buddies = ((ExpandableListView) main.findViewById(R.id.user_list_view)).getExpandableListAdapter();
		// Choosing spinner position 2 puts the buddy in list group 3, so list groups are one ahead
		// of spinner positions; the wait lasts until the remark appears in that group's first row.
		host.until(() -> AppHost.texts(buddies.getChildView(3, 0, false, null, null)).contains("丽丽"));
		assertEquals("同事", ((BuddyGroup) buddies.getGroup(3)).getGroupName());
		// A separate client logged in as 10001 reads the stored remark and group straight from the
		// server.
		Peer me = host.peer(10001, "111111");
		me.client.user_GetRemark(10004);
		assertEquals("丽丽", ((FriendDataOpReplyPacket) me.expect(12306).getSource()).remark.name);
		int group = -1;
		// Pages through the server's friend list until 10004 turns up or hasMore is false; if it
		// is never found, group stays -1 and the assertion below fails.
		for (int page = 0; group < 0; page++) {
			me.client.loginGetList(page);
			LoginGetListReplyPacket r = (LoginGetListReplyPacket) me.expect(20641).getSource();
			for (QQFriend f : r.friends)
				if (f.qqNum == 10004)
					group = f.group;
			if (!r.hasMore)
				break;
		}
		// The server holds the spinner position, 2, as the group number.
		assertEquals(2, group);
	}

	/** Add branches: one who needs a message gets the typed request and its approval completes the add; a picture check asks again on a wrong code. */
	@Test
	public void addBranchesNeedingMessageOrPicture() throws Exception {
		Peer other = host.peer(10005, "555555");
		aQQActivity main = main("10001", "111111");
		// add returns the number window; opened waits for the newer window that asks for a request
		// message.
		AddFriendActivity auth = opened(AddFriendActivity.class, add(main, "10005"));
		assertEquals("10005", text(auth, R.id.qq_info));
		confirm(auth, R.id.auth_edit, "我是小明");
		SystemNotificationPacket request = (SystemNotificationPacket) other.expect(28679).getSource();
		assertEquals(10001, request.from);
		assertEquals("我是小明", request.message);
		// No success dialog appears until the other side approves.
		assertNull(host.last(QQDialogActivity.class));
		other.client.user_ApproveAdd(10001);
		QQDialogActivity approved = opened(QQDialogActivity.class, null);
		assertEquals("您成功添加10005为好友。", text(approved, R.id.qq_info));

		// Adding 10003 needs a picture check, and the server prints one code each time it asks.
		AddFriendActivity img = picture(opened(AddFriendActivity.class, add(main, "10003")));
		assertEquals(1, codes().size());
		confirm(img, R.id.auth_img_edit, "0000");
		// After a wrong code the picture window opens again and a second code is printed.
		img = picture(opened(AddFriendActivity.class, img));
		assertEquals(2, codes().size());
		// The only success dialog is still the earlier one, so the wrong code added no one.
		assertSame(approved, host.last(QQDialogActivity.class));
		confirm(img, R.id.auth_img_edit, codes().get(1));
		// Passing approved as old makes this wait for a new success dialog.
		assertEquals("您成功添加10003为好友。", text(opened(QQDialogActivity.class, approved), R.id.qq_info));
	}

	/** A friend request's notification opens it with the message; approving tells the requester. */
	@Test
	public void approvedRequestTellsRequester() throws Exception {
		main("10002", "222222");
		Peer asker = host.peer(10006, "666666");
		// The request is sent from the other account while 10002 is on the main screen, so it
		// arrives as a notification.
		asker.client.user_SendAuth(10002, Util.getBytes("auth10002"), "我是小芳");
		QQDialogActivity dialog = request(10006);
		assertEquals("10006请求加您为好友：", text(dialog, R.id.request_title_text));
		assertEquals("我是小芳", text(dialog, R.id.request_info_edit));
		dialog.findViewById(R.id.approve_button).performClick();
		// The requester hears back from 10002 once the request is approved.
		assertEquals(10002, ((SystemNotificationPacket) asker.expect(28675).getSource()).from);
	}

	/** A rejected request tells the requester, and no friendship is made. */
	@Test
	public void rejectedRequestTellsRequester() throws Exception {
		main("10002", "222222");
		Peer asker = host.peer(10006, "666666");
		asker.client.user_SendAuth(10002, Util.getBytes("auth10002"), "加我");
		request(10006).findViewById(R.id.reject_button).performClick();
		assertEquals(10002, ((SystemNotificationPacket) asker.expect(28678).getSource()).from);
		asker.client.user_Add(10002);
		asker.expect(12291);
	}

	/** Taps the request's notification, which is then cleared, and returns the window it opens. */
	private QQDialogActivity request(int from) throws Exception {
		NotificationManager nm = host.app.getSystemService(NotificationManager.class);
		// The notification id is the requester's number.
		host.until(() -> shadowOf(nm).getNotification(from) != null);
		shadowOf(nm).getNotification(from).contentIntent.send();
		QQDialogActivity dialog = opened(QQDialogActivity.class, null);
		// Opening the request clears its notification.
		assertNull(shadowOf(nm).getNotification(from));
		return dialog;
	}
}

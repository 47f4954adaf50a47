package com.lanmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmevan.bean.QQBuddy;
import com.lanmevan.provider.QQData;
import com.lanmevan.provider.QQMessageDao;

import chatserver.ChatServer;
import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.packets.in.FriendChangeStatusPacket;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private aQQActivity main() throws Exception {
		host.until(() -> host.last(aQQActivity.class) != null);
		return host.last(aQQActivity.class);
	}

	/** The newest alert dialog showing (a dialog shown again counts as new). */
	private static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	private static String message() {
		TextView t = dialog() == null ? null : dialog().findViewById(android.R.id.message);
		return t == null ? "" : t.getText().toString();
	}

	/** A first login downloads the friend data and opens the main screen with the user's name and signature. */
	@Test
	public void logsInToTheMainScreen() throws Exception {
		host.login("10001", "111111");
		host.until(() -> host.last(aQQActivity.class) != null);
		aQQActivity main = host.last(aQQActivity.class);
		assertEquals("小明", ((TextView) main.findViewById(R.id.user_info)).getText().toString());
		assertEquals("今天天气不错", ((TextView) main.findViewById(R.id.user_signature)).getText().toString());
	}

	/** An empty account, a wrong password and a server that is down each stop the login with their message. */
	@Test
	public void loginMistakesAreShown() throws Exception {
		LoginActivity login = host.login("", "111111");
		host.until(() -> message().equals("请输入QQ账号！"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.type(login, "10001", "123456");
		host.until(() -> message().startsWith("登录时发生错误"));
		assertEquals("登录时发生错误：5：密码错误，请重新输入", message());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.server.close();
		AppHost.type(login, "10001", "111111");
		host.until(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()) && login.findViewById(R.id.ButtonLogin).isEnabled());
		assertNull(host.last(aQQActivity.class));
	}

	/** The picture of a login check is shown; a wrong code asks again, the right one finishes the login. */
	@Test
	public void pictureCheckContinuesTheLogin() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new FilterOutputStream(out) {
			public void write(int b) throws IOException {
				super.write(b);
				console.write(b);
			}
		}, true));
		try {
			LoginActivity login = host.login("10004", "444444");
			host.until(() -> dialog() != null);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // an empty code ends the check
			host.until(() -> login.findViewById(R.id.ButtonLogin).isEnabled());
			AppHost.type(login, "10004", "444444");
			host.until(() -> dialog() != null);
			AlertDialog first = dialog();
			assertNotNull(((ImageView) first.findViewById(R.id.auth_img)).getDrawable());
			((TextView) first.findViewById(R.id.auth_img_edit)).setText("0000");
			first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.until(() -> dialog() != null && dialog() != first);
			Matcher m = Pattern.compile("picture check for 10004: (\\w+)").matcher(console.toString());
			String code = null;
			while (m.find())
				code = m.group(1);
			((TextView) dialog().findViewById(R.id.auth_img_edit)).setText(code);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("小丽", ((TextView) main().findViewById(R.id.user_info)).getText().toString());
		} finally {
			System.setOut(out);
		}
	}

	/** An account that logged in is listed on the login screen; picking it fills account and password, its remove icon forgets it. */
	@Test
	public void savedAccountsFillAndForget() throws Exception {
		shadowOf(settled(host)).clickMenuItem(R.id.menu_logout); // the download has ended
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.until(() -> host.started.size() > 2 && host.last(LoginActivity.class) != host.started.get(0).get());
		LoginActivity login = host.last(LoginActivity.class);
		TextView account = login.findViewById(R.id.account_edit), password = login.findViewById(R.id.password_edit);
		account.setText("");
		password.setText("");
		login.findViewById(R.id.dropdown_image).performClick();
		ListView list = dialog().getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("10001", list.getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("10001", account.getText().toString());
		assertEquals("111111", password.getText().toString());
		login.findViewById(R.id.dropdown_image).performClick();
		list = dialog().getListView();
		list.getAdapter().getView(0, null, list).findViewById(R.id.remove).performClick();
		assertEquals("", account.getText().toString());
		login.findViewById(R.id.dropdown_image).performClick();
		assertEquals(0, dialog().getListView().getAdapter().getCount());
	}

	/** The login settings enable the server pair of the chosen mode, show the values, and the next login uses the custom server. */
	@Test
	public void loginSettingsChooseTheServer() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("login_preference", "UDP")
				.putString("server_preference", "自定义").putString("customer_server_preference", "127.0.0.1").commit();
		LoginActivity login = host.start(LoginActivity.class);
		shadowOf(login).clickMenuItem(R.id.menu_preference);
		host.until(() -> host.last(LoginPref.class) != null);
		LoginPref pref = host.last(LoginPref.class);
		assertTrue(pref.findPreference("customer_server_preference").isEnabled());
		assertFalse(pref.findPreference("tcp_customer_server_preference").isEnabled());
		assertEquals("127.0.0.1", pref.findPreference("customer_server_preference").getSummary());
		choose(pref, "login_preference");
		pick(1);
		host.until(() -> "TCP".equals(pref.findPreference("login_preference").getSummary()));
		assertFalse(pref.findPreference("customer_server_preference").isEnabled());
		assertTrue(pref.findPreference("tcp_server_preference").isEnabled());
		choose(pref, "tcp_server_preference");
		pick(dialog().getListView().getAdapter().getCount() - 1);
		host.until(() -> "自定义".equals(pref.findPreference("tcp_server_preference").getSummary()));
		choose(pref, "tcp_customer_server_preference");
		((EditTextPreference) pref.findPreference("tcp_customer_server_preference")).getEditText().setText("127.0.0.1:" + host.server.getPort());
		((AlertDialog) ((EditTextPreference) pref.findPreference("tcp_customer_server_preference")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> ("127.0.0.1:" + host.server.getPort()).equals(pref.findPreference("tcp_customer_server_preference").getSummary()));
		pref.finish();
		AppHost.type(login, "10001", "111111");
		assertEquals("小明", ((TextView) main().findViewById(R.id.user_info)).getText().toString());
	}

	/** Taps an item of a list preference's dialog; the dismissal that the preference posts to the dialog's view is played here. */
	private static void pick(int item) {
		AlertDialog d = dialog();
		shadowOf(d).clickOnItem(item);
		d.dismiss();
	}

	/** Taps a preference on its settings screen as a user would. */
	private static void choose(LoginPref pref, String key) {
		ListView list = pref.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref.findPreference(key))
				list.performItemClick(null, i, 0);
	}

	/** Logs 10001 in and waits until its first download is stored: remarks, signatures (10007's is the last), both groups with members. */
	private static aQQActivity settled(AppHost h) throws Exception {
		h.login("10001", "111111");
		QQData data = new QQData(h.app, 10001);
		h.until(() -> h.last(aQQActivity.class) != null && data.getBuddy(10007) != null && "忙".equals(data.getBuddy(10007).getSignature())
				&& data.getQQGroup(20002) != null && data.getQQGroup(20002).getMembers().size() == 4 && !QQService.isDownloading);
		return h.last(aQQActivity.class);
	}

	/** The first login stores the friend data; a later login reads it back from the local database, not from the server. */
	@Test
	public void laterLoginReadsFriendDataFromTheDatabase() throws Exception {
		String port = "" + host.server.getPort();
		AppHost first = new AppHost(port);
		shadowOf(settled(first)).clickMenuItem(R.id.menu_logout);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		first.until(() -> first.last(aQQActivity.class).isFinishing());
		first.close();
		AppHost.Peer peer = host.peer(10002, "222222");
		peer.client.user_ModifySignature("换了签名");
		peer.expect(32784);
		peer.client.release();
		AppHost later = new AppHost(port);
		try {
			later.login("10001", "111111");
			later.until(() -> later.last(aQQActivity.class) != null && QQService.mBuddyMap.get(10008) != null
					&& "王哥".equals(QQService.mBuddyMap.get(10008).toString()));
			assertEquals("红红", QQService.mBuddyMap.get(10002).toString());
			assertEquals("好好学习，天天向上", QQService.mBuddyMap.get(10002).getSignature());
		} finally {
			later.close();
		}
	}

	/** Every paged download of a first login runs to its last page and the download is then reported done. */
	@Test
	public void firstLoginDownloadRunsToTheLastPages() throws Exception {
		settled(host);
		QQData data = new QQData(host.app, 10001);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("FIRST_LOGIN10001", true));
		assertEquals(4, host.service.getBuddys().size());
		assertEquals(2, host.service.getQQGroups().size());
		assertEquals("王哥", data.getBuddy(10008).toString());
		assertEquals(4, data.getQQGroup(20001).getMembers().size());
	}

	/** Change account saves the open chats and recent contacts, stops the service and returns to the login screen. */
	@Test
	public void changeAccountSavesChatsAndReturnsToLogin() throws Exception {
		aQQActivity main = settled(host); // the download has ended
		AppHost.Peer peer = host.peer(10002, "222222");
		peer.client.im_Send(10001, Util.getBytes("你好"));
		AppHost.Peer member = host.peer(10003, "333333"); // a temp chat through group 20001
		member.client.im_SendTemp(10001, Util.getBytes("在吗"), Util.getBytes("20001"), Util.getBytes("auth10001"));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.until(() -> shadowOf(nm).getNotification(2) != null);
		shadowOf(nm).getNotification(2).contentIntent.send();
		host.until(() -> host.last(ChatWindowActivity.class) != null);
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.until(() -> host.last(LoginActivity.class) != host.started.get(0).get() && main.isFinishing());
		assertEquals("你好", new QQMessageDao(host.app, 10001).getMessages(10002, 0).get(0).getMessage());
		assertEquals("在吗", new QQMessageDao(host.app, 10001).getMessages(10003, 0).get(0).getMessage());
		assertEquals(10002, ((QQBuddy) new QQData(host.app, 10001).getRecentList().get(0)).getQQ());
		assertTrue(shadowOf(host.service).isStoppedBySelf());
		while (((FriendChangeStatusPacket) peer.expect(12313).getSource()).status != 20)
			;
		AppHost.type(host.last(LoginActivity.class), "10001", "111111"); // the same account again, then log out
		host.until(() -> host.last(aQQActivity.class) != main);
		peer.client.im_Send(10001, Util.getBytes("路上小心"));
		host.until(() -> QQService.mChatStateMap.get(10002).getMessages().size() == 2);
		shadowOf(host.last(aQQActivity.class)).clickMenuItem(R.id.menu_logout);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> host.last(aQQActivity.class).isFinishing());
		assertEquals(2, new QQMessageDao(host.app, 10001).getMessages(10002, 0).size());
		peer.client.release();
	}

	/** A lost connection reconnects by itself; a login elsewhere kicks with a notification; tapping the head then logs in again. */
	@Test
	public void reconnectsAndReloginsAfterKick() throws Exception {
		host.login("10001", "111111");
		aQQActivity main = main();
		host.server.close();
		ChatServer again = new ChatServer(host.server.getPort(), "stubs/accounts.txt");
		for (int i = 0;; i++)
			try {
				again.start(); // the port is free once the old server's accept has ended
				break;
			} catch (BindException e) {
				if (i == 200)
					throw e;
				Thread.sleep(10);
			}
		try {
			host.until(() -> QQService.user.isLoggedIn() && "与服务器连接成功。".equals(ShadowToast.getTextOfLatestToast()));
			AppHost.Peer peer = host.peer(10001, "111111");
			NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
			host.until(() -> !QQService.user.isLoggedIn()
					&& host.app.getString(R.string.info_sys_kicked).equals(shadowOf(shadowOf(nm).getNotification(0)).getContentText()));
			main.findViewById(R.id.user_head).performClick();
			assertEquals(host.app.getString(R.string.info_relogin), message());
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.until(() -> host.last(aQQActivity.class) != main && QQService.user.isLoggedIn());
			assertTrue(host.last(LoginActivity.class).getIntent().getBooleanExtra("relogin", false));
			peer.expect(28677);
		} finally {
			again.close();
		}
	}

	/** Once logged in, the minute alarm's receiver sends a keep-alive that the server answers. */
	@Test
	public void keepAliveReachesTheServer() throws Exception {
		host.login("10001", "111111");
		main();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(60000, alarm.interval);
		Vector<Integer> events = new Vector<>();
		QQService.client.addQQListener(e -> events.add(e.type));
		alarm.operation.send();
		host.until(() -> events.contains(32779));
	}

	/** Cancel on the login screen saves the open chats and leaves the app. */
	@Test
	public void cancelOnTheLoginScreenSavesChats() throws Exception {
		host.login("10001", "111111");
		aQQActivity main = main();
		AppHost.Peer peer = host.peer(10002, "222222");
		peer.client.im_Send(10001, Util.getBytes("在吗"));
		host.until(() -> QQService.mChatStateMap.containsKey(10002));
		peer.client.release();
		host.server.close();
		host.until(() -> !QQService.user.isLoggedIn());
		main.findViewById(R.id.user_head).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> host.last(LoginActivity.class) != host.started.get(0).get()
				&& host.last(LoginActivity.class).findViewById(R.id.ButtonLogin).isEnabled());
		LoginActivity login = host.last(LoginActivity.class);
		login.findViewById(R.id.ButtonCancel).performClick();
		host.until(() -> login.isFinishing());
		assertEquals("在吗", new QQMessageDao(host.app, 10001).getMessages(10002, 0).get(0).getMessage());
		assertTrue(shadowOf(host.service).isStoppedBySelf());
	}
}

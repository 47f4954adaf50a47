/*
 * Robolectric tests that log in as 10001 through an AppHost, change settings from the preference
 * screen or straight in the shared preferences, and check that auto reply, chat view,
 * notifications, the chat window, signature updates, theme, about dialog and crash report follow.
 * Peers are other accounts whose clients send messages and collect the events they receive. The
 * helpers share host, prefs and main. logIn must run before any helper that reads main (settings,
 * status, chat). open and await turn each UI step into a wait on the app, so tests read state only
 * after it has changed.
 */
package com.lanmevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.debug.CrashReportActivity;
import com.lanmevan.util.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;
import java.util.List;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Created fresh in setUp and closed in tearDown, so no test sees another's app, server or
	 * peers.
	 */
	private AppHost host;
	/**
	 * The same default store the app reads, so a test can set a value directly, e.g. per-user keys
	 * such as "10001_auto_reply_preference", before or during a run.
	 */
	private SharedPreferences prefs;
	private aQQActivity main;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private void logIn() throws Exception {
		host.login("10001", "111111");
		// Waits for both the main screen and a logged-in user; unlike the main screen tests it
		// does not wait for friends' signatures.
		host.until(() -> host.last(aQQActivity.class) != null && QQService.user.isLoggedIn());
		main = host.last(aQQActivity.class);
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas calling tap or
	 * clickMenuItem can be passed to open.
	 */
	interface Action {
		void run() throws Exception;
	}

	/** Runs the action and the app until it has started a new activity of this class. */
	private <T extends Activity> T open(Action action, Class<T> c) throws Exception {
		// Comparing by identity with the last activity from before the action lets open also work
		// when one of this class was already started. The second AutoReplyWindowActivity in
		// autoReplyAnswersWhileAway relies on this.
		T old = host.last(c);
		action.run();
		host.until(() -> host.last(c) != old);
		return host.last(c);
	}

	private aQQPref settings() throws Exception {
		aQQPref pref = open(() -> shadowOf(main).clickMenuItem(R.id.menu_preference), aQQPref.class);
		host.run(0);
		return pref;
	}

	/** Taps the preference with this key. */
	private void tap(aQQPref pref, String key) throws Exception {
		ListView list = pref.getListView();
		ListAdapter a = list.getAdapter();
		// Preferences are matched by key, and non-Preference rows are skipped. An unknown key
		// clicks nothing and raises no error. For a checkbox preference each tap flips its value.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey()))
				list.performItemClick(a.getView(i, null, list), i, i);
		host.run(0);
	}

	/** Picks an entry in the dialog of the list preference with this key. */
	private void choose(aQQPref pref, String key, int entry) throws Exception {
		tap(pref, key);
		// The dialog is the one the preceding tap opened; entry is its zero-based row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		host.run(0);
	}

	/** Picks a status in the status screen opened by tapping the own head, until the server confirmed it. */
	private void status(int pos) throws Exception {
		StatusActivity s = open(() -> main.findViewById(R.id.user_head).performClick(), StatusActivity.class);
		((Spinner) s.findViewById(R.id.status_spinner)).setSelection(pos);
		s.findViewById(R.id.confirm_button).performClick();
		// pos indexes aQQActivity.status, so the wait ends only once the user's status equals the
		// code at that position.
		host.until(() -> QQService.user.getStatus() == aQQActivity.status[pos]);
	}

	/** Taps the buddy in the main list. */
	private ChatWindowActivity chat(int qq) throws Exception {
		ExpandableListView list = main.findViewById(R.id.user_list_view);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (((QQBuddy) a.getChild(g, c)).getQQ() == qq) {
					// The group is expanded before the flat position is taken, because a collapsed
					// group's children have no row in the flat list.
					list.expandGroup(g);
					int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					return open(() -> list.performItemClick(null, pos, 0), ChatWindowActivity.class);
				}
		// No buddy with this number in any group; callers would get null.
		return null;
	}

	/** Runs the app until the peer has an event of this type, and takes it. */
	private QQEvent await(AppHost.Peer peer, int type) throws Exception {
		// Returns the first collected event of this type, or null while there is none.
		Supplier<QQEvent> find = () -> peer.events.stream().filter(x -> x.type == type).findFirst().orElse(null);
		host.until(() -> find.get() != null);
		QQEvent e = find.get();
		// Taking the event out means a later await for the same type waits for the next such
		// event, not this one.
		peer.events.remove(e);
		return e;
	}

	private static ReceiveIMPacket im(QQEvent e) {
		return (ReceiveIMPacket) e.getSource();
	}

	private List<?> messages(int qq) {
		ChatState s = QQService.mChatStateMap.get(qq);
		// A buddy with no chat yet counts as zero messages, so size checks can wait from the
		// start.
		return s == null ? List.of() : s.getMessages();
	}

	private static String items(Adapter a) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			s.append(a.getItem(i)).append('|');
		// Each item's string is followed by '|', so three items "a", "b", "c" give "a|b|c|" and an
		// empty adapter gives "".
		return s.toString();
	}

	/** Auto reply switched on in the settings answers a friend's message with the chosen phrase while away. */
	@Test
	public void autoReplyAnswersWhileAway() throws Exception {
		logIn();
		// Away is set first, since auto reply only answers while not online (see
		// autoReplyOnlyWhenNotOnline).
		status(2);
		aQQPref pref = settings();
		AutoReplyWindowActivity w = open(() -> tap(pref, "auto_reply_preference"), AutoReplyWindowActivity.class);
		w.findViewById(R.id.checkbox).performClick();
		((Spinner) w.findViewById(R.id.auto_reply_spinner)).setSelection(2);
		w.findViewById(R.id.confirm_button).performClick();
		assertTrue(w.isFinishing());
		AppHost.Peer peer = host.peer(10002, "222222");
		peer.client.im_Send(10001, Util.getBytes("在吗"));
		// The peer's event of type 16388 carries the automatic reply as a received IM packet.
		ReceiveIMPacket reply = im(await(peer, 16388));
		assertEquals(2, reply.normalIM.replyType);
		assertEquals("我去吃饭了，稍后联系。", reply.normalIM.messages.get(0).toString());
		// Reopening the window shows the checkbox and phrase saved by the first Confirm.
		w = open(() -> tap(pref, "auto_reply_preference"), AutoReplyWindowActivity.class);
		assertTrue(((CheckBox) w.findViewById(R.id.checkbox)).isChecked());
		assertEquals(2, ((Spinner) w.findViewById(R.id.auto_reply_spinner)).getSelectedItemPosition());
		w.findViewById(R.id.confirm_button).performClick(); // nothing changed: Confirm still closes
		assertTrue(w.isFinishing());
	}

	/** Phrases are added (blank ones ignored), edited, removed and reset; the window's list follows on return. */
	@Test
	public void autoReplyPhrasesAddEditRemoveReset() throws Exception {
		logIn();
		// Started directly, not from settings, so the phrase list can be edited without the
		// preference screen.
		AutoReplyWindowActivity w = host.start(AutoReplyWindowActivity.class);
		AutoReplyListActivity l = open(() -> w.findViewById(R.id.btn_edit).performClick(), AutoReplyListActivity.class);
		ListView list = l.findViewById(R.id.auto_reply_list);
		// The blank phrase is ignored, so only "马上回来" is added after the three default phrases.
		for (String s : new String[] { "马上回来", "  " }) {
			l.findViewById(R.id.btn_add).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((TextView) d.findViewById(R.id.edit)).setText(s);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run(0);
		}
		// Item 0, the first default phrase, is edited to "改了". Removing item 1 then leaves 改了,
		// 我去吃饭了，稍后联系。 and 马上回来.
		list.performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(R.id.edit)).setText("改了");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(0);
		list.getAdapter().getView(1, null, list).findViewById(R.id.remove).performClick();
		host.run(0);
		assertEquals("改了|我去吃饭了，稍后联系。|马上回来|", items(list.getAdapter()));
		l.findViewById(R.id.btn_cancel).performClick();
		// The result is delivered to the window by hand. With RESULT_OK the window reloads its
		// spinner from the saved phrases.
		shadowOf(w).receiveResult(l.getIntent(), Activity.RESULT_OK, null);
		host.run(0);
		assertEquals("改了|我去吃饭了，稍后联系。|马上回来|", items(((Spinner) w.findViewById(R.id.auto_reply_spinner)).getAdapter()));
		shadowOf(l).clickMenuItem(R.id.menu_reset);
		host.run(0);
		// Reset brings back the three default phrases, dropping every edit above.
		assertEquals("您好，我现在有事不在，一会再和您联系。|工作中，请勿打扰。|我去吃饭了，稍后联系。|", items(list.getAdapter()));
	}

	/** Auto reply answers only while away, busy or quiet: not while online. */
	@Test
	public void autoReplyOnlyWhenNotOnline() throws Exception {
		// Saved under the user's number before login, so the app loads auto reply already on.
		prefs.edit().putBoolean("10001_auto_reply_preference", true).putString("10001_AUTO_REPLY_CONTENT", "稍后回复").commit();
		logIn();
		AppHost.Peer peer = host.peer(10002, "222222");
		peer.client.im_Send(10001, Util.getBytes("一"));
		// The first message arrives while online; once it is stored, it is known to have been
		// handled.
		host.until(() -> messages(10002).size() == 1);
		status(3);
		await(peer, 12313);
		// By the time the peer hears the status change (12313), no reply to the first message is
		// among its events.
		assertFalse(peer.events.stream().anyMatch(x -> x.type == 16388));
		peer.client.im_Send(10001, Util.getBytes("二"));
		// Only the second message, sent after status(3), gets the stored phrase back.
		assertEquals("稍后回复", im(await(peer, 16388)).normalIM.messages.get(0).toString());
	}

	/** Choosing the bubble chat view in the settings shows it in the summary and draws messages as bubbles. */
	@Test
	public void chatViewSettingDrawsBubbles() throws Exception {
		logIn();
		aQQPref pref = settings();
		choose(pref, "chat_view_preference", 1);
		// The summary shows the chosen entry's label.
		assertEquals("泡泡", pref.findPreference("chat_view_preference").getSummary());
		AppHost.Peer peer = host.peer(10002, "222222");
		peer.client.im_Send(10001, Util.getBytes("你好"));
		host.until(() -> messages(10002).size() == 1);
		ChatWindowActivity chat = chat(10002);
		View row = chat.mLinearLayout.getChildAt(0);
		assertEquals("你好", ((TextView) row.findViewById(R.id.message_content)).getText().toString());
		// Only the bubble row layout has this view.
		assertTrue(row.findViewById(R.id.onclick_view) != null);
	}

	/** Ring, vibrate and light go on the message notification; notices off gives none; the status notification is kept or cleared. */
	@Test
	public void notificationsFollowSettings() throws Exception {
		logIn();
		aQQPref pref = settings();
		for (String k : new String[] { "im_ring_preference", "im_vibrate_preference", "im_led_preference" })
			tap(pref, k);
		// The ringtone is written straight to the preferences, avoiding the system ringtone
		// picker.
		prefs.edit().putString("im_ring_tone_preference", "content://tone/1").commit();
		AppHost.Peer peer = host.peer(10002, "222222");
		peer.client.im_Send(10001, Util.getBytes("一"));
		NotificationManager nm = (NotificationManager) host.service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message notification uses id 2 and the status notification id 0.
		host.until(() -> shadowOf(nm).getNotification(2) != null);
		Notification n = shadowOf(nm).getNotification(2);
		assertArrayEquals(new long[] { 800, 50, 400, 30 }, n.vibrate);
		assertEquals("content://tone/1", n.sound.toString());
		assertEquals(Notification.FLAG_SHOW_LIGHTS, n.flags & Notification.FLAG_SHOW_LIGHTS);
		tap(pref, "im_notice_preference");
		// Clearing old notifications makes the null check below see only what the second message
		// posts.
		nm.cancelAll();
		peer.client.im_Send(10001, Util.getBytes("二"));
		// Waiting for the stored message ensures the app has handled it before checking that no
		// notification came.
		host.until(() -> messages(10002).size() == 2);
		assertNull(shadowOf(nm).getNotification(2));
		status(3);
		// The status notification cannot be cleared by the user until status_preference is tapped.
		// After that, the next status change posts it as auto-cancel.
		assertEquals(Notification.FLAG_NO_CLEAR, shadowOf(nm).getNotification(0).flags);
		tap(pref, "status_preference");
		status(0);
		assertEquals(Notification.FLAG_AUTO_CANCEL, shadowOf(nm).getNotification(0).flags);
	}

	/** Enter-to-send, heads, faces pack, auto-save and recent messages settings change the chat window. */
	@Test
	public void chatWindowFollowsSettings() throws Exception {
		// A face pack named "mine" with one 7-pixel-wide gif. Its width is checked in the face
		// grid after choosing entry 1 of faces_preference.
		File pack = new File((String) ReflectionHelpers.getStaticField(Utils.class, "BUDDY_FACE_PATH"), "mine");
		pack.mkdirs();
		ImageIO.write(new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB), "gif", new File(pack, "e000.gif"));
		logIn();
		aQQPref pref = settings();
		for (String k : new String[] { "chat_enter2send_preference", "chat_show_head_preference", "auto_save_messages_preference" })
			tap(pref, k);
		choose(pref, "faces_preference", 1);
		ChatWindowActivity chat = chat(10006);
		EditText edit = chat.findViewById(R.id.TextSend);
		edit.setText("你好");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// With the setting tapped, Enter leaves the text unsent; only the Send button sends it.
		assertEquals(0, messages(10006).size());
		chat.findViewById(R.id.ButtonSend).performClick();
		assertEquals(1, messages(10006).size());
		// Heads are turned off, so the row's head view has no drawable.
		assertNull(((ImageView) chat.mLinearLayout.getChildAt(0).findViewById(R.id.buddy_head)).getDrawable());
		QQFaceActivity faces = open(() -> chat.findViewById(R.id.btn_emotion).performClick(), QQFaceActivity.class);
		GridView grid = faces.findViewById(R.id.grid);
		ImageView face = (ImageView) grid.getAdapter().getView(0, null, grid);
		assertEquals(7, ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth());
		chat.findViewById(R.id.btn_close).performClick();
		ChatWindowActivity chat2 = chat(10006);
		// Auto-save was switched off by the tap, so the reopened chat starts empty.
		assertEquals(0, chat2.mLinearLayout.getChildCount());
		tap(pref, "auto_save_messages_preference");
		chat2.mEditText.setText("再见");
		chat2.findViewById(R.id.ButtonSend).performClick();
		chat2.findViewById(R.id.btn_close).performClick();
		// Waits for the app's background tasks to end before the chat is reopened and counted.
		AppHost.tasksDone();
		// With auto-save on again, the "再见" row is shown after reopening.
		assertEquals(1, chat(10006).mLinearLayout.getChildCount());
		shadowOf(host.last(ChatWindowActivity.class)).clickMenuItem(R.id.menu_end_conversation);
		AppHost.tasksDone();
		// After the conversation is ended, tapping recent messages leaves the reopened chat with
		// no rows.
		tap(pref, "recent_messages_preference");
		assertEquals(0, chat(10006).mLinearLayout.getChildCount());
	}

	/** With automatic update on, friends' signatures are fetched again once the chosen interval has passed. */
	@Test
	public void signaturesUpdateAfterInterval() throws Exception {
		logIn();
		aQQPref pref = settings();
		tap(pref, "sig_auto_update_preference");
		choose(pref, "sig_update_inteval_preference", 0);
		host.until(() -> QQService.mBuddyMap.get(10007) != null && "忙".equals(QQService.mBuddyMap.get(10007).getSignature()));
		long mark = System.currentTimeMillis();
		// The last update is backdated by 40 minutes. The wait below passes only once the app
		// writes a time at or after mark, which it does when fetching signatures again.
		prefs.edit().putLong("last_sig_auto_update_time", mark - 40 * 60000).commit();
		host.until(() -> prefs.getLong("last_sig_auto_update_time", 0) >= mark);
	}

	/** The night theme item restarts the main screen in the other theme. */
	@Test
	public void themeItemRestartsMainScreenInOtherTheme() throws Exception {
		logIn();
		assertEquals(R.style.Theme_Light, (int) shadowOf(main).callGetThemeResId());
		// The theme item finishes this main screen and starts a new one, returned here as night.
		aQQActivity night = open(() -> shadowOf(main).clickMenuItem(R.id.menu_theme), aQQActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(R.style.Theme, (int) shadowOf(night).callGetThemeResId());
		night.findViewById(R.id.btn_star).performClick();
		// In the dark theme the recent list still draws over the group banner.
		assertEquals(R.id.recent_list_view, MainScreenTest.onTop(night));
	}

	/** The about item shows a dialog with the version. */
	@Test
	public void aboutShowsVersion() throws Exception {
		logIn();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		host.run(0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The dialog's version field joins a label, the version name and the version number.
		assertEquals("版本\n1.0 版本号 1", ((TextView) d.findViewById(R.id.version)).getText().toString());
	}

	/** An uncaught exception opens the crash report with its stack trace, which the button hands to a mail app. */
	@Test
	public void crashShowsReportAndMailsIt() throws Exception {
		host.start(LoginActivity.class);
		SecurityManager sm = System.getSecurityManager();
		// Android ends the process after the handler; here System.exit must not end the test run.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
				if (p.getName().startsWith("exitVM"))
					throw new SecurityException();
			}
		});
		try {
			Thread t = new Thread(() -> {
				throw new IllegalStateException("坏了");
			});
			t.start();
			// join returns after the thread's uncaught exception has been handed to the app's
			// handler on that thread.
			t.join();
		} finally {
			// Restored in finally so later tests run with the previous manager.
			System.setSecurityManager(sm);
		}
		// An empty action: the crash handler has already started the report, and open only waits
		// for it.
		CrashReportActivity crash = open(() -> {}, CrashReportActivity.class);
		String trace = ((TextView) crash.findViewById(R.id.stackTrace)).getText().toString();
		assertTrue(trace, trace.contains("IllegalStateException: 坏了"));
		crash.findViewById(R.id.send_email).performClick();
		// The mail intent is taken from the activities started by the crash screen; it carries the
		// trace as its text.
		Intent mail = shadowOf(crash).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:crash-report@mail.example", mail.getDataString());
		assertEquals(trace, mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}

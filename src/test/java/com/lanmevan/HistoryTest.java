/*
 * Tests the message history screen. Messages are stored for account 10001, either by chatting or
 * through QQMessageDao, and QQMessageActivity is then opened from the buddy or group long-press
 * menu or directly with intent extras. Each test checks the screen's list, paging, date picker,
 * copy, delete or XML export. seeded() writes 45 messages spread over three days, exported() runs
 * the export menu and returns the written file path, and pos() finds a buddy's row in the main
 * list; shown text is compared through AppHost.texts.
 */
package com.lanmevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmevan.AppHost.Peer;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.QQMessage;
import com.lanmevan.provider.QQMessageDao;

import edu.tsinghua.lumaqq.qq.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * Created per test in setUp and closed in tearDown.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** A closed chat's messages are stored and shown by the buddy menu's history. */
	@Test
	public void buddyHistoryShowsSavedChat() throws Exception {
		// The other side of the chat: it receives the sent message and sends the reply.
		Peer hong = host.peer(10002, "222222");
		host.login("10001", "111111");
		host.until(() -> host.last(aQQActivity.class) != null);
		ExpandableListView buddies = host.last(aQQActivity.class).findViewById(R.id.user_list_view);
		// Waits until the buddy's row exists and QQService.mBuddyMap shows its remark, so the row
		// clicked is final.
		host.until(() -> pos(buddies, 10002) >= 0 && QQService.mBuddyMap.get(10002).toString().equals("红红"));
		buddies.performItemClick(null, pos(buddies, 10002), 0);
		host.until(() -> host.last(ChatWindowActivity.class) != null);
		ChatWindowActivity chat = host.last(ChatWindowActivity.class);
		((TextView) chat.findViewById(R.id.TextSend)).setText("你好");
		chat.findViewById(R.id.ButtonSend).performClick();
		// Makes sure the sent message reached 10002 before the reply is sent.
		hong.expect(16388);
		hong.client.im_Send(10001, Util.getBytes("明天见"));
		host.until(() -> AppHost.texts(chat.getWindow().getDecorView()).contains("明天见"));
		chat.findViewById(R.id.btn_close).performClick();
		// Closing the chat starts the save; pending tasks are let finish before the DAO is read.
		AppHost.tasksDone();
		assertEquals(2, new QQMessageDao(host.app, 10001).getMessages(10002, 0).size());
		buddies.getOnItemLongClickListener().onItemLongClick(buddies, null, pos(buddies, 10002), 0);
		// Item 4 of the buddy menu opens the history.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		host.until(() -> host.last(QQMessageActivity.class) != null);
		QQMessageActivity history = host.last(QQMessageActivity.class);
		LinearLayout list = history.findViewById(R.id.LinearLayout);
		String shown = AppHost.texts(list);
		// The expected text is the date header, then each message as "sender：[time] text", in
		// sending order and separated by spaces.
		assertTrue(shown, shown.matches("日期：\\S+ 我：\\[\\S+\\] 你好 红红：\\[\\S+\\] 明天见 "));
		// With three children (the date header and two messages), count minus 2 is index 1, the
		// first message row.
		list.getChildAt(list.getChildCount() - 2).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("你好", ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// The exported file is parsed and its message elements are checked in sending order.
		NodeList exported = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(exported(history)))
				.getElementsByTagName("message");
		assertEquals("你好", exported.item(0).getTextContent());
		assertEquals("明天见", exported.item(1).getTextContent());
	}

	/** Pages of 20, newest first: Previous stops at the last page, Next at the first; a date jumps to its page. */
	@Test
	public void pagesAndDateJump() throws Exception {
		QQMessageActivity history = seeded();
		// The screen opens on the newest page.
		assertEquals("日期：2024-3-3", date(history));
		assertEquals(20, rows(history));
		// Next on the newest page stays where it is.
		history.findViewById(R.id.ButtonNext).performClick();
		assertEquals("日期：2024-3-3", date(history));
		history.findViewById(R.id.ButtonPrevious).performClick();
		assertEquals("日期：2024-3-2", date(history));
		history.findViewById(R.id.ButtonPrevious).performClick();
		assertEquals("日期：2024-3-1", date(history));
		// 45 messages in pages of 20 leave 5 on the oldest page.
		assertEquals(5, rows(history));
		history.findViewById(R.id.ButtonPrevious).performClick();
		// Previous on the oldest page stays there.
		assertEquals(5, rows(history));
		history.findViewById(R.id.ButtonNext).performClick();
		assertEquals("日期：2024-3-2", date(history));
		history.findViewById(R.id.ButtonDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are zero-based, so month 2 is the third month.
		picker.updateDate(2024, 2, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the date handler a round to reload the list before it is read.
		host.until(() -> true);
		assertEquals("日期：2024-3-1", date(history));
		assertEquals(5, rows(history));
	}

	/** Long press copies or deletes one message; the menu deletes all or exports an XML file whose path is shown. */
	@Test
	public void copyDeleteAndExport() throws Exception {
		QQMessageActivity history = seeded();
		LinearLayout list = history.findViewById(R.id.LinearLayout);
		// The last child is the newest message, since rows run oldest to newest.
		LinearLayout newest = (LinearLayout) list.getChildAt(list.getChildCount() - 1);
		newest.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("消息44 电话 13812345678", clip.getText().toString());
		newest.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		QQMessageDao dao = new QQMessageDao(host.app, 10001);
		// One of the 45 seeded messages was deleted, leaving 44.
		assertEquals(44, dao.getMessages(10002, 0).size());
		// After the delete, the first message on page 1 is number 43.
		assertEquals("消息43", dao.getMessages(10002, 1).get(0).getMessage());
		assertFalse(AppHost.texts(list).contains("消息44"));

		String xml = new String(Files.readAllBytes(new File(exported(history)).toPath()), "UTF-8");
		// Splitting on the element prefix gives one more piece than there are elements: 44
		// messages give 45 pieces.
		assertEquals(44, xml.split("<message ").length - 1);
		// The export runs oldest first.
		assertTrue(xml, xml.indexOf(">消息0<") < xml.indexOf(">消息43<"));

		shadowOf(history).clickMenuItem(R.id.menu_remove_all);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> true);
		assertEquals(0, list.getChildCount());
		assertEquals(0, dao.getMessages(10002, 0).size());
	}

	/** A group's history names each sender by the member's card, the owner too. */
	@Test
	public void groupHistoryNamesMembers() throws Exception {
		host.login("10001", "111111");
		host.until(() -> host.last(aQQActivity.class) != null);
		ListView groups = host.last(aQQActivity.class).findViewById(R.id.qqgroup_list_view);
		// Waits until the first group has loaded the card for member 10003, so the history can
		// name that sender.
		host.until(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 0
				&& ((QQGroup) groups.getAdapter().getItem(0)).getMemberName(10003).equals("刚子"));
		List<QQMessage> messages = new ArrayList<>();
		// Arguments are the sender, a time in milliseconds and the text; the two messages are
		// 60000 ms apart.
		messages.add(new QQMessage(10003, 1000000000000L, "开会"));
		messages.add(new QQMessage(10001, 1000000060000L, "收到"));
		new QQMessageDao(host.app, 10001).saveGroupMessages(20001, messages, false);
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, 0, 0);
		// In the group menu the history is item 3, where the buddy menu uses item 4.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		host.until(() -> host.last(QQMessageActivity.class) != null);
		String shown = AppHost.texts(host.last(QQMessageActivity.class).findViewById(R.id.LinearLayout));
		// The account's own message is shown under its card name, not the "我" that the buddy
		// history uses.
		assertTrue(shown, shown.matches("日期：\\S+ 刚子：\\[\\S+\\] 开会 班长：\\[\\S+\\] 收到 "));
	}

	/** 45 messages with 10002, newest last: 5 on 2024-03-01, 20 on 03-02, 20 on 03-03; the history opened on them. */
	private QQMessageActivity seeded() throws Exception {
		List<QQMessage> messages = new ArrayList<>();
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < 45; i++) {
			// i below 5 falls on the first day, below 25 on the second, the rest on the third; the
			// minute is i, so times increase with i.
			c.set(2024, 2, i < 5 ? 1 : i < 25 ? 2 : 3, 10, i, 0);
			// Even indexes come from 10002 and odd ones from 10001; only the last message gets
			// extra text after its number.
			messages.add(new QQMessage(i % 2 == 0 ? 10002 : 10001, c.getTimeInMillis(), "消息" + i + (i == 44 ? " 电话 13812345678" : "")));
		}
		new QQMessageDao(host.app, 10001).saveMessages(10002, messages, true);
		// The extras give the screen its user, buddy, display name and non-group mode without
		// going through the menus.
		return host.start(new Intent(host.app, QQMessageActivity.class).putExtra("user", 10001).putExtra("buddy", 10002)
				.putExtra("sender", "红红").putExtra("isGroup", false));
	}

	/** Exports from the menu and returns the path that the success dialog shows. */
	private String exported(QQMessageActivity history) throws Exception {
		shadowOf(history).clickMenuItem(R.id.menu_export_messages);
		// Waits for a showing alert whose message starts with the export prefix, so an earlier
		// dialog is not read.
		host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("导出"));
		String[] shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n");
		assertEquals("导出聊天记录成功！", shown[0]);
		// The line after the success text is the path of the written file.
		return shown[1];
	}

	private static String date(QQMessageActivity history) {
		return ((TextView) history.findViewById(R.id.ButtonDate)).getText().toString();
	}

	private static int rows(QQMessageActivity history) {
		LinearLayout list = history.findViewById(R.id.LinearLayout);
		int n = 0;
		// Only LinearLayout children are counted as message rows.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof LinearLayout)
				n++;
		return n;
	}

	/** Flat list position of a buddy's row, expanding its group. */
	static int pos(ExpandableListView list, int qq) {
		// Returns -1 before the list has loaded, so the callers' waits keep going.
		if (list.getExpandableListAdapter() == null)
			return -1;
		// Group 0 is skipped; the search starts at group 1.
		for (int g = 1; g < list.getExpandableListAdapter().getGroupCount(); g++)
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
				if (((QQBuddy) list.getExpandableListAdapter().getChild(g, c)).getQQ() == qq) {
					// The group must be expanded for the child to have a flat list position.
					list.expandGroup(g);
					return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				}
		return -1;
	}
}

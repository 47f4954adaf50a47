package com.lanmevan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.provider.DB;
import com.lanmevan.provider.MessageDB;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import chatserver.ChatServer;

/** Plays the host's part: runs the chat-server stand-in, creates QQService as Android would and builds each activity the app starts. */
public class AppHost {
	public final ChatServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public final QQService service;
	public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	/** With a server of its own on a free port. */
	public AppHost() throws Exception {
		this(null);
	}

	/** Points the login settings at a server already running on this port, or at one of its own when null. */
	public AppHost(String port) throws Exception {
		server = port == null ? new ChatServer(0, "stubs/accounts.txt") : null;
		if (server != null)
			server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("login_preference", "TCP")
				.putString("tcp_server_preference", "自定义")
				.putString("tcp_customer_server_preference", "127.0.0.1:" + (server != null ? server.getPort() : port)).commit();
		service = Robolectric.buildService(QQService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QQService.class), service.onBind(null));
	}

	/** Builds an activity as the system would for this intent. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		started.add(controller);
		return controller.get();
	}

	public <T extends Activity> T start(Class<T> c) throws ClassNotFoundException {
		return start(new Intent(app, c));
	}

	/** The newest activity of this class that was built. */
	public <T extends Activity> T last(Class<T> c) {
		for (int i = started.size() - 1; i >= 0; i--)
			if (c.isInstance(started.get(i).get()))
				return c.cast(started.get(i).get());
		return null;
	}

	/** Types the account and password into the login screen and presses Log in. */
	public LoginActivity login(String account, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		((TextView) login.findViewById(R.id.account_edit)).setText(account);
		((TextView) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.ButtonLogin).performClick();
		return login;
	}

	/** Runs the main looper, building each activity the app starts, until the condition holds. */
	public void until(BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null)
				start(intent);
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	/** All texts shown in a view and its children, in order. */
	public static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	/** Drops the connection, stops the server and clears the app's static state for the next run. */
	public void close() throws Exception {
		if (QQService.client != null)
			QQService.client.release();
		if (server != null)
			server.close();
		service.clear();
		QQService.client = null;
		QQService.user = null;
		QQService.myself = null;
		QQService.handlers.clear();
		ChatState.resetTotalUnread();
		DB.Close();
		MessageDB.Close();
	}
}

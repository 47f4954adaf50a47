package com.lanmevan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.provider.DB;
import com.lanmevan.provider.MessageDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import chatserver.ChatServer;
import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.events.IQQListener;
import edu.tsinghua.lumaqq.qq.events.QQEvent;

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
		System.setProperty("http.proxyHost", "127.0.0.1"); // head pictures from the web hosts come from the stand-in
		System.setProperty("http.proxyPort", server != null ? "" + server.getPort() : port);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the SD card that holds the message history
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

	/** Opens the login screen, types the account and password and presses Log in. */
	public LoginActivity login(String account, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		type(login, account, password);
		return login;
	}

	/** Types the account and password into this login screen and presses Log in. */
	public static void type(LoginActivity login, String account, String password) {
		((TextView) login.findViewById(R.id.account_edit)).setText(account);
		((TextView) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.ButtonLogin).performClick();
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

	/** Runs the main looper for this long. */
	public void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() > end);
	}

	/** A second account on the other side, driven through the library stand-in. */
	public Peer peer(int qq, String password) throws Exception {
		return new Peer(server.getPort(), qq, password);
	}

	public static class Peer implements IQQListener {
		public final QQClient client = new QQClient();
		public final QQUser user;
		public final LinkedBlockingQueue<QQEvent> events = new LinkedBlockingQueue<>();

		Peer(int port, int qq, String password) throws Exception {
			user = new QQUser(qq, password);
			user.setLoginMode((byte) 10);
			client.addQQListener(this);
			client.setUser(user);
			client.setLoginServer("127.0.0.1");
			client.setTcpLoginPort(port);
			client.login();
			expect(20484);
		}

		public void qqEvent(QQEvent e) {
			events.add(e);
		}

		/** Waits for the next event of this type, passing over others. */
		public QQEvent expect(int type) throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			QQEvent e;
			while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
				if (e.type == type)
					return e;
			fail("no event " + type);
			return null;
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

	/** Waits until the app's background tasks started so far have run. */
	public static void tasksDone() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20, TimeUnit.SECONDS);
	}

	/** Drops the connection, stops the server and clears the app's static state for the next run. */
	public void close() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null); // late failures of the app's tasks must not exit the JVM
		for (ActivityController<? extends Activity> c : started) // the process ends with its activities
			if (!c.get().isDestroyed())
				c.destroy();
		if (QQService.client != null)
			QQService.client.release();
		if (server != null)
			server.close();
		java.util.Timer timer = ReflectionHelpers.getField(service, "mTimer"); // its timers must not act in the next test
		if (timer != null)
			timer.cancel();
		tasksDone(); // the app's background tasks end before its state and databases go
		service.clear();
		QQService.client = null;
		QQService.user = null;
		QQService.myself = null;
		QQService.handlers.clear();
		ChatState.resetTotalUnread();
		DB.Close();
		MessageDB.Close();
	}

	/** Android starts the activity here; Robolectric's startActivityIfNeeded only returns (set in robolectric.properties). */
	@Implements(Activity.class)
	public static class StartIfNeeded extends ShadowActivity {
		@Implementation
		protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
			realActivity.startActivityForResult(intent, requestCode);
			return true;
		}

		/** As Android: a managed dialog is created before it is prepared, and prepared at every show. */
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(DirectActivity.class, realActivity).showDialog(id, args);
		}
	}

	@ForType(value = Activity.class, direct = true)
	interface DirectActivity {
		boolean showDialog(int id, Bundle args);
	}

	/** As Android: a picture file that is not there, or not whole yet, decodes to null, so the app downloads the heads it lacks. */
	@Implements(BitmapFactory.class)
	public static class MissingFiles extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
			try {
				return new File(path).exists() ? ShadowBitmapFactory.decodeFile(path, options) : null;
			} catch (RuntimeException e) { // a head still being written
				return null;
			}
		}
	}
}

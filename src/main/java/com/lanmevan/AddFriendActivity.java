/*
 * Lets the user add a QQ friend in one of three modes chosen by the intent's "type" extra: enter a
 * number, answer a verification image, or send an authorization message. onCreate starts and binds
 * QQService; when the connection arrives, the service's client is stored in the static field that
 * every confirm handler sends through. Each mode shows one of three input panels and installs its
 * own confirm listener, and each confirm listener finishes the window after sending. onDestroy
 * unbinds the connection made in onCreate.
 */
package com.lanmevan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.VerifyImage;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.packets.out.AuthInfoOpPacket;

public class AddFriendActivity extends Activity
{

	/**
	 * Static, so every instance shares the client last returned by the bound service; it is
	 * written only in onServiceConnected.
	 */
	public static QQClient client = null;

	private TextView mTitle;

	private TextView mQQText;

	private View btnCancel;

	/** The verification image's session id, sent as the packet cookie. */
	private String sessionId;

	/* 网络服务 */
	private QQService mBoundService;

	/* 与网络服务的连接 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to an explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mBoundService = ((QQService.LocalBinder) service).getService();

			// Caches the service's client for the confirm handlers below, which call it directly
			// rather than through mBoundService.
			client = mBoundService.getClient();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the service reference is dropped; the static client keeps its last value.
			mBoundService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.add_friend_window);

		CrashReportHandler.attach(this);

		Button confirmButton = (Button) findViewById(R.id.confirm_button);

		this.mTitle = (TextView) findViewById(R.id.title);
		this.mTitle.setText(R.string.info_add_friend);

		Intent intent = getIntent();
		// Only "qq" and "auth_img" are matched; any other value falls through to the
		// authorization-message mode.
		String type = intent.getStringExtra("type");

		// Starting the service as well as binding it keeps it running after onDestroy unbinds;
		// BIND_AUTO_CREATE makes mConnection receive the connected callback.
		Intent newIntent = new Intent(this, QQService.class);
		startService(newIntent);
		bindService(newIntent, mConnection, Context.BIND_AUTO_CREATE);

		if (type.equals("qq")) {
			findViewById(R.id.qq_input).setVisibility(View.VISIBLE);
			findViewById(R.id.img_input).setVisibility(View.GONE);
			findViewById(R.id.auth_input).setVisibility(View.GONE);

			mQQText = (TextView) findViewById(R.id.qq_edit);

			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					String qqText = AddFriendActivity.this.mQQText.getText()
							.toString();
					if (qqText != null && !qqText.equals("")) {
						int qq;
						try {
							qq = Integer.parseInt(qqText);
						} catch (NumberFormatException e) { // a number above the int range
							Toast.makeText(AddFriendActivity.this, "请输入QQ账号！", Toast.LENGTH_SHORT).show();
							return;
						}
						// An unknown number gets a new QQBuddy in the service's shared map before
						// the add request goes out, so later lookups by that number find an entry;
						// an existing entry is left as is.
						QQBuddy buddy = QQService.mBuddyMap.get(qq);
						if (buddy == null) {
							buddy = new QQBuddy(qq);
							QQService.mBuddyMap.put(qq, buddy);
						}
						client.user_Add(qq);
						finish();
					}
				}
			});
		} else if (type.equals("auth_img")) {
			findViewById(R.id.qq_input).setVisibility(View.GONE);
			findViewById(R.id.img_input).setVisibility(View.VISIBLE);
			findViewById(R.id.auth_input).setVisibility(View.GONE);

			String url = intent.getStringExtra("url");
			// Defaults to 0 when the caller supplied no "qq" extra.
			final int qq = intent.getIntExtra("qq", 0);

			// The image is fetched off the UI thread once the window is built; its session id is
			// kept and sent later as the packet cookie.
			final ImageView iv = (ImageView) findViewById(R.id.auth_img);
			new AsyncTask<String, Integer, VerifyImage>() {
				@Override
				protected VerifyImage doInBackground(String... urls) {
					return Utils.downloadVerifyImage(urls[0]);
				}

				@Override
				protected void onPostExecute(VerifyImage image) {
					iv.setImageBitmap(image.getBitmap());
					sessionId = image.getSessionId();
				}
			}.execute(url);

			final TextView tv = (TextView) findViewById(R.id.auth_img_edit);

			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Builds the reply from the service's current user with subcommand 2, the
					// target number, the typed text and the image session id, then sends it
					// through the shared client.
					AuthInfoOpPacket p = new AuthInfoOpPacket(
							QQService.user);
					p.setSubCommand((byte) 2);
					p.setTo(qq);
					p.setAuthString(tv.getText().toString());
					p.setCookie(sessionId);
					AddFriendActivity.client.sendPacket(p);
					finish();
				}
			});

		} else {
			findViewById(R.id.qq_input).setVisibility(View.GONE);
			findViewById(R.id.img_input).setVisibility(View.GONE);
			findViewById(R.id.auth_input).setVisibility(View.VISIBLE);

			final int qq = intent.getIntExtra("qq", 0);
			// The authInfo bytes from the intent are passed back unchanged to user_SendAuth
			// together with the typed message.
			final byte[] authInfo = intent.getByteArrayExtra("authInfo");

			final TextView authText = (TextView) findViewById(R.id.auth_edit);

			TextView qqInfo = (TextView) findViewById(R.id.qq_info);
			qqInfo.setText(qq + "");

			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					String message = authText.getText()
							.toString();
					client.user_SendAuth(qq, authInfo, message);
					finish();
				}
			});
		}

		// Both cancel controls only close the window; nothing is sent.
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Balances the bindService call made in onCreate.
		unbindService(mConnection);
	}
}

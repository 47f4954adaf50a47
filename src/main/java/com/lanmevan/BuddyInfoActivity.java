/*
 * Shows one buddy's details (head image, number, nick, name, signature and a link to the buddy's
 * space page) and refreshes them on request. onCreate resolves the buddy from the service's map,
 * the chat group, or the local database. It fills the views and registers mHandler in
 * QQService.handlers under "info" plus the number, and onDestroy removes that same entry.
 * refreshBuddInfo asks whether to fetch the head as well, then RefreshBuddyInfoTask sends the
 * requests through the shared client off the UI thread. After a refresh, new values reach the
 * screen only through mHandler, which rereads mBuddy for each message kind and counts replies in
 * process to decide when to hide the progress bar.
 */
package com.lanmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.QQGroupMember;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.provider.QQData;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.beans.Signature;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************
 * 好友详细信息
 *****************************************************************************/
public class BuddyInfoActivity extends Activity {

	/**
	 * Taken from QQService's static fields in onCreate; user is dereferenced there, so the service
	 * must already hold a user before this activity starts.
	 */
	private QQClient client;
	/**
	 * Group number from the intent, 0 when the extra is absent; only a positive value is looked
	 * up, and it is also the key used when a group member is saved to the local database.
	 */
	private int groupId;

	/** 当前QQ用户 */
	private QQUser user;
	private ImageView mBuddyHead;
	private TextView mQQView;
	private TextView mNickView;
	private TextView mNameView;
	private TextView mSignatureView;
	private TextView mQQZoneView;
	// buddy details information
	private int qq;
	/**
	 * The buddy object shown here; mHandler rereads its getters on every message, so updates made
	 * to this same object appear on the next message.
	 */
	private QQBuddy mBuddy;
	private QQGroup mQQGroup;

	private View btnCancel;
	private View btnRefresh;

	// Resource Database.
	private QQData mQQData;

	private Menu mMenu;

	private ProgressBar mProgressBar;

	/**
	 * Counts refresh replies handled by mHandler; the background task resets it to 0 (2 for
	 * non-friends) and the progress bar is hidden once it reaches 3.
	 */
	private int process;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buddy_info);

		// Install crash handler
		CrashReportHandler.attach(this);

		client = QQService.client;
		user = QQService.user;

		// Initialize the data.
		mBuddyHead = (ImageView) findViewById(R.id.user_head);
		mQQView = (TextView) findViewById(R.id.qq);
		mNickView = (TextView) findViewById(R.id.nick);
		mNameView = (TextView) findViewById(R.id.name);
		mSignatureView = (TextView) findViewById(R.id.signature);
		mQQZoneView = (TextView) findViewById(R.id.qqzone);
		btnCancel = findViewById(R.id.btn_cancel);
		btnRefresh = findViewById(R.id.btn_refresh);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// Add cancel button listener.
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		// Get intent object.
		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing; the value is also part of the handler key and
		// is compared against head messages.
		qq = intent.getIntExtra("qq", 0);
		groupId = intent.getIntExtra("groupId", 0);
		// With no positive group id, mQQGroup stays null and the buddy lookup below falls back to
		// the local database.
		if (groupId > 0) {
			mQQGroup = QQService.mQQGroupMap.get(groupId);
		}

		// Set event handler.
		QQService.handlers.put("info" + qq, mHandler);

		mQQData = new QQData(this, user.getQQ());

		// Check the buddy details information.
		mBuddy = QQService.mBuddyMap.get(qq);
		// Check the buddy if null.
		if (mBuddy == null) {
			// Chat with a group member.
			if (mQQGroup != null) {
				// Inside a group chat the buddy is the group's member object, so a refreshed
				// member can later be written back with updateQQGroupMember.
				mBuddy = mQQGroup.getMember(qq);
			} else { // group is null.
				// Check out from local data.
				mBuddy = mQQData.getBuddy(qq);

				// When neither the service map nor the database knows the number, a bare QQBuddy
				// holding only the number is created so the views below have something to read.
				if (mBuddy == null) {
					mBuddy = new QQBuddy(qq);
				}
				QQService.mBuddyMap.put(qq, mBuddy);
			}
			// Every fallback buddy is cached in the service map and marked as non-friend, which
			// makes RefreshBuddyInfoTask skip the remark and signature requests and start process
			// at 2.
			QQService.mBuddyMap.put(qq, mBuddy);
			mBuddy.setFriend(false);
		}

		// Initialize data.
		mBuddyHead.setImageBitmap(mBuddy.getHeadImage(this));
		mQQView.setText(mBuddy.getQQ() + "");
		mNickView.setText(mBuddy.getNick());
		mNameView.setText(mBuddy.getName());
		mSignatureView.setText(mBuddy.getSignature());
		// The user's client key bytes become a hex string with its spaces removed; it goes into
		// the link's clientkey parameter next to the user's own number, and the link's target is
		// the buddy's space page.
		String clientKeyStr = Util.convertByteToHexString(user.getClientKey())
				.replaceAll(" ", "");
		String jumpUrl = "https://ptlogin2.qq.com/jump?ptlang=2052&clientuin="
				+ user.getQQ() + "&clientkey=" + clientKeyStr
				+ "&u1=http://user.qzone.qq.com/" + qq;
		mQQZoneView.setText(Html.fromHtml("<a href=\"" + jumpUrl + "\">访问空间"
				+ "</a>"));
		// Without LinkMovementMethod the anchor built from the HTML would be displayed but not
		// respond to taps.
		mQQZoneView.setMovementMethod(LinkMovementMethod.getInstance());

		// Add refresh listener.
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				refreshBuddInfo();
			}

		});
	}

	@Override
	protected void onDestroy() {
		// Removes the key added in onCreate, so the service map no longer holds this activity's
		// handler.
		QQService.handlers.remove("info" + qq);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_buddy_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// A false return from refreshBuddInfo (not logged in) makes the item report false;
		// otherwise control falls into the default case and super's return value is used.
		case R.id.menu_refresh_info:
			if (!refreshBuddInfo()) {
				result = false;
				break;
			}
			// on success fall through to the default handling

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Get the buddy details information and custom head.
	 */
	protected boolean refreshBuddInfo() {
		// Returns false only when the user is not logged in; true means the dialog was shown, not
		// that a refresh happened, since the choice and the task run later.
		boolean result = true;
		if (user != null && user.isLoggedIn()) {
			if (user == null || !user.isLoggedIn()) {
				Toast.makeText(BuddyInfoActivity.this, R.string.hint_not_login,
						Toast.LENGTH_SHORT).show();
			}

			// Final local so the dialog's listeners can capture the buddy shown when the dialog
			// opened.
			final QQBuddy buddy = mBuddy;

			// Add alert dialog.
			new AlertDialog.Builder(BuddyInfoActivity.this)
					.setTitle(R.string.title_refresh_buddy_info)
					.setMessage(R.string.info_download_buddy_head)
					.setPositiveButton(R.string.button_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// downloadHead must be set before execute because
									// doInBackground reads it on the worker thread; "yes" fetches
									// the head, "no" refreshes only the text, and cancel starts
									// nothing.
									downloadHead = true;
									mProgressBar.setVisibility(View.VISIBLE);
									// Create an asynchronous task.
									new RefreshBuddyInfoTask().execute(buddy);
								}

							})
					.setNeutralButton(R.string.button_no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									downloadHead = false;
									mProgressBar.setVisibility(View.VISIBLE);
									// Create an asynchronous task.
									new RefreshBuddyInfoTask().execute(buddy);
								}

							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}

							}).show();
		} else {
			Toast.makeText(BuddyInfoActivity.this, R.string.hint_not_login,
					Toast.LENGTH_SHORT).show();
			result = false;
		}
		return result;
	}

	private boolean downloadHead;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each refresh reply updates only its own view from mBuddy and adds one to process.
			switch (msg.what) {
			case QQService.MESSAGE_REFRESH_BUDDY_REMARK:
				mNameView.setText(mBuddy.getName());
				process++;
				break;

			case QQService.MESSAGE_REFRESH_BUDDY_INFO:
				mNickView.setText(mBuddy.getNick());
				process++;

				// Update buddy information.
				if (mBuddy != null && mBuddy instanceof QQGroupMember) {
					// Only group members are written back to the local database, under the current
					// groupId.
					mQQData.updateQQGroupMember(groupId,
							(QQGroupMember) mBuddy);
				}
				break;

			case QQService.MESSAGE_REFRESH_BUDDY_SIGNATURE:
				process++;
				// Set signature.
				mSignatureView.setText(mBuddy.getSignature());
				break;

			case QQService.MESSAGE_REFRESH_BUDDY_HEAD:
				process++;
				// msg.obj is unboxed as an Integer; a head message for another number still counts
				// toward process but leaves this image alone.
				if ((Integer) msg.obj == qq) {
					mBuddyHead.setImageBitmap(mBuddy
							.getHeadImage(BuddyInfoActivity.this));
				}
				break;

			default:
				break;
			}

			// Example: a friend refreshed without a head sends remark, info and signature, so
			// process goes 1, 2, 3 and the bar hides on the third; a non-friend starts at 2, so
			// the info reply alone reaches 3.
			if (process >= 3) {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}

	};

	/**
	 * Get buddy details information.
	 */
	private class RefreshBuddyInfoTask extends AsyncTask<QQBuddy, Integer, Long> {

		/**
		 * This method will be invoked in BACKGROUND thread.
		 */
		@Override
		protected Long doInBackground(QQBuddy... params) {
			QQBuddy buddy = params[0];

			// Reset the process.
			process = 0;

			// Non-friends get no remark or signature request.
			if (!buddy.isFriend()) {
				// The 2 takes the place of the remark and signature replies that this buddy never
				// receives, keeping the threshold of 3 reachable.
				process += 2;
			}

			// Try to get buddy user information.
			client.user_GetInfo(buddy.getQQ());

			if (buddy.isFriend()) {
				client.user_GetRemark(buddy.getQQ());

				// The signature request takes a list; it gets a single entry holding only this
				// buddy's number.
				List<Signature> sigs = new ArrayList<Signature>();
				Signature sig = new Signature();
				sig.qq = buddy.getQQ();
				sigs.add(sig);
				client.user_GetSignature(sigs);
			}

			if (downloadHead) {
				// A custom head is only requested here and arrives later; any other head is
				// downloaded, saved as the local head, and announced with a
				// MESSAGE_REFRESH_BUDDY_HEAD whose obj is the buddy number, which mHandler matches
				// against qq.
				if (buddy.hasCustomHead()) {
					client.requestCustomHead(buddy.getQQ());
				} else {
					Bitmap bitmap = Utils.downloadBuddyHeadBitmap(buddy
							.getHead());
					if (bitmap != null) {
						buddy.setHeadImage(bitmap);

						// save as local head
						Utils.saveLocalBuddyHead(buddy.getQQ(), bitmap);
						// notify the handlers the same way as a custom head
						QQService
								.sendHandlerMessages(Message.obtain(null,
										QQService.MESSAGE_REFRESH_BUDDY_HEAD,
										buddy.getQQ()));
					}
				}
			}
			// onPostExecute does nothing, so the null result is never read; screen updates come
			// only through mHandler.
			return null;
		}

		/**
		 * Before showing the final result, this method will be invoked in UI
		 * thread.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * This method will be invoked after doInBackground method, in UI thread
		 * (same as onProgressUpdate method).
		 */
		@Override
		protected void onPostExecute(Long result) {
		}

	}
}

/*
 * Displays a group's head image, external ID, name, description and notice, taken from
 * QQService.mQQGroupMap by the "groupId" extra, and lets the user refresh them. A handler
 * registered in QQService.handlers under "groupinfo" + clusterId redraws the text fields on
 * MESSAGE_REFRESH_QQGROUP_INFO and the head on MESSAGE_REFRESH_QQGROUP_HEAD. Refresh runs a
 * background task that requests the group info
 * and can also download the head. The shared process counter reaches 2 once both parts are done,
 * and the progress bar is then hidden. onDestroy removes the handler from the map.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevan.bean.QQGroup;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.provider.QQData;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.beans.QQUser;

public class QQGroupInfoActivity extends Activity {

	/**
	 * Read from the "groupId" extra, and 0 if it is missing. It is also the key for the handler
	 * registration and the group lookup.
	 */
	private int clusterId;

	private Menu mMenu;

	private View btnCancel;
	private View btnRefresh;

	private QQGroup mQQGroup;
	private ImageView mHead;
	private TextView mExternalIdView;
	private TextView mNameView;
	private TextView mDescriptionView;
	private TextView mNoticeView;
	private ProgressBar mProgressBar;
	/**
	 * Set by the refresh dialog choice and read by the background task.
	 */
	private boolean downloadHead = false;

	private QQClient client;
	private QQUser user;
	private QQData mQQData;
	/**
	 * Counts the finished parts of a refresh. The task resets and may pre-count it, and the
	 * handler adds one per message received.
	 */
	private int process;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QQService.MESSAGE_REFRESH_QQGROUP_INFO: {
				mExternalIdView.setText(mQQGroup.getExternalId() + "");
				mDescriptionView.setText(mQQGroup.getDescription());
				mNameView.setText(mQQGroup.getName());
				mNoticeView.setText(mQQGroup.getNotice().replaceAll("\r", ""));
				// Counts the info part as done.
				process++;
			}
				break;
			case QQService.MESSAGE_REFRESH_QQGROUP_HEAD:
				process++;
				mHead.setImageBitmap(mQQGroup.getHeadImage(QQGroupInfoActivity.this));
				break;
			default:
				break;
			}
			// Without a head download the task starts the count at 1, so the info message alone
			// brings it to 2 and hides the bar. With a download it starts at 0, and both messages
			// are needed.
			if (process >= 2) {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qqgroup_info);
		CrashReportHandler.attach(this);
		client = QQService.client;
		user = QQService.user;

		mHead = (ImageView) findViewById(R.id.group_head);
		mExternalIdView = (TextView) findViewById(R.id.external_id);
		mDescriptionView = (TextView) findViewById(R.id.description);
		mNameView = (TextView) findViewById(R.id.name);
		mNoticeView = (TextView) findViewById(R.id.notice);
		btnCancel = findViewById(R.id.btn_cancel);
		btnRefresh = findViewById(R.id.btn_refresh);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshGroupInfo();
			}
		});
		Intent intent = this.getIntent();
		this.clusterId = intent.getIntExtra("groupId", 0);
		// The handler is registered before the null check, so an early finish still reaches
		// onDestroy, which removes it.
		QQService.handlers.put("groupinfo" + clusterId, mHandler);

		mQQData = new QQData(this, user.getQQ());
		mQQGroup = QQService.mQQGroupMap.get(clusterId);
		// An unknown cluster ID ends the screen, since every view is filled from mQQGroup.
		if (mQQGroup == null) {
			finish();
		} else {
			mHead.setImageBitmap(mQQGroup.getHeadImage(this));
			mExternalIdView.setText(mQQGroup.getExternalId() + "");
			mDescriptionView.setText(mQQGroup.getDescription());
			mNameView.setText(mQQGroup.getName());
			// Stripping "\r" leaves CRLF line breaks as plain newlines.
			mNoticeView.setText(mQQGroup.getNotice().replaceAll("\r", ""));
		}

	}

	protected void onDestroy() {
		QQService.handlers.remove("groupinfo" + clusterId);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.mMenu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_qqgroup_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menu_refresh_info:
			// When not logged in, false is returned and super is skipped.
			if (!refreshGroupInfo())
				return false;
			break;
		case R.id.menu_group_members:
			intent = new Intent(this, GroupMemberListActivity.class);
			// The member list gets the group's cluster ID and the user's own number.
			intent.putExtra("groupId", mQQGroup.getClusterId());
			intent.putExtra("myQQ", user.getQQ());
			this.startActivity(intent);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**  
	 * Asks whether to download the group head, then refreshes the group
	 * info in the background.
	 * 
	 * @return true if the dialog was shown, false if not logged in
	 */
	protected boolean refreshGroupInfo() {
		// A refresh is offered only while logged in; otherwise the user gets a toast and false is
		// returned.
		if ((this.user != null) && (this.user.isLoggedIn())) {
			if ((this.user == null) || (!this.user.isLoggedIn())) {
				Toast.makeText(this, R.string.hint_not_login, Toast.LENGTH_SHORT).show();
			} else {
				// Yes refreshes with a head download, No refreshes the text only, and Cancel does
				// nothing. true is returned once the dialog is shown, before the user chooses.
				new AlertDialog.Builder(this).setTitle(R.string.title_refresh_buddy_info).setMessage(R.string.info_download_buddy_head).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface adialog, int which) {
						downloadHead = true;
						mProgressBar.setVisibility(View.VISIBLE);
						new RefreshQQGroupInfoTask().execute(mQQGroup);

					}
				}).setNeutralButton(R.string.button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface adialog, int which) {
						downloadHead = false;
						mProgressBar.setVisibility(View.VISIBLE);
						new RefreshQQGroupInfoTask().execute(mQQGroup);
					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface adialog, int which) {
						// User cancelled the dialog
					}
				}).show();
				return true;
			}
		} else {
			Toast.makeText(this, R.string.hint_not_login, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * 异步刷新群的相关信息。
	 */
	private class RefreshQQGroupInfoTask extends AsyncTask<QQGroup, Integer, Long> {

		@Override
		protected Long doInBackground(QQGroup... groups) {
			QQGroup group = groups[0];
			// The count is reset for each run. When no head is wanted, the head part counts as
			// already done.
			process = 0;
			if (!downloadHead)
				process++;
			// The request's reply is not read here. The text fields change only when the handler
			// receives QQService.MESSAGE_REFRESH_QQGROUP_INFO.
			client.cluster_GetInfo(clusterId, 0);
			if (downloadHead) {
				Bitmap head;
				head = Utils.downloadQQGroupHeadBitmap(user.getQQ(), mQQGroup.getExternalId());
				// 如果成功
				if (head != null) {
					group.setHeadImage(head);
					// 保存头像
					Utils.saveLocalQQGroupHead(group.getExternalId(), head);
				}
				// The handler runs this message on the UI thread it was created on, so the
				// head view is updated there rather than on the task's thread; it counts the
				// head part as done whether or not a head came.
				mHandler.sendMessage(Message.obtain(mHandler, QQService.MESSAGE_REFRESH_QQGROUP_HEAD, ""));
			}
			// The result is unused; progress is reported through the handler rather than
			// onProgressUpdate or onPostExecute.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
		}
	}
}

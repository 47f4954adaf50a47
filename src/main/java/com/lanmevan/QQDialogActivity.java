/*
 * Shows one of two dialogs, chosen by the "ACTION" extra: 1 answers an incoming friend request,
 * and 2 completes an added friend by choosing a group and a remark. Any other value finishes at
 * once. Both paths start and bind QQService. On connection, the service's client is published into
 * the static client field, and for action 2 the group spinner is filled. The button handlers then
 * use that client and the service's buddy and group data, so they depend on the binding having
 * completed. mBound records the binding so that onDestroy unbinds only if a button handler has not
 * already done so.
 */
package com.lanmevan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmevan.bean.BuddyGroup;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.SortList;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.provider.QQData;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.beans.FriendRemark;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QQDialogActivity extends Activity {

	/**
	 * Static, so it is shared by all instances and holds whichever client was set by the last
	 * connection.
	 */
	public static QQClient client = null;

	/**
	 * 1 is an incoming request, 2 is an added-friend confirmation, and 0 means the extra was
	 * missing.
	 */
	private int mAction;

	private View btnCancel;

	private TextView mTitle;
	private QQService mBoundService;
	private QQData mQQData;

	/**
	 * Entry 0 is left out of the spinner, so spinner position p maps to entry p + 1.
	 */
	public List<BuddyGroup> mGroupData;

	private Spinner mSpinner;

	private NotificationManager mNotificationManager;

	// whether mConnection is currently bound to the service
	private boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((QQService.LocalBinder) service).getService();
			client = mBoundService.getClient();
			mQQData = new QQData(QQDialogActivity.this, mBoundService.getQQUser().getQQ());
			// Only the action 2 layout has a group spinner to fill.
			if (mAction == QQService.ACTION_ADD_BUDDY_UPDATE_INFO) {
				mGroupData = mBoundService.getGroupData();
				int size = mGroupData.size();
				List<String> groupList = new ArrayList<String>();
				// Starting at 1 skips the first group; for example, groups [A, B, C] give spinner
				// items [B, C].
				for (int i = 1; i < size; i++) {
					groupList.add(mGroupData.get(i).getGroupName());
				}
				mSpinner = (Spinner) findViewById(R.id.group_spinner);
				// Create an ArrayAdapter using the string array and a default
				// spinner layout
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(QQDialogActivity.this, android.R.layout.simple_spinner_item, groupList);
				// Specify the layout to use when the list of choices appears
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Apply the adapter to the spinner
				mSpinner.setAdapter(adapter);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CrashReportHandler.attach(this);

		mIntent = getIntent();
		mAction = mIntent.getIntExtra("ACTION", 0);
		if (mAction == QQService.ACTION_ADD_BUDDY_REQUEST) {
			setContentView(R.layout.add_friend_request_dialog);

			mTitle = (TextView) findViewById(R.id.title);
			mTitle.setText(R.string.title_add_buddy_request);
			TextView tv = (TextView) findViewById(R.id.request_title_text);
			String message = mIntent.getStringExtra("MESSAGE");
			// Defaults to 0 when the "QQ" extra is missing.
			final int qq = mIntent.getIntExtra("QQ", 0);
			tv.setText(qq + "请求加您为好友：");
			TextView infoEdit = (TextView) findViewById(R.id.request_info_edit);
			infoEdit.setText(message);
			// start the service if needed
			Intent intent = new Intent(QQDialogActivity.this, QQService.class);
			// Starting the service before binding keeps it running after this activity unbinds.
			startService(intent);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			mBound = true;
			Button approveButton = (Button) findViewById(R.id.approve_button);
			approveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					client.user_ApproveAdd(qq);
					finish();
				}
			});

			Button rejectButton = (Button) findViewById(R.id.reject_button);
			rejectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					client.user_RejectAdd(qq, "");
					finish();
				}
			});

			Button cancelButton = (Button) findViewById(R.id.cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					finish();
				}
			});
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Clears any notification posted under the requester's number as its ID.
			mNotificationManager.cancel(qq);
			btnCancel = findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else if (mAction == QQService.ACTION_ADD_BUDDY_UPDATE_INFO) {
			setContentView(R.layout.add_friend_ok_activity_dialog);

			mTitle = (TextView) findViewById(R.id.title);
			mTitle.setText(R.string.info_add_friend);
			final int qq = mIntent.getIntExtra("QQ", 0);
			TextView tv = (TextView) findViewById(R.id.qq_info);
			tv.setText("您成功添加" + qq + "为好友。");
			// start the service if needed
			Intent intent = new Intent(QQDialogActivity.this, QQService.class);
			startService(intent);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			mBound = true;

			Button confirmButton = (Button) findViewById(R.id.confirm_button);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					TextView et = (TextView) findViewById(R.id.remark_edit);
					String remark = et.getText().toString();
					// Adding 1 undoes the skipped first group: spinner position 0 selects
					// mGroupData entry 1.
					int idx = mSpinner.getSelectedItemPosition() + 1;
					// The server is given the group's sequence number, not its list index.
					int groupId = mGroupData.get(idx).getGroupSeq();
					client.user_AddToList(groupId, qq);
					FriendRemark friendRemark = new FriendRemark();
					friendRemark.name = remark;
					client.user_UploadRemark(qq, friendRemark);

					Map<Integer, QQBuddy> map = mBoundService.getBuddyMap();
					QQBuddy buddy = map.get(qq);
					// A buddy missing from the service map is inserted as a placeholder named by
					// the remark, and its full info is requested.
					if (buddy == null) {// This should not happened.
						buddy = new QQBuddy(qq);
						buddy.setName(remark);
						map.put(qq, buddy);
						client.user_GetInfo(qq);
					}
					buddy.setGroup(groupId);
					// Child data shares mGroupData's indexing, so idx picks the chosen group's
					// list, and move places the buddy into it.
					SortList childList = mBoundService.getChildData().get(idx);
					childList.move(buddy);

					// Removing before saving replaces any stored record for qq with the regrouped
					// buddy.
					mQQData.removeBuddy(qq);
					mQQData.saveBuddy(buddy);

					// mBound is cleared after unbinding so that onDestroy does not unbind again;
					// unbinding an unbound connection throws IllegalArgumentException.
					unbindService(mConnection);
					mBound = false;
					finish();
				}
			});

			Button cancelButton = (Button) findViewById(R.id.cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					unbindService(mConnection);
					mBound = false;
					finish();
				}
			});
		} else {
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// This covers the request dialog and the back button, which leave without going through a
		// handler that unbinds.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	private Intent mIntent;

}

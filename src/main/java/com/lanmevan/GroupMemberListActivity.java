/*
 * Shows the members of one group in a list and lets the user open a chat, view member info or
 * message history, or reload the member list from the server. onCreate reads groupId and myQQ from
 * the launching Intent and looks up the group and buddy in QQService's static maps. The adapter
 * captures the group's sorted member list once, at construction. A refresh goes through
 * refreshMembers, which asks about head downloads and then calls cluster_GetInfo; mHandler's
 * member-list case later redraws the list and hides the progress bar.
 */
package com.lanmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.QQGroupMember;
import com.lanmevan.debug.CrashReportHandler;

import edu.tsinghua.lumaqq.qq.beans.QQUser;

import java.util.List;

public class GroupMemberListActivity extends Activity {

	private QQGroup mQQGroup;
	private int groupId;
	private int myQQ;
	private QQBuddy myself;
	private QQUser user;
	private View btnCancel;
	private View btnRefresh;
	private boolean isNightTheme;
	private Menu mMenu;
	private MemberListAdapter mMemberListAdapter;
	private ListView mMemberListView;
	private LinearLayout mLinearLayout;
	private SharedPreferences mSharedPref;
	private ProgressBar mProgressBar;

	/**
	 * Built on the thread that creates the activity, so handleMessage runs there and may touch
	 * views directly.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// group info (member list) has been received
			case QQService.MESSAGE_REFRESH_MEMBERS:
				// The adapter holds the group's member list, which the service re-sorts in place
				// when the online members arrive, so a redraw shows online members first.
				mMemberListAdapter.notifyDataSetChanged();
				mProgressBar.setVisibility(View.INVISIBLE);
				break;
			// not logged in
			case -1:
				finish();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be chosen before setContentView so the inflated layout uses it.
		// requestWindowFeature must also come before setContentView, or Android throws.
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		isNightTheme = mSharedPref.getBoolean("is_night_theme", false);
		setTheme(isNightTheme ? R.style.Theme : R.style.Theme_Light);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_members_list);

		CrashReportHandler.attach(this);

		user = QQService.user;

		mMemberListView = (ListView) findViewById(R.id.member_list);
		if (!isNightTheme) {
			mMemberListView
					.setBackgroundResource(R.drawable.screen_background_white);
		}
		Intent intent = getIntent();
		// A missing extra gives 0. The adapter constructor and setTitle both dereference mQQGroup,
		// so the group must already be in mQQGroupMap under this id.
		groupId = intent.getIntExtra("groupId", 0);
		myQQ = intent.getIntExtra("myQQ", 0);
		myself = QQService.mBuddyMap.get(myQQ);
		mQQGroup = QQService.mQQGroupMap.get(groupId);

		// This must follow the mQQGroup lookup, because the constructor sorts and reads that
		// group.
		mMemberListAdapter = new MemberListAdapter(this);
		mMemberListView.setAdapter(mMemberListAdapter);
		btnCancel = findViewById(R.id.btn_cancel);
		btnRefresh = findViewById(R.id.btn_refresh);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		QQService.handlers.put("members" + groupId, mHandler);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshMembers();
			}

		});

		setTitle(mQQGroup.toString()
				+ " - "
				+ getResources().getString(R.string.title_group_member_list));

		mMemberListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A QQGroupMember is passed where startChatWindow expects a QQBuddy, so
						// members are buddies here.
						QQGroupMember member = mMemberListAdapter
								.getItem(position);
						startChatWindow(member);
					}

				});

		mMemberListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(
							AdapterView<?> parent,
							View view,
							final int pos, long id) {
						final QQGroupMember buddy = mMemberListAdapter
								.getItem(pos);
						new AlertDialog.Builder(GroupMemberListActivity.this)
								.setTitle(buddy.toString())
								.setItems(R.array.item_group_member_operate,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = null;
												// which is the index into
												// R.array.item_group_member_operate, so the order of
												// that array's entries must match cases 0, 1 and 2.
												switch (which) {
												// start chat
												case 0:
													startChatWindow(buddy);
													break;
												// show member info
												case 1:
													intent = new Intent(
															GroupMemberListActivity.this,
															BuddyInfoActivity.class);
													intent.putExtra("qq", buddy
															.getQQ());
													intent.putExtra("groupId",
															groupId);
													startActivity(intent);

													break;
												// show messages
												case 2:
													intent = new Intent(
															GroupMemberListActivity.this,
															QQMessageActivity.class);
													// Message history is keyed by the caller's own
													// number and the member's number. isGroup is false,
													// so it is the one-to-one history, not the group's.
													intent.putExtra("user",
															user.getQQ());
													intent.putExtra("buddy",
															buddy.getQQ());
													intent.putExtra("sender",
															buddy.toString());
													intent.putExtra("isGroup",
															false);
													startActivity(intent);
													break;
												}
											}
										})
								.setNegativeButton(
										R.string.button_cancel,
										new DialogInterface.OnClickListener() {

											// Left empty on purpose: the dialog dismisses itself
											// when a button is pressed.
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}

										}).show();
						// Returning true consumes the long press, so ListView does not also fire
						// the item click and open a chat.
						return true;
					}

				});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		QQService.handlers.remove("members" + groupId);
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu_group_members, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.menu_qqgroup_info:
			intent = new Intent(this, QQGroupInfoActivity.class);
			// The group activity gets getClusterId under the "groupId" key, not the groupId field
			// from the Intent.
			intent.putExtra("groupId", mQQGroup.getClusterId());
			startActivity(intent);
			break;
		case R.id.menu_refresh_members:
			// A false result (not logged in) returns at once without calling super. A successful
			// request falls through to the superclass like the info item does.
			boolean result = refreshMembers();
			if (!result)
				return false;
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The result says whether the confirmation dialog was shown, not whether a refresh happened.
	 * It stays true even if the user then presses Cancel.
	 */
	protected boolean refreshMembers() {
		boolean result;
		if (user == null || !user.isLoggedIn()) {
			Toast.makeText(GroupMemberListActivity.this, R.string.hint_not_login,
					Toast.LENGTH_SHORT).show();
			result = false;
		} else {
			new AlertDialog.Builder(GroupMemberListActivity.this)
					.setTitle(R.string.title_refresh_members)
					.setMessage(R.string.info_download_member_heads)
					.setPositiveButton(R.string.button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Yes and No both request the group info and differ only in
									// the head-download flag set first. The progress bar shown
									// here is hidden again by mHandler when the member list
									// arrives.
									mQQGroup.setDownloadHeads(true);
									mProgressBar.setVisibility(View.VISIBLE);
									QQService.client.cluster_GetInfo(
											mQQGroup.getClusterId(), 0);
								}
							})
					.setNeutralButton(R.string.button_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mQQGroup.setDownloadHeads(false);
									mProgressBar.setVisibility(View.VISIBLE);
									QQService.client.cluster_GetInfo(
											mQQGroup.getClusterId(), 0);
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			result = true;
		}
		return result;
	}

	/**
	 * 启动聊天对话框
	 */
	private void startChatWindow(QQBuddy buddy) {

		// This reads QQService.user afresh rather than the user field cached in onCreate, so a
		// login that happened after this activity opened is honoured.
		if (QQService.user != null && QQService.user.isLoggedIn()) {
			Intent intent = null;
			ChatState chatState = null;
			int qq = buddy.getQQ();
			// A member counts as a friend only when their number is a key in mBuddyMap. That
			// choice decides both the ChatState constructor and the target activity.
			boolean isMyFriend = (QQService.mBuddyMap.get(qq) != null);

			chatState = QQService.mChatStateMap.get(buddy.getQQ());
			// At most one ChatState is kept per number. A new one for a non-friend also records
			// the group's cluster id. An existing one is kept but pointed at this member object,
			// so it holds the latest nick and status.
			if (chatState == null) {
				if (isMyFriend) {
					chatState = new ChatState(buddy);
				} else {
					chatState = new ChatState(buddy, mQQGroup.getClusterId());
				}
				QQService.mChatStateMap.put(buddy.getQQ(), chatState);
			} else {
				chatState.setBuddy(buddy);
			}
			if (isMyFriend) {
				intent = new Intent(this, ChatWindowActivity.class);
				intent.putExtra("buddyQQ", qq);
				intent.putExtra("myQQ", QQService.user.getQQ());
				// Request code 1 is passed, but the result of startActivityIfNeeded is ignored, so
				// nothing here reacts if no new activity is started.
				startActivityIfNeeded(intent, 1);
			} else {
				// A non-friend gets the temporary chat window, which also receives the group's
				// cluster id under "groupId".
				intent = new Intent(this, TempChatWindowActivity.class);
				intent.putExtra("buddyQQ", qq);
				intent.putExtra("myQQ", QQService.user.getQQ());
				intent.putExtra("groupId", mQQGroup.getClusterId());
				startActivityIfNeeded(intent, 1);
			}
		} else {
			Toast.makeText(GroupMemberListActivity.this, R.string.hint_not_login,
					Toast.LENGTH_SHORT).show();
		}
	}

	public class MemberListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mcContext;
		private List<QQGroupMember> mMemberData;

		/**
		 * Sorts the group's member list here; the service sorts the same list again when the
		 * online members arrive.
		 */
		public MemberListAdapter(Context context) {
			this.mcContext = context;
			// Cache the LayoutInflater to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(mcContext);
			mQQGroup.sortMembers();
			mMemberData = mQQGroup.getMembers();
		}

		/**
		 * The number of items is the number of group members.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return mMemberData.size();
		}

		/**
		 * Returns the group member at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public QQGroupMember getItem(int pos) {
			return mMemberData.get(pos);
		}

		/**
		 * Use the list index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int pos) {
			// Ids are list positions, so they are not stable when the member list is refreshed or
			// reordered.
			return pos;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup p) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls to findViewById() on each row.
			ViewHolder holder;

			// Only inflate a new View when the convertView supplied by
			// ListView is null; otherwise reuse it.
			if (convertView == null) {
				// With a null parent, the layout parameters on user_item's root are ignored, and
				// ListView supplies its own.
				convertView = mInflater.inflate(R.layout.user_item, null);

				holder = new ViewHolder();
				holder.mNick = (TextView) convertView.findViewById(R.id.nick);
				holder.mUserHead = (ImageView) convertView
						.findViewById(R.id.user_head);
				holder.mStatus = (TextView) convertView
						.findViewById(R.id.status);
				convertView.setTag(holder);
			} else {
				// The ViewHolder is reused, so that we don't need to re-lookup
				// all children
				holder = (ViewHolder) convertView.getTag();
			}

			QQGroupMember member = getItem(pos);

			// bind view
			holder.mNick.setText(member.toString() + "(" + member.getQQ() + ")");
			// getHeadImage is given the activity as its Context, and the bitmap it returns is
			// shown as is.
			holder.mUserHead.setImageBitmap(member
					.getHeadImage(GroupMemberListActivity.this));
			// status codes 10 and 60 count as online
			switch (member.getStatus()) {
			case 10:
			case 60:
				holder.mStatus.setText(R.string.status_online);
				break;
			default:
				holder.mStatus.setText(R.string.status_offline);
				break;
			}
			return convertView;
		}

	}

	/**
	 * Fields are package-private so the adapter can fill them. getView sets only mNick, mUserHead
	 * and mStatus.
	 */
	public class ViewHolder {
		TextView mNick;
		TextView mQQ;
		ImageView mUserHead;
		TextView mStatus;
		ImageView mStatusIcon;
	}
}

/*
 * Shows the login form unless the service already reports a logged-in user, in which case it opens
 * the main screen at once. Otherwise it starts and binds QQService, and on connection registers
 * mHandler as the service's control handler, so every login result comes back as a Message code.
 * Log in saves the form settings and runs the service's startLogin on a new thread. The handler
 * then drives the waiting spinner, the captcha dialog, the error dialogs, the first-time friend
 * download and finally startMainActivity. Cancel and Back stop the service, and any cached chats
 * are first written out by SaveMessagesTask, which finishes the screen when done.
 */
package com.lanmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.provider.DB;
import com.lanmevan.provider.MessageDB;
import com.lanmevan.provider.QQData;
import com.lanmevan.provider.QQMessageDao;

import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in._09.LoginRequestReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in._09.LoginVerifyReplyPacket;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 提供给用户发送登录信息，并处理登录结果的界面。当程序第一次启动时，这个界<br>
 * 面将会显示
 * 
 */
public class LoginActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private final static int DIALOG_MESSAGE = 0;
	private final static int DIALOG_PROGRESS = 1;
	/**
	 * Full scale of the save bar; SaveMessagesTask scales its done/total ratio by it, so 3 of 4
	 * items shows 75.
	 */
	private final static int MAX_PROGRESS = 100;
	private Button mLoginButton = null;
	private Button mCancelButton = null;
	/**
	 * Spinner shown while logging in, created by showProcessDialog; separate from mProgressDialog,
	 * the horizontal bar used only while saving chats on exit.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Last values parsed in startLogin; the handler compares account with the service user to spot
	 * a changed account, and saveAccount stores both.
	 */
	private int account;
	private String password;
	private EditText mAccountEdit;
	private TextView mPasswordEdit;
	/**
	 * Text for DIALOG_MESSAGE; set before each showDialog and pushed into the reused dialog by
	 * onPrepareDialog.
	 */
	private String message;
	private QQUser user;
	private CheckBox mSavePwdCheckBox;
	private CheckBox mGroupImCheckBox;
	private Spinner mStatusSpinner;
	private Button mButton;
	/**
	 * Copy of the save-password box, refreshed at startup and in startLogin; decides whether
	 * picking an account or saveAccount keeps or clears the stored password.
	 */
	private boolean savePassword = false;
	private ImageView mDropdownImage;
	/**
	 * Kept so a row's remove icon in AccountListAdapter can close the picker after rewriting the
	 * stored list.
	 */
	private DialogInterface mDialog; // 账号列表dialog

	private ProgressDialog mProgressDialog = null;
	/**
	 * Created on Cancel or Back, only when cached chats must be saved, for the current user's
	 * number.
	 */
	private QQData mQQData;

	// 存放自己保存的数据的全局变量。
	private SharedPreferences mSharedPref;
	private NotificationManager mNotificationManager;

	private Menu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static service state outlives this screen; in this branch nothing is started or bound.
		if (QQService.user != null && QQService.user.isLoggedIn()) {
			startActivity(new Intent(this, aQQActivity.class));
			finish();
		} else {

			// 启动并连接服务
			Intent intent = new Intent(this, QQService.class);
			// Starting the service before binding keeps it running after startMainActivity
			// unbinds, so the login session outlives this screen.
			startService(intent);
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			bindService(new Intent(this, QQService.class), mConnection, Context.BIND_AUTO_CREATE);

			setContentView(R.layout.login);
			CrashReportHandler.attach(this); // 注册捕捉异常处理类
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// 根据本地保存的内容，初始化控件
			mAccountEdit = (EditText) findViewById(R.id.account_edit);
			mPasswordEdit = (TextView) findViewById(R.id.password_edit);
			mSavePwdCheckBox = (CheckBox) findViewById(R.id.save_password_checkbox);
			mStatusSpinner = (Spinner) findViewById(R.id.status_spinner);
			mGroupImCheckBox = (CheckBox) findViewById(R.id.group_im_checkbox);
			mButton = (Button) findViewById(R.id.ButtonLogin);
			// Stored defaults: save password on, first status, group messages off.
			mSavePwdCheckBox.setChecked(mSharedPref.getBoolean("SAVE_PASSWORD", true));
			mStatusSpinner.setSelection(mSharedPref.getInt("LOGIN_STATUS", 0));
			mGroupImCheckBox.setChecked(mSharedPref.getBoolean("RECEIVE_GROUP_IM", false));
			savePassword = mSavePwdCheckBox.isChecked();

			// Same ButtonLogin view as mButton, which the handler re-enables after each failure.
			mLoginButton = (Button) findViewById(R.id.ButtonLogin);
			mLoginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startLogin();
				}
			});
			mCancelButton = (Button) findViewById(R.id.ButtonCancel);
			mCancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mNotificationManager.cancel(QQService.NOTIFICATION_STATUS);
					// With no cached chat states there is nothing to save, so the databases close
					// and the screen finishes at once; otherwise SaveMessagesTask finishes it
					// after writing.
					if (QQService.mChatStateMap == null || QQService.mChatStateMap.isEmpty()) {
						DB.Close();
						MessageDB.Close();
						finish();
					} else {
						// 保存服务中缓存的最近列表，聊天信息
						if (mQQData == null) {
							mQQData = new QQData(LoginActivity.this, user.getQQ());
						}
						showDialog(DIALOG_PROGRESS);
						new SaveMessagesTask().execute();
					}
					// This runs whether or not a save was started, so the service is told to stop
					// while SaveMessagesTask may still be running.
					if (mBoundService != null) {
						mBoundService.stopThread();
						mBoundService.stopSelf();
						unbindService(mConnection);
					}
				}
			});

			// 获得保存过的账号
			mDropdownImage = (ImageView) findViewById(R.id.dropdown_image);
			mDropdownImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Rebuilds the array from ACCOUNT0..ACCOUNT(n-1) on every open, so removals
					// made through the adapter appear next time; a missing key reads as an empty
					// string.
					int count = mSharedPref.getInt("ACCOUNT_NUM", 0);
					final String[] accounts = new String[count];
					for (int i = 0; i < count; i++) {
						accounts[i] = mSharedPref.getString("ACCOUNT" + i, "");
					}
					ListAdapter accountListAdapter = new AccountListAdapter(LoginActivity.this, accounts);
					mDialog = new AlertDialog.Builder(LoginActivity.this)
							.setTitle(R.string.title_choose)
							.setAdapter(accountListAdapter, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (accounts.length > 0) {
										mAccountEdit.setText(accounts[which]);
										// The password comes from the per-account PASSWORD key, so
										// only accounts saved while save-password was on refill
										// it.
										if (savePassword) {
											mPasswordEdit.setText(mSharedPref.getString(
													"PASSWORD" + accounts[which], ""));
										} else {
											mPasswordEdit.setText("");
										}
									}
									dialog.cancel();
								}
							})
							.setNegativeButton(R.string.button_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
				}
			});
			// Restores the last successful login written by saveAccount.
			mAccountEdit.setText(mSharedPref.getString("CUR_ACCOUNT", ""));
			if (savePassword) {
				mPasswordEdit.setText(mSharedPref.getString("CUR_PASSWORD", ""));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Uses the service as the context for the new screen. progressDialog must already exist, since
	 * it is dismissed without a null check.
	 */
	private void startMainActivity() {
		startActivity(new Intent(mBoundService, aQQActivity.class));
		progressDialog.dismiss();
		mButton.setEnabled(true);
		unbindService(mConnection);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Log in, Cancel and Back unbind before finishing; a screen destroyed without finishing
		// (recreated, say) still holds its binding.
		if (!isFinishing())
			unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * 建立Dialog
	 */
	protected Dialog onCreateDialog(int id) {
		// Any id other than the two defined returns null.
		AlertDialog dialog = null;
		switch (id) {
			case DIALOG_MESSAGE:
				dialog = new AlertDialog.Builder(LoginActivity.this)
						.setTitle(R.string.title_hint)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(message)
						.setPositiveButton(R.string.button_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).create();
				break;
			case DIALOG_PROGRESS:
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
				mProgressDialog.setTitle(R.string.title_save);
				// 设置ProgressDialog 为水平进度条
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMax(MAX_PROGRESS);
				// Not cancelable, so the user cannot back out while SaveMessagesTask writes and
				// then finishes the screen.
				mProgressDialog.setCancelable(false);
				dialog = mProgressDialog;
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_MESSAGE:
				AlertDialog alert = (AlertDialog) dialog;
				// onCreateDialog runs only once per id, so the current message has to be set here
				// each time the dialog is shown.
				alert.setMessage(message);
				break;
		}
	}

	private QQService mBoundService;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to QQService.LocalBinder, so this works only with a service in
			// the same process.
			mBoundService = ((QQService.LocalBinder) service).getService();
			// 设置该LoginActivity为服务的控制Handler
			mBoundService.setControlHandler(mHandler);

			user = mBoundService.getQQUser();
			// If the service is already logging in, the spinner is shown again so the result is
			// awaited.
			if (QQService.client != null && QQService.client.isLogging()) {
				showProcessDialog();
			}

			// 如果是重新登录
			if (getIntent().getBooleanExtra("relogin", false)) {
				startLogin();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Named cases are QQService constants; the numbered cases are matched as literal
			// values.
			switch (msg.what) {
			// 输入错误，显示提示信息
			case QQService.MESSAGE_ERROR:
				if (progressDialog != null)
					progressDialog.dismiss();
				mButton.setEnabled(true);
				LoginActivity.this.message = (String) msg.obj;
				showDialog(DIALOG_MESSAGE);
				break;
			// These four codes only end the wait: the spinner is dismissed and the button
			// re-enabled, with no message shown.
			case 4096:
			case 4097:
			case 4098:
			case 4099:
				if (progressDialog != null)
					progressDialog.dismiss();
				mButton.setEnabled(true);
				break;
			// 登录成功
			case 20484: {
				// The service's previous user differs from the account just entered, so the
				// service's cached data and the chat and system notifications are cleared first.
				if (user != null && user.getQQ() != account) {	// 换号登录后，清空原有数据
					mBoundService.clear();
					mNotificationManager.cancel(QQService.NOTIFICATION_FRIEND_CHAT);
					mNotificationManager.cancel(QQService.NOTIFICATION_QQGROUP_CHAT);
					mNotificationManager.cancel(QQService.NOTIFICATION_SYS);
				}
				// On the first login in this process the account is saved, the spinner text
				// changed and friends downloaded; MESSAGE_LOGIN_SUCCESS arrives later and opens
				// the main screen.
				if (!QQService.hasDataDownloaded) { // 如果用户数据没有下载
					if (progressDialog == null)
						showProcessDialog();
					progressDialog.setMessage(getText(R.string.progress_downloading));
					saveAccount();
					mBoundService.downloadFriends();
					break;
				}
				// 根据设置刷新各群的屏蔽状态
				boolean init = mSharedPref.getBoolean("RECEIVE_GROUP_IM", false);
				List<QQGroup> qqGroups = mBoundService.getQQGroups();
				for (QQGroup qqGroup : qqGroups) {
					qqGroup.setBlocked(init ? mSharedPref.getBoolean("block" + qqGroup.getClusterId(), false) : true);
				}
				startMainActivity();
				break;
			}
			// 操作超时
			case 28681: {
				QQEvent event = (QQEvent) msg.obj;
				switch (event.operation) {
				// 这些操作超时时提示登录超时
				case 34:
				case 48:
				case 145:
				case 186:
				case 221:
				case 229:
					progressDialog.dismiss();
					mButton.setEnabled(true);
					LoginActivity.this.message = getResources().getString(R.string.info_login_timeout);
					showDialog(DIALOG_MESSAGE);
					return;
				// 其它的都当作系统超时处理
				default:
					// 关闭提示框
					progressDialog.dismiss();
					mButton.setEnabled(true);
					mBoundService.logout();
					LoginActivity.this.message = getResources().getString(R.string.info_sys_timeout);
					showDialog(DIALOG_MESSAGE);
					return;
				}
			}
			// 好友数据下载完成后，进入主界面
			case QQService.MESSAGE_LOGIN_SUCCESS:
				// Later logins in this process skip the download and go to the group refresh and
				// main screen.
				QQService.hasDataDownloaded = true;
				startMainActivity();
				break;
			// 开辟进度条对话框
			case QQService.MESSAGE_LOGINING:
				showProcessDialog();
				break;
			case 20483: {
				QQEvent event = (QQEvent) msg.obj;
				// The event's source carries the captcha image and token; the dialog sends the
				// typed code back through the service.
				processLoginRequestVerify((LoginRequestReplyPacket) event.getSource());
				break;
			}
			case 20480: {
				QQEvent event = (QQEvent) msg.obj;
				progressDialog.dismiss();
				mButton.setEnabled(true);
				LoginVerifyReplyPacket vp = (LoginVerifyReplyPacket) event.getSource();
				// Shows the reply code and text carried by the verify reply.
				LoginActivity.this.message = "登录时发生错误：" + vp.replyCode + "：" +
						vp.replyMessage;
				showDialog(DIALOG_MESSAGE);
				break;
			}
			case 20486: {
				progressDialog.dismiss();
				mButton.setEnabled(true);
				LoginActivity.this.message = "登录时发生未知错误";
				showDialog(DIALOG_MESSAGE);
				break;
			}
			}
		}

		private void processLoginRequestVerify(LoginRequestReplyPacket reply) {
			// Decodes the PNG bytes from the reply; the token is held final so the dialog's
			// listeners can send it with the answer.
			Bitmap bmImg = BitmapFactory.decodeByteArray(reply.pngData, 0, reply.pngData.length);

			LayoutInflater factory = LayoutInflater.from(LoginActivity.this);
			View authView = factory.inflate(R.layout.login_auth_img_dialog, null);
			ImageView iv = (ImageView) authView.findViewById(R.id.auth_img);
			final TextView tv = (TextView) authView.findViewById(R.id.auth_img_edit);
			final byte[] answerToken = reply.answerToken;
			iv.setImageBitmap(bmImg);

			AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).setTitle("请输入验证码").setView(authView)
					.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (!"".equals(tv.getText().toString()))
								mBoundService.loginRequestVerify(answerToken, tv.getText().toString());
							else { // an empty code ends the check, as Cancel does
								progressDialog.dismiss();
								mButton.setEnabled(true);
							}
						}
					}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							progressDialog.dismiss();
							mButton.setEnabled(true);
						}
					}).create();
			// Back ends the wait as Cancel does; Enter with text submits as OK does and closes the
			// dialog. Returning false lets the dialog still handle the key itself.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						progressDialog.dismiss();
						mButton.setEnabled(true);
					}
					// 当用户键入后点击 "Enter"后，自动向系统发送验证码
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (!"".equals(tv.getText().toString())) {
							mBoundService.loginRequestVerify(answerToken, tv.getText().toString());
							dialog.dismiss();
						}
					}
					return false;
				}
			});
			dialog.show();
		}

		/**
		 * 登录成功后，如果是一个新用户，则将其录入到saved preference中
		 */
		private void saveAccount() {
			// An account of 0 (the field's default, or a typed 0) is never stored.
			if (account != 0) {
				// 判断该用户是否已经登录过
				int count = mSharedPref.getInt("ACCOUNT_NUM", 0);
				int flag = -1;
				// Linear search of the saved list; a new account is appended at index count, so 2
				// saved accounts gives ACCOUNT2 and ACCOUNT_NUM 3.
				for (int i = 0; i < count; i++) {
					if (mSharedPref.getString("ACCOUNT" + i, "").equals(String.valueOf(account))) {
						flag = i;
						break;
					}
				}
				SharedPreferences.Editor editor = mSharedPref.edit();
				if (flag == -1) {
					editor.putString("ACCOUNT" + count, String.valueOf(account));
					editor.putInt("ACCOUNT_NUM", count + 1);
				}
				// 存储用户登陆状态，主要是登录框中显示的账号和密码。
				editor.putString("CUR_ACCOUNT", String.valueOf(account));
				// With save-password off, both the per-account and the current password are
				// removed, so the picker and the next launch show an empty password.
				if (savePassword) {
					editor.putString("CUR_PASSWORD", password);
					editor.putString("PASSWORD" + account, password);
				} else {
					editor.remove("PASSWORD" + account);
					editor.remove("CUR_PASSWORD");
				}
				editor.commit();
			}
		}
	};

	private void showProcessDialog() {
		// Indeterminate and not cancelable; only the handler's result cases or the captcha dialog
		// dismiss it.
		progressDialog = ProgressDialog.show(this, getText(R.string.title_waiting),
				getText(R.string.progress_logining), true);
		progressDialog.setCancelable(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 清除通知区域内容
			mNotificationManager.cancel(QQService.NOTIFICATION_STATUS);
			// 保存服务中缓存的最近列表，聊天信息
			boolean saving = QQService.mChatStateMap != null && !QQService.mChatStateMap.isEmpty();
			if (saving) {
				if (mQQData == null) {
					mQQData = new QQData(this, user.getQQ());
				}
				showDialog(DIALOG_PROGRESS);
				new SaveMessagesTask().execute();
			}
			if (mBoundService != null) {
				mBoundService.stopThread();
				mBoundService.stopSelf();
				unbindService(mConnection);
			}
			// While the chats are being saved, the task's end finishes the screen, as after Cancel.
			if (saving)
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_preference:
				// 进入用户登录设置
				startActivity(new Intent(this, LoginPref.class));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 用户点击登录后
	 */
	protected void startLogin() {
		// 点击登录后，禁用登录按钮
		mButton.setEnabled(false);
		// 登录时保存登录设置状态。
		SharedPreferences.Editor editor = mSharedPref.edit();
		// The settings are saved even when the account then fails to parse.
		editor.putBoolean("SAVE_PASSWORD", mSavePwdCheckBox.isChecked());
		editor.putInt("LOGIN_STATUS", mStatusSpinner.getSelectedItemPosition());
		editor.putBoolean("RECEIVE_GROUP_IM", mGroupImCheckBox.isChecked());
		editor.commit();
		// 检查用户是否输入
		try {
			// An empty or non-numeric account throws NumberFormatException, as does one beyond int
			// range such as "3000000000".
			account = Integer.parseInt(mAccountEdit.getText().toString());
			password = mPasswordEdit.getText().toString();
			savePassword = mSavePwdCheckBox.isChecked();
			int status = mStatusSpinner.getSelectedItemPosition();
			// Spinner position 5 sets the hidden flag passed to the service; any other position
			// clears it.
			boolean isHidden = status == 5;
			showProcessDialog();
			// Login runs off the UI thread; its results come back only through mHandler.
			new Thread() {
				@Override
				public void run() {
					mBoundService.startLogin(account, password, isHidden);
				}
			}.start();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			mHandler.sendMessage(Message.obtain(mHandler, QQService.MESSAGE_ERROR, "请输入QQ账号！"));
		}
	}

	/**
	 * Lists saved accounts for the picker; each row's remove icon rewrites the stored list.
	 */
	public class AccountListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mcContext;
		private String[] mAccounts;

		public AccountListAdapter(Context context, String accounts[]) {
			mcContext = context;
			this.mInflater = LayoutInflater.from(mcContext);
			mAccounts = accounts;
		}

		public int getCount() {
			return mAccounts.length;
		}

		public String getItem(int position) {
			return mAccounts[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			View view = mInflater.inflate(R.layout.account_item, null);
			TextView account = (TextView) view.findViewById(R.id.item);
			account.setText(mAccounts[position]);
			ImageView remove = (ImageView) view.findViewById(R.id.remove);
			remove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// position is final, so each listener removes the row it was built for.
					String account = mAccounts[position];
					SharedPreferences.Editor editor = mSharedPref.edit();
					editor.remove("PASSWORD" + account);

					// 当remove以后，重新写入所有账号的位置
					editor.putInt("ACCOUNT_NUM", mAccounts.length - 1);
					int j = 0;
					for (int i = 0; i < mAccounts.length; i++) {
						editor.remove("ACCOUNT" + i);
						if (i != position) {
							editor.putString("ACCOUNT" + j++, mAccounts[i]);
						}
					}
					// 若删除的是当前保存的账号，则删去保存的当前账号和密码
					if (mSharedPref.getString("CUR_ACCOUNT", "").equals(account)) {
						editor.remove("CUR_ACCOUNT");
						editor.remove("CUR_PASSWORD");
					}
					editor.commit();
					if (mAccountEdit.getText().toString().equals(account)) {
						mAccountEdit.setText("");
						mPasswordEdit.setText("");
					}
					// The picker's array is now stale, so it is closed; reopening rebuilds it from
					// preferences.
					mDialog.cancel();
				}
			});
			return view;
		}
	}

	/**
	 * 保存messages作为异步任务可以更新ProgressDialog
	 * 
	 */
	private class SaveMessagesTask extends AsyncTask<Object, Integer, Long> {

		@Override
		protected Long doInBackground(Object... args) {
			mProgressDialog.setProgress(0);
			Set<Map.Entry<Integer, ChatState>> set = QQService.mChatStateMap.entrySet();
			Iterator<Map.Entry<Integer, ChatState>> iterator = set.iterator();

			// 数据数量加上recentList的保存
			int count = set.size();
			int i = 0;
			if (mBoundService != null) {
				count++;
				mQQData.saveRecentList(mBoundService.getRecentList());
				publishProgress((int) (((float) ++i / count) * MAX_PROGRESS));
			}

			// 将每个会话的消息保存到本地
			QQMessageDao dao = new QQMessageDao(LoginActivity.this, user.getQQ());
			while (iterator.hasNext()) {
				Map.Entry<Integer, ChatState> entry = iterator.next();
				ChatState chatState = entry.getValue();
				// 保存至QQMessageDao中
				if (chatState.getType() != 2) {
					dao.saveMessages(chatState.getId(),	chatState.getMessages(), true);
				} else {
					dao.saveGroupMessages(chatState.getId(), chatState.getMessages(), true);
				}
				publishProgress((int) (((float) ++i / count) * MAX_PROGRESS));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Long result) {
			// 退出程序
			mProgressDialog.dismiss();
			// Closes both databases before finishing, as the no-chats path of Cancel does.
			DB.Close();
			MessageDB.Close();
			finish();
		}
	}
}

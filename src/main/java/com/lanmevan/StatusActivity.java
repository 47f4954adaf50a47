/*
 * Lets the logged-in user change online status and signature. onCreate starts and binds QQService;
 * the connection callback then fills client, user and the head image, so confirm relies on binding
 * having completed. The initial spinner position and signature come from intent extras. Confirm
 * compares the choices with the user's current status and QQService.myself's signature, sends only
 * what differs and closes the window only if something was sent.
 */
package com.lanmevan;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmevan.debug.CrashReportHandler;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.packets.out.ChangeStatusPacket;

/**
 * 
 * 设置状态类
 *
 */
public class StatusActivity extends Activity {
	// 创建一个QQClient客户端
	public static QQClient client = null;
	// 用来保存当前登录的QQ用户
	private QQUser user = null;
	
	private Spinner mStatusSpinner;
	private TextView mSignatureText, mTitle;
	private ImageView mUserHead;
	private View btnConfirm, btnCancel;
	// 后台服务
	private QQService mBoundService;
	
	/**
	 * 连接服务
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			// 通过Binder获取QQService对象
			mBoundService = ((QQService.LocalBinder)service).getService();
			// 获取QQClient客户端
			client = mBoundService.getClient();
			// 获取当前登录用户
			user = mBoundService.getQQUser();
			
			// The head image comes from the static QQService.myself rather than from user.
			mUserHead.setImageBitmap(QQService.myself.getHeadImage(StatusActivity.this));
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mBoundService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.status_window);
		// 捕获异常
		CrashReportHandler.attach(this);
		
		// 获取控件
		btnConfirm = findViewById(R.id.confirm_button);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.title_status);
		mSignatureText = (TextView) findViewById(R.id.signature);
		mStatusSpinner = (Spinner) findViewById(R.id.status_spinner);
		mUserHead = (ImageView) findViewById(R.id.user_head);
		
		// 创建QQService
		Intent intent = new Intent(this, QQService.class);
		// Starting as well as binding keeps the service running after the unbind in onDestroy.
		startService(intent);
		// 绑定服务
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		// 获取其它Activity传入的参数
		intent = getIntent();
		// A missing extra gives status 0.
		byte status = intent.getByteExtra("status", (byte) 0);
		int pos = -1;
		// Looks up the byte in aQQActivity.status; the last matching index wins, and with no match
		// pos stays -1.
		for (int i = 0; i < aQQActivity.status.length; i++) {
			if (status == aQQActivity.status[i]) {
				pos = i;
			}
		}
		mStatusSpinner.setSelection(pos);
		mSignatureText.setText(intent.getStringExtra("signature"));
		
		// 设置btnConfirm的监听心事件
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean changed = false;
				// Spinner positions index the same aQQActivity.status array, so the spinner
				// entries must line up with it.
				byte newStatus = aQQActivity.status[mStatusSpinner.getSelectedItemPosition()];
				// 如果修改了状态，发修改状态的命令
				if (user.getStatus() != newStatus) {
					changed = true;
					ChangeStatusPacket out = new ChangeStatusPacket(user);
					out.setShowFakeCam(user.isShowFakeCam());
					// setStatus2 runs before the packet reads getStatus2, so the packet carries
					// the new value; getStatus is not changed here.
					user.setStatus2(newStatus);
					out.setStatus(user.getStatus2());
					client.sendPacket(out);
				}
				
				// 如果个性签名有修改
				String newSignature = mSignatureText.getText().toString();
				if (!newSignature.equals(QQService.myself.getSignature())) {
					changed = true;
					// Empty text deletes the signature; otherwise the new text is kept in
					// QQService.newSignature before the modify request goes out.
					if (TextUtils.isEmpty(newSignature)) {
						client.user_DeleteSignature();
					} else {
						QQService.newSignature = newSignature;
						client.user_ModifySignature(newSignature);
					}
				}
				
				// 如果有修改，需要关闭窗口
				if (changed) {
					finish();
				}
			}
		});
		
		// 设置btnCancel的监听事件
		Button btnCancel = (Button) findViewById(R.id.cancel_button);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});
		
		// 点击取消按钮，关闭该页面
		this.btnCancel = findViewById(R.id.btn_cancel);
		this.btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		super.onDestroy();
		// 取消绑定
		unbindService(mConnection);
	}

}

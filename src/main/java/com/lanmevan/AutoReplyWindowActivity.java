/*
 * Lets the user switch auto-reply on or off for the current account and pick which stored phrase
 * is sent. The phrases come from getAutoRelpyAdapter, which seeds the default list the first time
 * and fills customAutoReply in spinner order. Confirm writes the on/off flag and the chosen text
 * under keys prefixed with the account number. The edit button opens AutoReplyListActivity with
 * request code 0. When that screen returns RESULT_OK, the spinner is rebuilt and the previous
 * selection is restored through mHandler when it still fits.
 */
package com.lanmevan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmevan.debug.CrashReportHandler;

public class AutoReplyWindowActivity extends Activity
{
	private Spinner mAutoReplySpinner;
	private CheckBox mCheckbox;
	
	private TextView mTitle;
	
	/**
	 * Filled by getAutoRelpyAdapter; index i is spinner position i and stored key _AUTO_REPLY_i.
	 */
	private String[] customAutoReply;
	private SharedPreferences mSharedPref;
	
	private int qq;
	private boolean isAutoReply;
	private View btnConfirm;
	private View btnEdit;
	
	private View btnCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.auto_reply_window);
		CrashReportHandler.attach(this);
		
		this.btnConfirm = findViewById(R.id.confirm_button);
		this.btnEdit = findViewById(R.id.btn_edit);
		this.mCheckbox = (CheckBox)findViewById(R.id.checkbox);
		
		this.mTitle = (TextView) findViewById(R.id.title);
		this.mTitle.setText(R.string.title_auto_reply_preference);
		
		mAutoReplySpinner = (Spinner) findViewById(R.id.auto_reply_spinner);
		
		// The account number that prefixes every key, the same value passed to
		// AutoReplyListActivity as "myQQ".
		qq = QQService.user.getQQ();
		
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(AutoReplyWindowActivity.this);
		
		isAutoReply = mSharedPref.getBoolean(qq + "_auto_reply_preference", false);
		mCheckbox.setChecked(isAutoReply);
		mAutoReplySpinner.setEnabled(mCheckbox.isChecked());
		
		// Must run before the search below, which reads the customAutoReply array this call fills.
		mAutoReplySpinner.setAdapter(getAutoRelpyAdapter());
		final String preAutoReply = mSharedPref.getString(qq + "_AUTO_REPLY_CONTENT", "");
		// Finds the saved phrase's position in the current list. A phrase that is no longer in the
		// list leaves -1, so the first entry is selected.
		int pos = -1;
		for (int i = 0; i < customAutoReply.length; ++i) {
			if (customAutoReply[i].equals(preAutoReply)) {
				pos = i;
				break;
			}
		}
		mAutoReplySpinner.setSelection(pos > -1 ? pos : 0);
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int pos = mAutoReplySpinner.getSelectedItemPosition();
				
				// Writes both values when either the checkbox or the selected text differs from
				// what was loaded; the window closes either way.
				if (isAutoReply != mCheckbox.isChecked() || !customAutoReply[pos].equals(preAutoReply)) {
					SharedPreferences.Editor editor = mSharedPref.edit();
					editor.putBoolean(qq + "_auto_reply_preference", mCheckbox.isChecked());
					editor.putString(qq + "_AUTO_REPLY_CONTENT", customAutoReply[pos]);
					editor.commit();
				}
				finish();
			}
		});
		
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Request code 0 is the case handled in onActivityResult.
				startActivityForResult(new Intent(AutoReplyWindowActivity.this, AutoReplyListActivity.class)
						.putExtra("myQQ", qq), 0);
			}
		});
		
		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		this.btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The spinner is usable only while auto-reply is checked, matching the initial
				// state set in onCreate.
				mAutoReplySpinner.setEnabled(isChecked);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 0:
		{
			if (resultCode == RESULT_OK) {
				int pos = mAutoReplySpinner.getSelectedItemPosition();
				// Keeps the old position only if it still exists: with position 4 selected and 4
				// phrases left after deletions, 4 is not below 4, so position 0 is chosen.
				int count = mSharedPref.getInt(qq + "_AUTO_REPLY_NUM", -1);
				mAutoReplySpinner.setAdapter(getAutoRelpyAdapter());
				// The position travels in arg1 and is applied by mHandler after the new adapter is
				// set.
				mHandler.sendMessage(Message.obtain(mHandler, 0x01, pos < count ? pos : 0, 0));
			}
			break;
		}
		}
	}
	
	private ArrayAdapter<String> getAutoRelpyAdapter() {
		// A count of -1 means the list was never stored for this account, so the defaults from
		// resources are written first.
		int count = mSharedPref.getInt(qq + "_AUTO_REPLY_NUM", -1);
		if (count < 0) {
			String[] items = getResources().getStringArray(R.array.item_auto_reply);
			SharedPreferences.Editor editor = mSharedPref.edit();
			editor.putInt(qq + "_AUTO_REPLY_NUM", items.length);
			for (int j = 0, n = items.length; j < n; ++j) {
				editor.putString(qq + "_AUTO_REPLY_" + j, items[j]);
			}
			editor.commit();
			count = items.length;
		}

		// Rebuilt on every call, so a later confirm reads the same array the spinner shows.
		customAutoReply = new String[count];
		for (int i = 0; i < count; ++i) {
			customAutoReply[i] = mSharedPref.getString(qq + "_AUTO_REPLY_" + i, "");
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, customAutoReply);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		return adapter;
	}
	
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case 0x01:
			{
				AutoReplyWindowActivity.this.mAutoReplySpinner.setSelection(msg.arg1);
				break;
			}
			}
		}
	};
}

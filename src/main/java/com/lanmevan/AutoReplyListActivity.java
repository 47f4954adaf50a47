/*
 * Manages the per-account list of auto-reply phrases kept in default SharedPreferences as a count
 * under myQQ + "_AUTO_REPLY_NUM" and one string per index under myQQ + "_AUTO_REPLY_" + i. The
 * adapter copies those keys into an array when it is built. Every add, edit, remove and reset
 * commits its changes and then posts message 0x01 to mHandler, which builds a fresh adapter and
 * reattaches it so the list reflects the stored data. Adding uses a managed dialog, while editing
 * builds a new dialog for each tapped row. Leaving through cancel or Back sets RESULT_OK so the
 * launching screen reloads its copy.
 */
package com.lanmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmevan.debug.CrashReportHandler;

public class AutoReplyListActivity extends Activity
{
	/**
	 * 添加自动恢复语的Dialog
	 */
	private static final int DIALOG_ADD_AUTO_REPLY = 1;

	private boolean isNightTheme;

	private ListView mAutoReplyListView;

	private SharedPreferences mSharedPref;

	private AutoReplyListAdapter mAutoReplyListAdapter;

	private int myQQ;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		isNightTheme = mSharedPref.getBoolean("is_night_theme", false);
		// Chosen before setContentView so the inflated layout picks up the theme.
		setTheme(isNightTheme ? R.style.Theme : R.style.Theme_Light);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.auto_reply_list);

		CrashReportHandler.attach(this);

		mAutoReplyListView = (ListView) findViewById(R.id.auto_reply_list);
		if (!isNightTheme) {
			mAutoReplyListView
					.setBackgroundResource(R.drawable.screen_background_white);
		}
		// Prefix for every preference key here; falls back to 0 when the extra is absent.
		this.myQQ = getIntent().getIntExtra("myQQ", 0);
		mAutoReplyListAdapter = new AutoReplyListAdapter(this);
		mAutoReplyListView.setAdapter(mAutoReplyListAdapter);

		btnCancel = findViewById(R.id.btn_cancel);
		btnAdd = findViewById(R.id.btn_add);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_OK is what AutoReplyWindowActivity checks before rebuilding its spinner
				// from the stored list.
				setResult(RESULT_OK);
				finish();
			}
		});

		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_ADD_AUTO_REPLY);
			}
		});

		mAutoReplyListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							final int pos, long id) {
						// The original text is captured so the confirm handler can tell whether
						// anything changed.
						final String item = mAutoReplyListAdapter.getItem(pos);

						LayoutInflater factory = LayoutInflater
								.from(AutoReplyListActivity.this);
						View textEntryView = factory.inflate(
								R.layout.edit_dialog, null);
						final TextView editView = (TextView) textEntryView
								.findViewById(R.id.edit);
						editView.setText(item);
						new AlertDialog.Builder(AutoReplyListActivity.this)
						.setTitle(R.string.title_edit_auto_reply)
						.setView(textEntryView)
						.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								String autoReply = editView.getText().toString();
								// Unchanged text writes nothing. Otherwise only the row's own
								// index is overwritten, e.g. editing row 2 writes
								// myQQ_AUTO_REPLY_2 and leaves the count alone. Unlike the add
								// dialog, empty text is stored here.
								if (!item.equals(autoReply)) {
									SharedPreferences.Editor editor = mSharedPref.edit();
									editor.putString(myQQ + "_AUTO_REPLY_" + pos, autoReply);
									editor.commit();
									AutoReplyListActivity.this.mHandler.sendMessage(Message.obtain(mHandler, 0x01));
								}
							}
						})
						.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

							}
						})
						.show();
					}
				});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			{
				setResult(RESULT_OK);
				break;
			}
		}
		// Setting the result before calling super lets default Back handling finish the activity
		// with RESULT_OK.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		/**
		 * 添加自动恢复语的Dialog
		 */
		case DIALOG_ADD_AUTO_REPLY:
		{
			LayoutInflater factory = LayoutInflater.from(this);
			View textEntryView = factory.inflate(R.layout.edit_dialog, null);
			final TextView editView = (TextView) textEntryView.findViewById(R.id.edit);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.title_add_auto_reply)
				.setView(textEntryView)
				.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						String autoReply = editView.getText().toString();
						// Whitespace-only input is ignored. A new phrase is appended at index
						// count and count grows by one: with 3 stored, it writes myQQ_AUTO_REPLY_3
						// and sets the count to 4.
						if (!autoReply.trim().equals("")) {
							int count = mSharedPref.getInt(myQQ + "_AUTO_REPLY_NUM", 0);
							SharedPreferences.Editor editor = mSharedPref.edit();
							editor.putInt(myQQ + "_AUTO_REPLY_NUM", count + 1);
							editor.putString(myQQ + "_AUTO_REPLY_" + count, autoReply);
							editor.commit();
							AutoReplyListActivity.this.mHandler.sendMessage(Message.obtain(mHandler, 0x01));
						}
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id) {
		/**
		 * 添加自动恢复语的Dialog
		 */
		case DIALOG_ADD_AUTO_REPLY:
		{
			((TextView) dialog.findViewById(R.id.edit)).setText("");
			break;
		}
		}
		super.onPrepareDialog(id, dialog);
	}

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				/**
				 * msg.what == 0x01 刷新列表
				 */
				case 0x01:
				{
					// A new adapter is built instead of notifying the old one, because the adapter
					// reads preferences only in its constructor.
					AutoReplyListActivity.this.mAutoReplyListAdapter = new AutoReplyListAdapter(
							AutoReplyListActivity.this);
					AutoReplyListActivity.this.mAutoReplyListView
							.setAdapter(AutoReplyListActivity.this.mAutoReplyListAdapter);
					break;
				}
			}
		}
	};

	private Menu mMenu;

	private View btnCancel;

	private View btnAdd;

	/**
	 * 创建menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_auto_reply, menu);
		return true;
	}

	/**
	 * 菜单响应
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.menu_reset:
		{
			// Writes the default array over indexes 0 to length-1 and resets the count. Indexes at
			// or above that count may stay stored, but nothing reads past the count.
			String[] items = getResources().getStringArray(R.array.item_auto_reply);
			SharedPreferences.Editor editor = mSharedPref.edit();
			editor.putInt(myQQ + "_AUTO_REPLY_NUM", items.length);
			for (int j = 0, n = items.length; j < n; ++j) {
				editor.putString(myQQ + "_AUTO_REPLY_" + j, items[j]);
			}
			editor.commit();
			mHandler.sendMessage(Message.obtain(mHandler, 0x01));
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 消息恢复语列表ListView的Adapter
	 */
	public class AutoReplyListAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater;

		private Context mcContext;

		private String[] mItems;

		/**
		 * Holds a snapshot of the stored phrases; rows and positions match the stored indexes.
		 */
		public AutoReplyListAdapter(Context context)
		{
			this.mcContext = context;
			this.mInflater = LayoutInflater.from(this.mcContext);
			// The count key is seeded by AutoReplyWindowActivity before it opens this screen.
			int count = mSharedPref.getInt(myQQ + "_AUTO_REPLY_NUM", -1);
			this.mItems = new String[count];
			for (int i = 0; i < count; ++i) {
				// A missing index reads as an empty string.
				this.mItems[i] = mSharedPref.getString(myQQ + "_AUTO_REPLY_" + i, "");
			}
		}

		@Override
		public int getCount()
		{
			return this.mItems.length;
		}

		@Override
		public String getItem(int pos)
		{
			return this.mItems[pos];
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup vg)
		{
			// A new row is inflated on every call, so each remove listener is tied to the position
			// it was built for.
			View view = mInflater.inflate(R.layout.account_item, null);
			TextView item = (TextView) view.findViewById(R.id.item);
			item.setText(this.mItems[position]);
			view.setTag(item);
			ImageView remove = (ImageView) view.findViewById(R.id.remove);
			remove.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					SharedPreferences.Editor editor = mSharedPref.edit();
					// Compacts the list in one commit. With [A, B, C] and pos 1: the count becomes
					// 2, key 0 is rewritten as A, key 1 gets C, and the later put on the same key
					// replaces the earlier remove, so only key 2 is actually deleted.
					editor.putInt(myQQ + "_AUTO_REPLY_NUM", AutoReplyListAdapter.this.mItems.length - 1);
					int j = 0;
					for (int i = 0; i < AutoReplyListAdapter.this.mItems.length; ++i) {
						editor.remove(myQQ + "_AUTO_REPLY_" + i);
						if (i != position) {
							editor.putString(myQQ + "_AUTO_REPLY_" + (j++), AutoReplyListAdapter.this.mItems[i]);
						}
					}
					editor.commit();
					AutoReplyListActivity.this.mHandler.sendMessage(Message.obtain(mHandler, 0x01));
				}

			});
			return view;
		}
		
	}
}

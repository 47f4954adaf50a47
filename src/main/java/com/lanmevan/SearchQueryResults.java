/*
 * Shows the buddies that match a search query and lets the user open a chat or the message history
 * with one of them. A search intent, whether it arrives at creation or later through onNewIntent,
 * goes to doSearchQuery. That method asks QQData for matching QQ numbers, keeps only those present
 * in QQService.mBuddyMap and fills mResults. The inner adapter holds the very same list object as
 * mResults, so refilling that list in place and calling notifyDataSetChanged is how later searches
 * reach the screen. A tap opens a chat and closes this screen; a long press offers chat or
 * history.
 */
package com.lanmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmevan.bean.ChatState;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.ViewHolder;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.provider.QQData;

import edu.tsinghua.lumaqq.qq.beans.QQUser;

import java.util.ArrayList;
import java.util.List;

public class SearchQueryResults extends Activity {

	private ListView mListView;
	private QQUser user;
	/**
	 * Filled in place by doSearchQuery and shared by reference with the adapter's mBuddys;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private List<QQBuddy> mResults;
	private BuddyListAdapter mListAdapter;
	/**
	 * Created on the first search with that search's myQQ and reused afterwards, even if a later
	 * search carries a different number.
	 */
	private QQData mQQData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_query_results);
		// 捕获异常
		CrashReportHandler.attach(this);
		mListView = (ListView) findViewById(R.id.result_list_view);

		// Read once from the static QQService.user; its QQ number goes into the history intent and
		// the chat intent.
		user = QQService.user;
		
		// Get the intent, verify the action and get the query
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			doSearchQuery(queryIntent, "onCreate()");
		}
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				// The row's buddy comes straight from the adapter by position; finish follows so
				// the search page is gone when the user leaves the chat.
				QQBuddy buddy = mListAdapter.getItem(pos);
				startChatWindow(buddy);
				finish();// 该页面用处已完成，关闭
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				// getItemAtPosition resolves through the adapter set on the list, so this is the
				// same buddy a tap would give.
				final QQBuddy buddy = (QQBuddy) mListView.getItemAtPosition(pos);
				new AlertDialog.Builder(SearchQueryResults.this)
				.setTitle(buddy.toString())
				.setItems(R.array.search_item_operate,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// which is the index picked from R.array.search_item_operate: 0
								// opens the chat, 1 opens QQMessageActivity for this one-to-one
								// conversation; any other index does nothing.
								switch (which) {
									case 0:// 交谈
										startChatWindow(buddy);
										finish();
										break;
									case 1:// 查看聊天记录
											Intent intent = new Intent(
													SearchQueryResults.this,
													QQMessageActivity.class);
											intent.putExtra("user", user.getQQ());
											intent.putExtra("buddy", buddy.getQQ());
											intent.putExtra("sender", buddy.toString());
											intent.putExtra("isGroup", false);
											startActivity(intent);
											finish();
										break;
								}

							}
				})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							// Left empty because the dialog dismisses itself when the negative
							// button is pressed.
							public void onClick(
									DialogInterface dialog,
									int whichButton) {

							}
				}).show();
				return true;
			}
			
		});
		
		// 点击取消按钮，关闭该页面
		View btnCancel = findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Reuses the ChatState in the shared QQService.mChatStateMap keyed by the buddy's QQ, or
	 * creates one, so the chat window finds its state there; an existing state is pointed at the
	 * current buddy object. The chat is then started with request code 1.
	 */
	private void startChatWindow(QQBuddy buddy) {
		// 创建聊天记录
		ChatState chatState = QQService.mChatStateMap.get(buddy.getQQ());
		if (chatState == null) {
			chatState = new ChatState(buddy);
			QQService.mChatStateMap.put(buddy.getQQ(), chatState);
		} else {
			chatState.setBuddy(buddy);
		}
		
		// 交谈
		Intent intent = new Intent(this, ChatWindowActivity.class);
		intent.putExtra("buddyQQ", buddy.getQQ());
		intent.putExtra("myQQ", user.getQQ());
		startActivityIfNeeded(intent, 1);
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Get the intent, verify the action and get the query
		String queryAction = newIntent.getAction();
		// A search run while this activity already exists lands here and refills the same list.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			doSearchQuery(newIntent, "onNewIntent()");
		}
	}
	
	private void doSearchQuery(Intent queryIntent, String entryPoint) {
		// The query text is passed to queryBuddys unchanged, including when the extra is absent.
		String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
		
		Bundle appData = queryIntent.getBundleExtra(SearchManager.APP_DATA);
		// Without APP_DATA nothing is searched, and the list keeps whatever it showed before.
		if (appData != null) {
			// getInt yields 0 when "myQQ" is missing from the bundle.
			int qq = appData.getInt("myQQ");
			// 根据queryString获取好友列表
			if (mQQData == null) {
				mQQData = new QQData(this, qq);
			}
			List<Integer> buddys = mQQData.queryBuddys(queryString);
			if (mResults == null) {
				mResults = new ArrayList<QQBuddy>();
			} else {
				mResults.clear();
			}
			// Numbers with no entry in mBuddyMap are skipped, so there can be fewer rows than
			// matches; row order follows the order queryBuddys returns.
			for (Integer buddyQQ : buddys) {
				QQBuddy buddy = QQService.mBuddyMap.get(buddyQQ);
				if (buddy != null) {
					mResults.add(buddy);
				}
			}
			// set adapter
			if (mListAdapter == null) {
				mListAdapter = new BuddyListAdapter(this);
				mListView.setAdapter(mListAdapter);
			} else {
				mListAdapter.notifyDataSetChanged();
			}

		}
	}
	
	/**
	 * 从BaseAdapter继承自己的Adapter
	 */
	public class BuddyListAdapter extends BaseAdapter {
		private Context mcContext;
		private LayoutInflater mInflater;
		private List<QQBuddy> mBuddys;
		
		/**
		 * 构造函数
		 * 
		 * @param context
		 */
		public BuddyListAdapter(Context context) {
			this.mcContext = context;
			// 创建一个LayoutInflater
			this.mInflater = LayoutInflater.from(mcContext);
			mBuddys = mResults;
		}

		/**
		 * 创建View方法
		 */
		public View getView(int pos, View cvtView, ViewGroup viewGroup) {

			// Inflates a row only when there is no recycled view, caching its child views in a
			// ViewHolder stored as the view's tag, so recycled rows skip the lookups.
			ViewHolder holder = null;
			if (cvtView == null) {
				cvtView = mInflater.inflate(R.layout.user_item, null);

				holder = new ViewHolder();
				holder.mNick = (TextView) cvtView.findViewById(R.id.nick);
				holder.mStatus = (TextView) cvtView.findViewById(R.id.status);
				holder.mUserHead = (ImageView) cvtView
						.findViewById(R.id.user_head);
				holder.mMessage = (TextView) cvtView
						.findViewById(R.id.message);

				// 将界面对象放入cvtView
				cvtView.setTag(holder);

			} else {
				// 是ViewHolder对象
				holder = (ViewHolder) cvtView.getTag();
			}
			
			QQBuddy buddy = this.getItem(pos);
			holder.mNick.setText(buddy.toString());
			holder.mStatus.setText(buddy.getSignature());
			holder.mUserHead.setImageBitmap(buddy.getHeadImage(SearchQueryResults.this));
			holder.mStatus.setTextColor(getResources().getColor(R.color.text_normal));
			// Online and Q-me set the nick and message colors to highlight; every other status,
			// hidden among them, sets them to normal.
			switch (buddy.getStatus()) {
			case 10:
			case 60:
				holder.mNick.setTextColor(getResources().getColor(R.color.text_highlight));
				holder.mMessage.setTextColor(getResources().getColor(R.color.text_highlight));
				break;
			case 20:
			case 30:
			case 50:
			case 70:
			default:
				holder.mNick.setTextColor(getResources().getColor(R.color.text_normal));
				holder.mMessage.setTextColor(getResources().getColor(R.color.text_normal));
				break;
			}
			
			return cvtView;
		}

		@Override
		public QQBuddy getItem(int pos) {
			return mBuddys.get(pos);
		}
		
		/**
		 * 获得该项的ID
		 */
		public long getItemId(int pos) {
			// The position doubles as the row ID.
			return pos;
		}
		
		/**
		 * 返回ListView的行数
		 */
		public int getCount() {
			return mBuddys.size();
		}

	}
}

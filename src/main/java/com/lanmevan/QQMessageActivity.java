/*
 * Shows the stored chat history with one buddy or one group, a page at a time, and lets the user
 * page, jump to a date, copy or delete single messages, delete all, or export. onCreate reads the
 * target from the intent and loads page 1; every later page change goes through refreshMessages,
 * which rebuilds the list and date headers and resets the date fields. Page-changing paths then
 * post scrollToBottom on mHandler. mPage and mMaxPage are shared by the buttons, the date listener
 * and refreshMessages. Export runs in ExportTask, which closes the progress dialog opened by
 * onOptionsItemSelected.
 */
package com.lanmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanmevan.bean.ContextMenuItem;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.QQMessage;
import com.lanmevan.debug.CrashReportHandler;
import com.lanmevan.provider.QQMessageDao;
import com.lanmevan.util.MessageUtils;
import com.lanmevan.util.Regex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QQMessageActivity extends Activity {
	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_CONFIRM = 0;
	private static final int DIALOG_DATE    = 1;

	private QQMessageDao mDao;

	private Html.ImageGetter mImageGetter;

    /**
     * Owner account id from the intent; it keys the DAO and marks which messages were sent by the
     * owner.
     */
    private int mUser;

    private int mGroupId;

    private int mBuddy;

    private String mSender;

    /**
     * Looked up from QQService.mQQGroupMap only in group mode; it gives sender names and the
     * export id.
     */
    private QQGroup mQQGroup;

    private Menu mMenu;
    private ProgressDialog mProgressDialog = null;

    /**
     * Current page, starting at 1; mMaxPage starts at 999 and is lowered once refreshMessages sees
     * a short or empty page.
     */
    private int mPage;
    private int mMaxPage;

    private LinearLayout mLinearLayout;
    private ScrollView mScrollView;

    private Button  mDateButton;
    private Button  mNextButton;
    private Button  mPreviousButton;
    private View    btnCancel;

    private boolean isGroup;

    /**
     * Date of the first message on the page, shown on the date button and preloaded into the date
     * picker; mMonth is zero-based as in Calendar.
     */
    private int     mYear;
    private int     mMonth;
    private int     mDay;
    private int     mPositon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages_window);

        // 注册异常信息捕捉程序。
        CrashReportHandler.attach(this);

        mLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout);
        mScrollView = (ScrollView) findViewById(R.id.ScrollView01);

        mImageGetter = new FaceImageGetter(this);

        Intent intent = getIntent();
        mUser = intent.getIntExtra("user",0);
        mDao = new QQMessageDao(this, mUser);
        isGroup = intent.getBooleanExtra("isGroup",false);
        // Group mode reads only groupId; buddy mode reads buddy and the display name used for the
        // other side's messages.
        if (isGroup) {
            mGroupId = intent.getIntExtra("groupId",0);
            mQQGroup = QQService.mQQGroupMap.get(mGroupId);
        } else {
            mBuddy = intent.getIntExtra("buddy",0);
            mSender = intent.getStringExtra("sender");
        }

        mDateButton = (Button) findViewById(R.id.ButtonDate);
        mDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(DIALOG_DATE);
            }
        });

        mNextButton = (Button) findViewById(R.id.ButtonNext);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Next moves to a lower page number and never goes below 1.
            	if (mPage > 1) {
                	mPage -= 1;
                	refreshMessages(mPage);
                	mHandler.post(scrollToBottom);
            	}
            }
        });

        mPreviousButton = (Button) findViewById(R.id.ButtonPrevious);
        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Previous moves to a higher page number, bounded by mMaxPage.
            	if (mPage < mMaxPage) {
                	mPage += 1;
                	refreshMessages(mPage);
                	mHandler.post(scrollToBottom);
            	}
            }
        });
        
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        
        mPage = 1;
        mMaxPage = 999;
    	refreshMessages(mPage);
    }

	/**
	 * The page's rows are inserted one by one at index 0, so the list's first element ends up at
	 * the bottom and later ones stack above it. A date header is inserted whenever the day changes
	 * and once more at the end. With an empty page, the existing views stay, and mPage is moved
	 * back by one.
	 */
	private void refreshMessages(int page) {
		List<QQMessage> messages;
		if (isGroup) {
	    	messages = mDao.getGroupMessages(mGroupId, page);
	    } else {
	    	messages = mDao.getMessages(mBuddy, page);
	    }
        
        long date;
        Calendar c = Calendar.getInstance();

        int size = messages.size();
        // With no messages, the calendar keeps the current time, so the date button shows today
        // while nothing is shown; an empty page after a shown one keeps that page's date.
        if (size > 0) {
        	long sendTime = messages.get(0).getSendTime();
        	c.setTimeInMillis(sendTime);
        }
        
        if (size > 0 || mLinearLayout.getChildCount() == 0) {
	        mYear = c.get(Calendar.YEAR);
	        mMonth = c.get(Calendar.MONTH);
	        mDay = c.get(Calendar.DAY_OF_MONTH);
	        updateDisplay();
        }

        if (size > 0) {
        	mPositon = 0;
	    	mLinearLayout.removeAllViews();
	
	    	// Truncates to midnight, so that date is the start of the first message's day; a
	    	// message earlier than that belongs to a previous day.
	    	c.set(Calendar.HOUR_OF_DAY,0);
	    	c.set(Calendar.MINUTE,0);
	    	c.set(Calendar.SECOND,0);
	    	c.set(Calendar.MILLISECOND,0);
	    	date = c.getTimeInMillis();
	        for (QQMessage message : messages) {
	        	// Example: rows at day D 10:00, D 09:00, then D-1 20:00. The first two are not
	        	// before midnight of D; the third is, so the header for D is inserted above the
	        	// two D rows before the D-1 row goes above it.
	        	if (message.getSendTime()<date) {
	            	insertDate("日期：" + DateFormat.format("yyyy/MM/dd", date).toString());
	            	c.setTimeInMillis(message.getSendTime());
	            	c.set(Calendar.HOUR_OF_DAY,0);
	            	c.set(Calendar.MINUTE,0);
	            	c.set(Calendar.SECOND,0);
	            	c.set(Calendar.MILLISECOND,0);
	            	date = c.getTimeInMillis();
	        	}
	            // Own messages are labelled with the owner's group member name or the fixed "我"
	            // label and get type 0; others get type 1.
	            if (message.getSender() == mUser) {
	                if (isGroup) {
	                	insert(message.getId(), mQQGroup.getMemberName(mUser)+ "：[" + message.formatSendTime() + "]",
	                        message.getMessage(), 0);
	                } else {
	                    insert(message.getId(), "我：[" + message.formatSendTime() + "]",
	                            message.getMessage(), 0);
	                }
	            } else {
	                if (isGroup) {
	                    insert(message.getId(), mQQGroup.getMemberName(message.getSender()) + "：["
	                            + message.formatSendTime() + "]", message.getMessage(), 1);
	                } else {
	                    insert(message.getId(), mSender + "：[" + message.formatSendTime() + "]",
	                            message.getMessage(), 1);
	                }
	            }
	        }
        	// Closes the oldest day on the page; after all the inserts at index 0 it is the top
        	// view.
        	insertDate("日期：" + DateFormat.format("yyyy/MM/dd", date).toString());
	        // Fewer than 20 rows marks this as the last page, so Previous stops here.
	        if (size < QQMessageDao.PAGE_SIZE) {
	        	mMaxPage = mPage;
	        }
        } else {
        	// An empty page means the previous page was the last. For example, at page 3 with no
        	// rows, both values become 2, and the page 2 views stay on screen.
        	mMaxPage = mPage - 1;
        	mPage -= 1;
        }
	}

    /**
     * Adds the divider first and then the text at index 0, so the date text sits just above its
     * divider line.
     */
    private void insertDate(String date) {
    	TextView text = (TextView) LayoutInflater.from(this).inflate(R.layout.chat_text_view2, null);

    	TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.column = 1;
        text.setLayoutParams(layoutParams);

        text.setPadding(3,3,3,3);
        text.setSingleLine(false);
        text.setText(date);

    	View view = new View(this);
    	view.setBackgroundResource(R.drawable.chat_division_background);
    	TableRow.LayoutParams divisionParams = new TableRow.LayoutParams();
        divisionParams.height = 1;
		view.setLayoutParams(divisionParams);
        mLinearLayout.addView(view, 0);
        
        mLinearLayout.addView(text,0);
    	mPositon++;
    }

    /**
     * The value of what selects the background: 0 for the owner's messages and 1 for others. Each
     * row is added at index 0 of the list.
     */
    private void insert(int messageId, String sender, String message, int what) {
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.chat_text_view, null);
        final TextView text = (TextView) layout.findViewById(R.id.text);
        TextView senderView = (TextView) layout.findViewById(R.id.sender);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.column = 1;
        layout.setLayoutParams(layoutParams);

        layout.setPadding(3,3,3,3);
        text.setSingleLine(false);
        text.setAutoLinkMask(Linkify.ALL);
        // Newlines become <br> because Html.fromHtml collapses plain line breaks; mImageGetter
        // supplies the face images referenced in the message markup.
        text.setText(Html.fromHtml(message.replaceAll("\n", "<br>"), mImageGetter,null));
        senderView.setText(sender);
        
        // Final copies are kept so that the long-click and dialog listeners can use the id and the
        // shown text after this call returns.
        final int id = messageId;
        final String thisMessage = text.getText().toString();
        switch (what) {
        case 0:
        	layout.setBackgroundResource(R.drawable.chat_text_highlight_background);
        	break;
        case 1:
        	layout.setBackgroundResource(R.drawable.chat_text_background);
        	break;
        }
        mLinearLayout.addView(layout,0);
        mPositon++;
        if (what != 2) {
        	layout.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
		            final List<ContextMenuItem> list = new ArrayList<ContextMenuItem>();
	            	Pattern pattern = Regex.PHONE_PATTERN;
	            	// Scans the rendered text, not the raw HTML, so what the user sees is what is
	            	// offered.
	            	Matcher m = pattern.matcher(text.getText());
	            	while (m.find()) {
	            		String phone = m.group();
	            		int len = phone.length();
	            		boolean flag = false;
	            		// 至少含 5 位数字才视为电话号码
	            		for (int i=0,j=0; i<len; i++) {
	            			if (Character.isDigit(phone.charAt(i))) {
	            				j++;
	            				// A match counts as a phone number only once five digits have been
	            				// seen; shorter digit runs caught by the pattern are dropped.
	            				if (j>=5) {
	            					flag = true;
	            					break;
	            				}
	            			}
	            		}
	            		if (flag) {
	            			list.add(new ContextMenuItem("添加 " + phone + " 到联系人", phone, "phone"));
	            		}
	            	}
	            	
	            	pattern = Regex.EMAIL_ADDRESS_PATTERN;
	            	m = pattern.matcher(text.getText());
	            	while (m.find()) {
	            		String email = m.group();
	            		list.add(new ContextMenuItem("添加 " + email + " 到联系人", email, "email"));
	            	}
	            	
	            	// Dialog order: the contact entries at 0..size-1, then copy at size, then
	            	// delete at size+1; the click handler relies on this layout.
	            	final int size = list.size();
	            	String[] items = new String[size + 2];
	            	for (int i=0; i<size; i++) {
	            		items[i] = list.get(i).getName();
	            	}
	            	items[size] = "复制消息内容"; 
	            	items[size + 1] = "删除聊天记录"; 
					new AlertDialog.Builder(QQMessageActivity.this).setTitle(R.string.title_choose)
							.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == size) {
								ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
								clipboard.setText(thisMessage);
							} else if (which == size + 1) {
								if (isGroup) {
									mDao.removeGroupMessage(id);
								} else {
									mDao.removeMessage(id);
								}
	            				mLinearLayout.removeView(layout);
							} else {
	            				// The item's action string is the intent extra key and the value
	            				// is its data, opened in the contacts insert-or-edit screen.
	            				String extra = list.get(which).getValue();
	            				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	            				intent.putExtra(list.get(which).getAction(), Uri.decode(extra));
	            				intent.setType("vnd.android.cursor.item/person");
	            				startActivity(intent);
							}
						}
					}).show();
					return true;
				}
        	});
        }
    }

    private Runnable scrollToBottom = new Runnable() {
		public void run() {
			// Scrolls so the bottom of the content lines up with the bottom of the viewport. For
			// example, 1500 px of content in an 800 px view gives a scroll of 700; if the content
			// fits, nothing moves.
			int contentHeight = mLinearLayout.getMeasuredHeight();
			int viewHeight = mScrollView.getHeight();
			int offset = contentHeight - viewHeight;
			if (offset > 0) {
				mScrollView.scrollTo(0,offset);
			}
		}    	
    };
    
    /**
     * Only used to post scrollToBottom onto the UI thread; handleMessage adds nothing.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    	}
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Waits 100 ms on a background thread and then posts the scroll, so it runs after the
        // first layout pass has had time to measure the rows.
        new Thread() {
            public void run() {
				try {
					sleep(100);
					mHandler.post(scrollToBottom);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
        }.start();
    }

    //菜单部分
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_message,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.menu_export_messages:
	            // The progress dialog cannot be cancelled by the user; ExportTask.onPostExecute is
	            // what closes it.
	            mProgressDialog = ProgressDialog.show(this, getText(R.string.title_waiting),
	                getText(R.string.progress_exporting), true);
	            mProgressDialog.setCancelable(false);
	            new ExportTask().execute();
	            break;
	        case R.id.menu_remove_all:
	        	showDialog(DIALOG_CONFIRM);
	        	break;
        }
        return super.onOptionsItemSelected(item);
    }

    //对话框
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_CONFIRM:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_confirm)
					.setMessage(R.string.info_remove_all_messages)
					.setPositiveButton(R.string.button_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								// Deletes every stored message for the current group or buddy and
								// clears the view; mPage and mMaxPage are left unchanged.
								if (isGroup) {
									mDao.removeGroupMessages(mGroupId);
									mLinearLayout.removeAllViews();
								} else {
									mDao.removeMessages(mBuddy);
									mLinearLayout.removeAllViews();
								}
							}
						}
					)
					.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int whichButton) {
							}
						}
					).create();
			break;
		case DIALOG_DATE:
            dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		default:
			dialog = null;
	        break;
		}
		return dialog;
	}
    
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_DATE:
            ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
            break;
        }
    }
    
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
        // The chosen date is stored first. The DAO is then asked for the page holding messages
        // from the start of that day. Only a positive page number causes a jump; otherwise the
        // current page stays on screen.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	mYear = year;
        	mMonth = monthOfYear;
        	mDay = dayOfMonth;
        	
            int page = 0;
        	Calendar c = Calendar.getInstance();
        	c.set(mYear,mMonth,mDay,0,0,0);
        	if (isGroup) {
        		page = mDao.getGroupMessagePage(mGroupId, c.getTimeInMillis());
        	} else {
        		page = mDao.getMessagePage(mBuddy, c.getTimeInMillis());
        	}
        	if (page>0) {
	        	mPage = page;
	        	refreshMessages(mPage);
            	mHandler.post(scrollToBottom);
        	}
        }
    };

    /**
     * Adds one to the month because Calendar months are zero-based. Example: MONTH 0 shows as 1.
     */
    private void updateDisplay() {
        mDateButton.setText(
            new StringBuilder()
                    .append("日期：").append(mYear).append("-")
                    .append(mMonth + 1).append("-")
                    .append(mDay));
    }
    
    // 消息导出的异步类
    private class ExportTask extends AsyncTask<Object, Integer, String> {
        /**
         * Loads the whole history with page argument 0. It then passes it to
         * MessageUtils.exportMessages with type 2 and the group's external id for groups, or type
         * 1 and the buddy id otherwise. The resulting path or null is handed to onPostExecute.
         */
        @Override
        protected String doInBackground(Object... params) {
        	List<QQMessage> list;
        	String path;
        	if (isGroup) {
            	list = mDao.getGroupMessages(mGroupId, 0);
            	path = MessageUtils.exportMessages(mUser, mQQGroup.getExternalId(), list, 2);
        	} else {
            	list = mDao.getMessages(mBuddy, 0);
            	path = MessageUtils.exportMessages(mUser, mBuddy, list, 1);
        	}
            return path;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. It closes the dialog opened in onOptionsItemSelected, then
            // reports the path on success, or an error when the export returned null.
            mProgressDialog.cancel();
            if (result != null) {
                new AlertDialog.Builder(QQMessageActivity.this).setMessage("导出聊天记录成功！\n" + result)
                .setPositiveButton(R.string.button_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                        }
                    }
                ).show();
            } else {
                new AlertDialog.Builder(QQMessageActivity.this).setMessage("导出聊天记录出错！")
                .setPositiveButton(R.string.button_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                        }
                    }
                ).show();
            }
        }
    }
}

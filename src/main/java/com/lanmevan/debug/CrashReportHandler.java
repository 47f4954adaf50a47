/*
 * Installed as the default uncaught exception handler through attach, it turns a crash into a
 * report. It captures the stack trace as text. When QQService has both a user and a chat map and
 * the auto-save preference is on (default true), it saves each open chat's messages through
 * QQMessageDao. It then closes the message database, launches CrashReportActivity with the trace
 * and kills its own process.
 */
package com.lanmevan.debug;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanmevan.QQService;
import com.lanmevan.bean.ChatState;
import com.lanmevan.provider.MessageDB;
import com.lanmevan.provider.QQMessageDao;

import edu.tsinghua.lumaqq.qq.beans.QQUser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
	private Context m_context;

	/**
	 * Replaces the process-wide default handler; the context passed is kept for reading
	 * preferences, opening the DAO and starting the activity.
	 */
	public static void attach(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(context));
	}

	private CrashReportHandler(Context context) {
		m_context = context;
	}

	/**
	 * when aQQ crashes, save open chats and start the CrashReportActivity
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		// get stack trace
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		
		// at least we have @user and @chatstate
		Map<Integer, ChatState> chatStateMap = QQService.mChatStateMap;
		QQUser user = QQService.user;
		if(chatStateMap != null && user != null) {
			// check if we should write data to db
			if(preferences.getBoolean("auto_save_messages_preference", true)) {
				Set<Map.Entry<Integer, ChatState>> chatStates = chatStateMap.entrySet(); 
		        Iterator<Map.Entry<Integer, ChatState>> it = chatStates.iterator();
		        QQMessageDao dao=new QQMessageDao(m_context, user.getQQ());
		        while(it.hasNext()) {
		        	Map.Entry<Integer, ChatState> entry = it.next();
		        	ChatState chatState = entry.getValue();
		        	// Group chats (type 2) go to saveGroupMessages keyed by cluster ID; buddy and
		        	// type 3 chats go to saveMessages keyed by QQ number.
		        	if(chatState.getType()!=2)
		        		dao.saveMessages(chatState.getId(), chatState.getMessages(),false); 
		        	else
		        		dao.saveGroupMessages(chatState.getId(), chatState.getMessages(),false);
		        }
			}
		}
		
		
		// close database
		MessageDB.Close();
		
		// start crash report activity
		Intent intent = new Intent(m_context, CrashReportActivity.class);
		intent.putExtra(CrashReportActivity.EXTRA_STACKTRACE, sw.toString());
		m_context.startActivity(intent);

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}

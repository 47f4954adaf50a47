/*
 * Writes a conversation to an XML file under external storage, one folder per user, split into
 * buddy and group subfolders.
 */
package com.lanmevan.util;

import android.os.Environment;

import com.lanmevan.bean.QQMessage;

import java.io.File;
import java.util.List;

public class MessageUtils {
	private static final String MESSAGES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.aQQData/messages";
	
	/**
	 * 把消息导出成XML文件
	 * @param user 当前用户
	 * @param session 聊天的好友或群
	 * @param messages 消息列表
	 * @param type 1为好友，其他为群
	 * @return 文件路径，写入失败时为null
	 */
	public static String exportMessages(final int user, final int session, List<QQMessage> messages, int type) {
		MessageXmlWriter messageXmlWriter = new MessageXmlWriter(true);
		// Walks the list from its end, so a newest-first list, as the DAO returns, is written
		// oldest first.
		for(int i=messages.size()-1; i>=0; i--) {
			messageXmlWriter.append(messages.get(i));
		}
		String filePath;
		if(type == 1) { // 好友
			String dir = MESSAGES_PATH + "/" + user + "/buddy";
			File dirF = new File(dir);
			if( !dirF.isDirectory() ) { // 不是文件夹，就创建
				dirF.mkdirs();
			}
			// Example: user 10001, session 20002 and type 1 give
			// .../.aQQData/messages/10001/buddy/20002.xml.
			filePath = dir + "/" + session + ".xml";
		}
		else { // 群
			String dir = MESSAGES_PATH + "/" + user + "/group";
			File dirF = new File(dir);
			if( !dirF.isDirectory() ) { // 不是文件夹，就创建
				dirF.mkdirs();
			}
			filePath = dir + "/" + session + ".xml";
		}
		boolean ok = FileUtils.writeFile(filePath, messageXmlWriter.toString());
		// Callers get null when writeFile reports failure, otherwise the full path.
		return ok ? filePath : null;
	}
}

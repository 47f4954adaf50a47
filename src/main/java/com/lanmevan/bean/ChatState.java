/*
 * Holds one conversation's message history and unread count, for a single buddy (type 1), a group
 * (type 2) or a buddy tied to a group ID (type 3). Incoming messages go through addMessage, which
 * appends them, records the send time and, when flagged, raises both this chat's unread count and
 * a static total shared by every ChatState. resetNewMessageCount takes this chat's share back out
 * of that total. An attached ViewHolder has its mMessage text kept in step with the unread count.
 */
package com.lanmevan.bean;

import android.text.format.DateFormat;

import java.util.LinkedList;
import java.util.List;

/**
 * 聊天状态
 *
 */
public class ChatState {
	private QQBuddy buddy = null;
	private QQGroup qqGroup = null;
	private ViewHolder mHolder;
	/**
	 * Set only by the constructors (1 buddy, 2 group, 3 buddy with groupId); getId and getName
	 * branch on it.
	 */
	private int type;
	private boolean isFresh;
	
	public static int currentChatId;

	private List<QQMessage> messageList;
	private int unread;
	/**
	 * Static sum over all chats: addMessage adds to it alongside unread, and resetNewMessageCount
	 * subtracts this chat's unread from it.
	 */
	private static int totalUnread;
	private long updateTime;
	
	private byte[] tempSessionToken;
	private byte[] authInfo;
	private int groupId;//类型为3的时候，必须填写群ID。默认为0
	
	public ChatState(QQBuddy buddy) {
		this.buddy = buddy;
		type = 1;
		messageList = new LinkedList<QQMessage>();
		unread = 0;
		isFresh = true;
	}
	
	public ChatState(QQBuddy buddy, int groupId) {
		this.buddy = buddy;
		messageList = new LinkedList<QQMessage>();
		unread = 0;
		isFresh = true;
		this.groupId = groupId;
		type = 3;
	}

	public ChatState(QQGroup qqGroup) {
		this.qqGroup = qqGroup;
		type = 2;
		messageList = new LinkedList<QQMessage>();
		unread = 0;
		isFresh = true;
	}
	
	public int getUnread() {
		return unread;
	}

	public synchronized void addMessage(QQMessage msg, boolean flag) {
		messageList.add(msg);
		updateTime = msg.getSendTime();
		if (flag) {
			unread++;
			totalUnread++;
			if (mHolder!=null) {
				mHolder.mMessage.setText("("+unread+")");
			}
		}
	}	

	public void  resetNewMessageCount() {
		// With this chat at 3 unread and another at 2, the total drops from 5 to 2; the clamp
		// keeps it at 0 if resetTotalUnread already zeroed it.
		totalUnread -= unread;
		if (totalUnread < 0)
			totalUnread = 0;	
		unread = 0;
		if (mHolder!=null) {
			mHolder.mMessage.setText("("+unread+")");
		}
	}
	
	public int getId() {
		int id;
		switch (type) {
		case 1:
			id = buddy.getQQ();
			break;
		case 2:
			id = qqGroup.getClusterId();
			break;
		case 3:
			id = buddy.getQQ();
			break;
		default:
			id = 0;
			break;
		}
		return id;
	}
	
	public String getNick(){
		return buddy.getNick();
	}

	public List<QQMessage> getMessages() {
		return messageList;
	}

	public String getName() {
		return type == 1 ? buddy.toString() : type == 2 ? qqGroup.toString()
				: buddy.toString();
	}

	public QQBuddy getBuddy() {
		return buddy;
	}

	public void setBuddy(QQBuddy buddy) {
		this.buddy = buddy;
	}

	public void setQQGroup(QQGroup qqGroup) {
		this.qqGroup = qqGroup;
	}

	public int getType() {
		return type;
	}

	public QQGroup getQQGroup() {
		return qqGroup;
	}

	public ViewHolder getHolder() {
		return mHolder;
	}

	public void setHolder(ViewHolder holder) {
		this.mHolder = holder;
	}

	public boolean isFresh() {
		return isFresh;
	}

	public void setFresh(boolean isFresh) {
		this.isFresh = isFresh;
	}

	public String getLastMessage() {
		int n = messageList.size();
		// Returns null on an empty history rather than throwing.
		return n > 0 ? messageList.get(n-1).getMessage() : null ;
	}

	public byte[] getTempSessionToken() {
		return tempSessionToken;
	}

	public void setTempSessionToken(byte[] tempSessionToken) {
		this.tempSessionToken = tempSessionToken;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public byte[] getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(byte[] authInfo) {
		this.authInfo = authInfo;
	}

	public static int getTotalUnread() {
		return totalUnread;
	}

	public static void resetTotalUnread() {
		totalUnread = 0;
	}
	
	public String getUpdateTime() {
		// Before any message is added updateTime is 0, so this formats time 0 in local time.
		return DateFormat.format("kk:mm:ss", updateTime).toString();
	}
	
}

// Stands in for the protocol library's AddFriendAuthResponsePacket.
package edu.tsinghua.lumaqq.qq.packets.out;

import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.packets.OutPacket;

public class AddFriendAuthResponsePacket extends OutPacket {
	private int to;
	private byte action;
	private byte[] authInfo;
	private String message;

	public AddFriendAuthResponsePacket(QQUser user, int to, byte action, byte[] authInfo, String message) {
		super(user, "AddFriendAuthResponsePacket");
		this.to = to;
		this.action = action;
		this.authInfo = authInfo;
		this.message = message;
	}

	public int getTo() {
		return to;
	}

	public byte getAction() {
		return action;
	}

	public byte[] getAuthInfo() {
		return authInfo;
	}

	public String getMessage() {
		return message;
	}
}

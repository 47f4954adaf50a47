// Stands in for the protocol library's out-packet type: a request by name with its arguments.
package edu.tsinghua.lumaqq.qq.packets;

import edu.tsinghua.lumaqq.qq.beans.QQUser;

public class OutPacket extends Packet {
	public String name;
	public Object[] args;
	public int from;

	public OutPacket(QQUser user, String name, Object... args) {
		this.from = user.getQQ();
		this.name = name;
		this.args = args;
	}

	public String getPacketName() {
		return name;
	}
}

// Stands in for the protocol library's FriendChangeStatusPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class FriendChangeStatusPacket extends InPacket {
	public int friendQQ;
	public int userFlag;
	public char clientVersion;
	public byte status;
}

// Stands in for the protocol library's AddFriendExReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class AddFriendExReplyPacket extends InPacket {
	public int friendQQ;
	public byte authCode;
}

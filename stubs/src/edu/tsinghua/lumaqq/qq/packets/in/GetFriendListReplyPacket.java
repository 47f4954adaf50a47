// Stands in for the protocol library's GetFriendListReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import java.util.List;

import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class GetFriendListReplyPacket extends InPacket {
	public List<QQFriend> friends;
	public char position;
}

// Stands in for the protocol library's GetOnlineOpReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import java.util.List;

import edu.tsinghua.lumaqq.qq.beans.FriendOnlineEntry;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class GetOnlineOpReplyPacket extends InPacket {
	public List<FriendOnlineEntry> onlineFriends;
	public boolean finished;
	public int position;
}

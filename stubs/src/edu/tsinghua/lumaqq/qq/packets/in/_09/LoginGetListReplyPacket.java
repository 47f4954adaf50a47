// Stands in for the protocol library's LoginGetListReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in._09;

import java.util.List;

import edu.tsinghua.lumaqq.qq.beans.ClusterInfo;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class LoginGetListReplyPacket extends InPacket {
	public List<QQFriend> friends;
	public List<ClusterInfo> clusters;
	public boolean hasMore;
}

// Stands in for the protocol library's ClusterCommandReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import java.util.List;

import edu.tsinghua.lumaqq.qq.beans.CardStub;
import edu.tsinghua.lumaqq.qq.beans.ClusterInfo;
import edu.tsinghua.lumaqq.qq.beans.Member;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class ClusterCommandReplyPacket extends InPacket {
	public byte replyCode;
	public int clusterId;
	public ClusterInfo info;
	public List<Member> members;
	public boolean hasMore;
	public int nextStart;
	public List<QQFriend> memberInfos;
	public List<CardStub> cardStubs;
	public List<Integer> onlineMembers;
	public byte[] tempSessionToken;
}

// Stands in for the protocol library's FriendDataOpReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import java.util.Map;

import edu.tsinghua.lumaqq.qq.beans.FriendRemark;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class FriendDataOpReplyPacket extends InPacket {
	public boolean hasRemark;
	public FriendRemark remark;
	public Map<Integer, FriendRemark> remarks;
}

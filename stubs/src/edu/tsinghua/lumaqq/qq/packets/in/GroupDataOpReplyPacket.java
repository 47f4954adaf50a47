// Stands in for the protocol library's GroupDataOpReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import java.util.List;

import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class GroupDataOpReplyPacket extends InPacket {
	public List<String> groupNames;
	public List<Integer> groupSeqs;
}

// Stands in for the protocol library's UserPropertyOpReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import java.util.List;

import edu.tsinghua.lumaqq.qq.beans.UserProperty;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class UserPropertyOpReplyPacket extends InPacket {
	public List<UserProperty> properties;
	public boolean finished;
	public char startPosition;
}

// Stands in for the protocol library's GetCustomHeadReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in._09;

import java.util.List;

import edu.tsinghua.lumaqq.qq.beans.CustomHead;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class GetCustomHeadReplyPacket extends InPacket {
	public List<CustomHead> heads;
	public int qq;
	public String host;
	public String imagetype;
	public String filehash;
	public String signstring;
}

// Stands in for the protocol library's GetBuddyInfoReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.beans.ContactInfo;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class GetBuddyInfoReplyPacket extends InPacket {
	public ContactInfo contactInfo;
}

// Stands in for the protocol library's login success reply.
package edu.tsinghua.lumaqq.qq.packets.in._09;

import edu.tsinghua.lumaqq.qq.beans.ContactInfo;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class LoginReplyPacket extends InPacket {
	public ContactInfo contactInfo;
	public byte[] clientKey;
}

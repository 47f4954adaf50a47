// Stands in for the protocol library's LoginVerifyReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in._09;

import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class LoginVerifyReplyPacket extends InPacket {
	public byte replyCode;
	public String replyMessage;
}

// Stands in for the protocol library's LoginRequestReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in._09;

import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class LoginRequestReplyPacket extends InPacket {
	public byte[] pngData;
	public byte[] answerToken;
}

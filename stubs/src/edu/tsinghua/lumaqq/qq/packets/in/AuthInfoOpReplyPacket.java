// Stands in for the protocol library's AuthInfoOpReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class AuthInfoOpReplyPacket extends InPacket {
	public char type;
	public byte[] authInfo;
}

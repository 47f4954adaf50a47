// Stands in for the protocol library's SystemNotificationPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class SystemNotificationPacket extends InPacket {
	public int from;
	public String message;
}

// Stands in for the protocol library's Packet.
package edu.tsinghua.lumaqq.qq.packets;

import java.io.Serializable;

public class Packet implements Serializable {
	public int command;
	public int sequence;

	public String getPacketName() {
		return getClass().getSimpleName();
	}
}

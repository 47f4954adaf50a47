// Stands in for the protocol library's InPacket.
package edu.tsinghua.lumaqq.qq.packets;

public class InPacket extends Packet {
}

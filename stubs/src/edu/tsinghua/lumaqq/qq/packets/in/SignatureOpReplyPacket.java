// Stands in for the protocol library's SignatureOpReplyPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import java.util.List;

import edu.tsinghua.lumaqq.qq.beans.Signature;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class SignatureOpReplyPacket extends InPacket {
	public int nextQQ;
	public List<Signature> signatures;
}

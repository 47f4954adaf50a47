// Stands in for the protocol library's ReceiveIMPacket.
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.beans.ClusterIM;
import edu.tsinghua.lumaqq.qq.beans.NormalIM;
import edu.tsinghua.lumaqq.qq.beans.NormalIMHeader;
import edu.tsinghua.lumaqq.qq.beans.ReceiveIMHeader;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

public class ReceiveIMPacket extends InPacket {
	public ReceiveIMHeader header;
	public NormalIMHeader normalHeader;
	public NormalIM normalIM;
	public int clusterId;
	public ClusterIM clusterIM;
	public int signatureOwner;
	public String signature;
}

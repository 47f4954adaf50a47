// Stands in for the protocol library's ClusterGetTempSessionPacket.
package edu.tsinghua.lumaqq.qq.packets.out._09;

import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.packets.OutPacket;

public class ClusterGetTempSessionPacket extends OutPacket {
	private int buddyQQ;
	private int clusterId;

	public ClusterGetTempSessionPacket(QQUser user) {
		super(user, "ClusterGetTempSessionPacket");
	}

	public int getBuddyQQ() {
		return buddyQQ;
	}

	public void setBuddyQQ(int buddyQQ) {
		this.buddyQQ = buddyQQ;
	}

	public int getClusterId() {
		return clusterId;
	}

	public void setClusterId(int clusterId) {
		this.clusterId = clusterId;
	}
}

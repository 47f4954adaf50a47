// Stands in for the protocol library's ChangeStatusPacket.
package edu.tsinghua.lumaqq.qq.packets.out;

import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.packets.OutPacket;

public class ChangeStatusPacket extends OutPacket {
	private byte status;
	private boolean showFakeCam;

	public ChangeStatusPacket(QQUser user) {
		super(user, "ChangeStatusPacket");
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public boolean isShowFakeCam() {
		return showFakeCam;
	}

	public void setShowFakeCam(boolean showFakeCam) {
		this.showFakeCam = showFakeCam;
	}
}

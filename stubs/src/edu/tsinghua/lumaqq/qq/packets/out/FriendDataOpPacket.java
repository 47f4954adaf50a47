// Stands in for the protocol library's FriendDataOpPacket (remark upload).
package edu.tsinghua.lumaqq.qq.packets.out;

import edu.tsinghua.lumaqq.qq.beans.FriendRemark;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.packets.OutPacket;

public class FriendDataOpPacket extends OutPacket {
	private int qq;
	private FriendRemark remark;

	public FriendDataOpPacket(QQUser user, int qq, FriendRemark remark) {
		super(user, "FriendDataOpPacket");
		this.qq = qq;
		this.remark = remark;
	}

	public int getQQ() {
		return qq;
	}

	public FriendRemark getRemark() {
		return remark;
	}
}

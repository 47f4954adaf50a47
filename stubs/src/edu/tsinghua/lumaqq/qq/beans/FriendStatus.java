// Stands in for the protocol library's FriendStatus.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class FriendStatus implements Serializable {
	public int qqNum;
	public byte status;
	public char clientVersion;
}

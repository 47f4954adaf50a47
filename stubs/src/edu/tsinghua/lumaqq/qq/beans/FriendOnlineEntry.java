// Stands in for the protocol library's FriendOnlineEntry.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class FriendOnlineEntry implements Serializable {
	public FriendStatus status;
	public int userFlag;
}

// Stands in for the protocol library's QQFriend.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class QQFriend implements Serializable {
	public int qqNum;
	public int head;
	public int age;
	public byte gender;
	public String nick;
	public int userFlag;
	public int group;
}

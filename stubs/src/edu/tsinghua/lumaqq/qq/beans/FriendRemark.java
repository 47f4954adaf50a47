// Stands in for the protocol library's FriendRemark.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class FriendRemark implements Serializable {
	public int qq;
	public String name;
	public String mobile;
	public String telephone;
	public String address;
	public String email;
	public String zipcode;
	public String note;
}

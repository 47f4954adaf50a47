// Stands in for the protocol library's ContactInfo.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class ContactInfo implements Serializable {
	public int qq;
	public String nick;
	public int head;
	public int age;
	public byte gender;
	public String birthday;
	public String mobile;
	public String telephone;
	public String address;
	public String email;
	public String zipcode;
	public String country;
	public String province;
	public String city;
	public int userFlag;
}

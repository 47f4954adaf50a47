// Stands in for the protocol library's Member.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class Member implements Serializable {
	public int qq;
	public int organization;
	public byte role;
}

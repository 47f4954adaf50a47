// Stands in for the protocol library's NormalIMHeader.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class NormalIMHeader implements Serializable {
	public int sender;
	public int type;
	public long sendTime;
}

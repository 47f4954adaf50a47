// Stands in for the protocol library's ReceiveIMHeader.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class ReceiveIMHeader implements Serializable {
	public int type;
}

// Stands in for the protocol library's CustomHead.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class CustomHead implements Serializable {
	public int qq;
}

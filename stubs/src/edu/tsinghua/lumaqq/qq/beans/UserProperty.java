// Stands in for the protocol library's UserProperty.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class UserProperty implements Serializable {
	public int qq;
	public boolean customHead;
}

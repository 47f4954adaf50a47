// Stands in for the protocol library's CardStub.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class CardStub implements Serializable {
	public int qq;
	public String name;
}

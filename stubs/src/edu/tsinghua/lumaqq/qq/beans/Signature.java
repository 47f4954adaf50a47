// Stands in for the protocol library's Signature.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class Signature implements Serializable {
	public int qq;
	public String sig;
}

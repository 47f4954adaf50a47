// Stands in for the protocol library's QQFace: face number to the name of its picture.
package edu.tsinghua.lumaqq.qq;

public class QQFace {
	public static String getFaceName(int face) {
		return String.format("e%03d", face);
	}
}

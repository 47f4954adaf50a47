// Stands in for the protocol library's NormalIM.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;
import java.util.List;

public class NormalIM implements Serializable {
	public List<ImMessage> messages;
	public byte replyType;
}

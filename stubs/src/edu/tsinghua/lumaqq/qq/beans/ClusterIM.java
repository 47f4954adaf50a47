// Stands in for the protocol library's ClusterIM.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;
import java.util.List;

public class ClusterIM implements Serializable {
	public int externalId;
	public int sender;
	public long sendTime;
	public List<ImMessage> messages;
}

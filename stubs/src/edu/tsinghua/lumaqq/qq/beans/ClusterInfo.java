// Stands in for the protocol library's ClusterInfo.
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;

public class ClusterInfo implements Serializable {
	public int clusterId;
	public int externalId;
	public String name;
	public byte type;
	public int creator;
	public byte authType;
	public int category;
	public int oldCategory;
	public int versionId;
	public String description;
	public String notice;
	public String unknownId;
	public byte status;
}

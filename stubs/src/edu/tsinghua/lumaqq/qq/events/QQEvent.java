// Stands in for the protocol library's QQEvent.
package edu.tsinghua.lumaqq.qq.events;

import java.io.Serializable;

public class QQEvent implements Serializable {
	public int type;
	public int operation;
	private Object source;

	public QQEvent(Object source, int type) {
		this.source = source;
		this.type = type;
	}

	public Object getSource() {
		return source;
	}
}

// Stands in for the protocol library's IQQListener.
package edu.tsinghua.lumaqq.qq.events;

public interface IQQListener {
	void qqEvent(QQEvent e);
}

package com.lanmevan.util;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.lanmevan.bean.QQMessage;

/**
 * 把消息写成XML文档
 */
public class MessageXmlWriter {
	private StringBuilder mXml = new StringBuilder();
	private boolean mIndent;

	/**
	 * @param indent 是否每条消息另起一行并缩进
	 */
	public MessageXmlWriter(boolean indent) {
		mIndent = indent;
	}

	public void append(QQMessage message) {
		mXml.append(mIndent ? "\n\t" : "").append("<message sender=\"").append(message.getSender())
				.append("\" time=\"").append(DateFormat.format("yyyy-MM-dd kk:mm:ss", message.getSendTime()))
				.append("\">").append(TextUtils.htmlEncode(HtmlUtils.encodeCesToChars(message.getMessage()))).append("</message>");
	}

	@Override
	public String toString() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<messages>" + mXml + (mIndent ? "\n" : "") + "</messages>\n";
	}
}

// Stands in for the protocol library's ImMessage: a text part (type 1) or a face part (type 2).
package edu.tsinghua.lumaqq.qq.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImMessage implements Serializable {
	private static final Pattern FACE = Pattern.compile("/e(0\\d\\d|10[0-4])");
	private final int type;
	private final int face;
	private final String text;

	private ImMessage(int type, int face, String text) {
		this.type = type;
		this.face = face;
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public int getFace() {
		return face;
	}

	public String toString() {
		return text;
	}

	public static List<ImMessage> split(String text) {
		List<ImMessage> list = new ArrayList<ImMessage>();
		Matcher m = FACE.matcher(text);
		int i = 0;
		while (m.find()) {
			if (m.start() > i)
				list.add(new ImMessage(1, 0, text.substring(i, m.start())));
			list.add(new ImMessage(2, Integer.parseInt(m.group(1)), m.group()));
			i = m.end();
		}
		if (i < text.length())
			list.add(new ImMessage(1, 0, text.substring(i)));
		return list;
	}
}

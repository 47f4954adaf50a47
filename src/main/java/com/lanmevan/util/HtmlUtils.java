package com.lanmevan.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
	private static final Pattern CES = Pattern.compile("&#(\\d+);");

	/**
	 * 把Html.toHtml的字符实体还原成字符，只留下表情的img标签
	 * @param html
	 * @return
	 */
	public static String encodeCesToChars(String html) {
		html = html.replaceAll("<br>", "\n").replaceAll("<(?!img )[^>]*>", "");
		Matcher m = CES.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
		m.appendTail(sb);
		return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&nbsp;", " ").replace("&amp;", "&");
	}
}

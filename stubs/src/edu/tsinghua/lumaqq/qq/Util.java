// Stands in for the protocol library's Util (UTF-8 texts, hex dump).
package edu.tsinghua.lumaqq.qq;

import java.nio.charset.StandardCharsets;

public class Util {
	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String getString(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	public static String convertByteToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X ", x));
		return sb.toString().trim();
	}
}

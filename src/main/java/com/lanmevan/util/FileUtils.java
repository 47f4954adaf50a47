package com.lanmevan.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtils {
	/**
	 * 把字符串以UTF-8写入文件
	 * @return 是否写入成功
	 */
	public static boolean writeFile(String path, String content) {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			out.write(content);
			out.close();
			return true;
		} catch (IOException e) {
			Log.e("aQQ", e.toString());
			return false;
		}
	}
}

package com.lanmevan.util;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * 电话号码与邮件地址的正则
 */
public class Regex {
	public static final Pattern PHONE_PATTERN = Patterns.PHONE;
	public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
}

package com.lanmevan.bean;

/**
 * 消息长按菜单项
 *
 */
public class ContextMenuItem {
	private String name;
	private String value;
	private String action;

	public ContextMenuItem(String name, String value, String action) {
		this.name = name;
		this.value = value;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getAction() {
		return action;
	}
}

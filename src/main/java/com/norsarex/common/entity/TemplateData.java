/*
 * One template parameter with its value and color, both fixed by the constructor; MessageData and
 * WechatMessage map names to these.
 */
package com.norsarex.common.entity;

/**
 * 模板参数：取值与显示颜色
 */
public class TemplateData {

	private String value;

	private String color;

	public TemplateData(String value, String color) {
		this.value = value;
		this.color = color;
	}

	public String getValue() {
		return value;
	}

	public String getColor() {
		return color;
	}
}

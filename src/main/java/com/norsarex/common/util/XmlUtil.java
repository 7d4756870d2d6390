/*
 * Builds a flat XML string from a map, with one element per entry named by its key and holding the
 * value's escaped text.
 */
package com.norsarex.common.util;

import java.util.Map;

/**
 * XML工具
 */
public class XmlUtil {

	/**
	 * 将属性写为 &lt;attributes&gt;&lt;KEY&gt;value&lt;/KEY&gt;...&lt;/attributes&gt;
	 */
	public static String toXML(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder("<attributes>");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			sb.append('<').append(entry.getKey()).append('>');
			sb.append(escape(String.valueOf(entry.getValue())));
			sb.append("</").append(entry.getKey()).append('>');
		}
		return sb.append("</attributes>").toString();
	}

	private static String escape(String value) {
		// The ampersand is replaced first, so the entities added for < and > are not escaped
		// again: "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

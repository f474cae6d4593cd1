/*
 * Serializes a CommonData tree into XML text with a UTF-8 declaration, one element per line. The
 * public entry point expects a wrapper whose single child is the document root. The private
 * overload recurses depth-first, writing the attributes and then either nested children, a text
 * value, or a self-closing tag. Attribute values and text pass through replaceXML for entity
 * escaping.
 */
package com.dc.util.xml;

import java.util.Iterator;

/**
 * 将CommonData对象转化为字符串.不需要其它的转换。
 */
public final class CommonDataHelper {

	public static String toXMLString(CommonData data) {
		StringBuffer buff = new StringBuffer(256);
		String encode = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		// Any other child count, including zero, yields only the declaration line.
		if (data.childCount() == 1) {
			buff.append(encode);
			toXMLString(data.getChild(0), buff);
			return buff.toString();
		} else {
			return encode;
		}
	}

	private static void toXMLString(CommonData data, StringBuffer buff) {
		String name = data.getName();
		// The value must be a String or null, and it is ignored whenever the node has children.
		String value = (String) data.getValue();
		buff.append("<").append(name);
		Iterator it = data.attributeNames();
		while (it.hasNext()) {
			String key = (String) it.next();
			String attrValue = replaceXML(data.getAttribute(key));
			buff.append(" ").append(key).append("=\"").append(attrValue).append(
					"\"");
		}
		// 判断是否有子元素
		int count = data.childCount();
		if (count > 0) {
			buff.append(">\n");
			for (int i = 0; i < count; i++) {
				CommonData child = data.getChild(i);
				toXMLString(child, buff);
			}
			buff.append("</").append(name).append(">\n");
		} else {
			if ((value != null) && (value.length() > 0)) {
				value = replaceXML(value);
				buff.append(">").append(value);
				buff.append("</").append(name).append(">\n");
			} else {
				buff.append("/>\n");
			}
		}
	}

	/**
	 * Order matters: & is escaped first, so the & inside entities inserted for later characters is
	 * not escaped again.
	 */
	private static String[][] tmp = { { "&", "&amp;" }, { "<", "&lt;" },
			{ ">", "&gt;" }, { "'", "&apos;" }, { "\"", "&quot;" } };

	/**
	 * 将value值作替换，符合人们的规定 变成XML格式
	 */
	private static String replaceXML(String value) {
		// First turns existing entities such as "&amp;" into "#amp;", then escapes, then restores
		// them, so already-escaped text is not escaped twice. For example, "a&amp;<" → "a#amp;<" →
		// "a&amp;&lt;".
		String st = "";
		for (int i = 0; i < tmp.length; i++) {
			st = tmp[i][1].replace('&', '#');
			value = value.replaceAll(tmp[i][1], st);
		}
		for (int i = 0; i < tmp.length; i++) {
			st = tmp[i][1].replace('&', '#');
			// 把各种特殊字符变成xml需要的新字符串
			value = value.replaceAll(tmp[i][0], tmp[i][1]);
			// 把新字符串变成我们的
			value = value.replaceAll(st, tmp[i][1]);
		}
		return value;
	}

}

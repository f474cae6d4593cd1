// Stand-in for the platform's generic XML node: a name, a text value, attributes and child nodes.
package com.dc.util.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CommonDataHelper writes a holder node whose single child is the document element.
 */
public class CommonData {

	private String name;

	private Object value;

	/**
	 * Attributes keep the order they were set in.
	 */
	private Map attributes = new LinkedHashMap();

	private List children = new ArrayList();

	public CommonData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public Iterator attributeNames() {
		return attributes.keySet().iterator();
	}

	public void addChild(CommonData child) {
		children.add(child);
	}

	public int childCount() {
		return children.size();
	}

	public CommonData getChild(int index) {
		return (CommonData) children.get(index);
	}
}

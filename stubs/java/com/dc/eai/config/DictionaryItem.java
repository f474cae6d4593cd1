// Stand-in for the platform's data dictionary entry: the type, length and scale of a named field.
package com.dc.eai.config;

import com.dc.eai.data.FieldType;

public class DictionaryItem {

	private String name;

	private FieldType type;

	private int length;

	private int scale;

	public DictionaryItem(String name, FieldType type, int length, int scale) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.scale = scale;
	}

	public String getName() {
		return name;
	}

	public FieldType getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public int getScale() {
		return scale;
	}

	public String toString() {
		return name + "=" + type + "," + length + "," + scale;
	}
}

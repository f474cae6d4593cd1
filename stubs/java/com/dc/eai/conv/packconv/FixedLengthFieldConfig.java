// Stand-in for the platform's layout entry of a fixed-length message: one field name and its length in characters.
package com.dc.eai.conv.packconv;

public class FixedLengthFieldConfig {

	public static final int REST = -1;

	private String name;

	private int length = REST;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Length in characters; REST (the default, no length given) takes the rest of the message.
	 */
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}

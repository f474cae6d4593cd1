// Stand-in for the platform's fixed-length layout: the fields of one message part, in order.
package com.dc.eai.conv.packconv;

import java.util.ArrayList;
import java.util.List;

public class FixedLengthIOConfig {

	private List<FixedLengthFieldConfig> fields = new ArrayList<FixedLengthFieldConfig>();

	public void addField(FixedLengthFieldConfig field) {
		fields.add(field);
	}

	public List<FixedLengthFieldConfig> getFields() {
		return fields;
	}
}

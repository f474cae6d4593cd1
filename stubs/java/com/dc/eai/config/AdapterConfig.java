// Stand-in for the platform's adapter settings: named string attributes of a connector or adapter.
package com.dc.eai.config;

import java.util.HashMap;
import java.util.Map;

public class AdapterConfig {

	private Map<String, String> attributes = new HashMap<String, String>();

	public AdapterConfig() {
	}

	/**
	 * The value, or null when the attribute is absent.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}
}

// Stand-in for the platform's web servlet mapping: one ActionServlet, its URL pattern, Dispatcher class and config map.
package com.dc.frame.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServletMapping {

	private String name;

	private String path;

	private String dispatcher;

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The servlet URL pattern, e.g. "*.do".
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(String dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * The Dispatcher's config map.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}
}

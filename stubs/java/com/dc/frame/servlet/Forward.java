// Stand-in for the platform's web forward: a named target path of the actions file.
package com.dc.frame.servlet;

public class Forward {

	private String name;

	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The context-relative path the request is forwarded to; empty for none.
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}

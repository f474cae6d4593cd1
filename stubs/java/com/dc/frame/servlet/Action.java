// Stand-in for the platform's web action: one entry of the actions file, a name and the class that handles it.
package com.dc.frame.servlet;

public class Action {

	private String name;

	private String className;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Empty or null when the dispatcher itself handles the action.
	 */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}

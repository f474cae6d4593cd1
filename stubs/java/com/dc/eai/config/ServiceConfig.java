// Stand-in for the platform's service settings.
package com.dc.eai.config;

public class ServiceConfig {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

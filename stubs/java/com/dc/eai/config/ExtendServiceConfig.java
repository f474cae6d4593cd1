// Stand-in for the platform's settings of an extend service: the class that implements it.
package com.dc.eai.config;

public class ExtendServiceConfig extends ServiceConfig {

	private String implClassName;

	public String getImplClassName() {
		return implClassName;
	}

	public void setImplClassName(String implClassName) {
		this.implClassName = implClassName;
	}
}

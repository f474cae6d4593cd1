// Stand-in for the platform's tran settings: tran name, the service component that serves it, and its message layouts.
package com.dc.eai.config;

public class TranConfig {

	private String name;

	private String serviceName;

	private PackageConfig request = new PackageConfig();

	private PackageConfig response = new PackageConfig();

	private PackageConfig error = new PackageConfig();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The component name of the service.
	 */
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * The request body, after the channel's header.
	 */
	public PackageConfig getRequest() {
		return request;
	}

	public void setRequest(PackageConfig request) {
		this.request = request;
	}

	/**
	 * The reply to a successful service result.
	 */
	public PackageConfig getResponse() {
		return response;
	}

	public void setResponse(PackageConfig response) {
		this.response = response;
	}

	/**
	 * The reply to an error result.
	 */
	public PackageConfig getError() {
		return error;
	}

	public void setError(PackageConfig error) {
		this.error = error;
	}
}

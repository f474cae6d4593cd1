// Stand-in for the platform's service result: the output data, a status and the exception the service ended with, if any.
package com.dc.eai.service;

import com.dc.eai.data.CompositeData;

public class ServiceResult {

	private CompositeData output;

	private ServiceResultStatus status;

	private Exception exception;

	public ServiceResult() {
	}

	public CompositeData getOutput() {
		return output;
	}

	public void setOutput(CompositeData output) {
		this.output = output;
	}

	/**
	 * Null until set.
	 */
	public ServiceResultStatus status() {
		return status;
	}

	public void setStatus(ServiceResultStatus status) {
		this.status = status;
	}

	/**
	 * Null unless the service set one.
	 */
	public Exception exception() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}

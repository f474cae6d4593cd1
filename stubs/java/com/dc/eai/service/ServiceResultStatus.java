// Stand-in for the platform's service result status: SUCCESS or ERROR, each with a numeric value.
package com.dc.eai.service;

/**
 * Compared by identity.
 */
public final class ServiceResultStatus {

	public static final ServiceResultStatus SUCCESS = new ServiceResultStatus("SUCCESS", 0);

	public static final ServiceResultStatus ERROR = new ServiceResultStatus("ERROR", 1);

	private final String name;

	private final int value;

	private ServiceResultStatus(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return name;
	}
}

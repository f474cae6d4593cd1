// Stand-in for the platform's message part settings: a package mode and the layout its converter reads.
package com.dc.eai.config;

/**
 * Used for channel headers and for a tran's request, response and error. The default is an
 * empty fixed-length part.
 */
public class PackageConfig {

	private String packageMode = "fixed";

	private Object ioConfig;

	public String getPackageMode() {
		return packageMode;
	}

	public void setPackageMode(String packageMode) {
		this.packageMode = packageMode;
	}

	/**
	 * The layout, e.g. a FixedLengthIOConfig for "fixed"; null means no fields.
	 */
	public Object getIOConfig() {
		return ioConfig;
	}

	public void setIOConfig(Object ioConfig) {
		this.ioConfig = ioConfig;
	}
}

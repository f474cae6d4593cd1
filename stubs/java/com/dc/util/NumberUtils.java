// Stand-in for the platform's number helpers: reads the integer settings of adapters and connectors.
package com.dc.util;

public final class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * An absent or blank setting counts as 0; other text must be a decimal integer, spaces around
	 * it allowed.
	 */
	public static int intValue(String value) {
		if (value == null || value.trim().length() == 0)
			return 0;
		return Integer.parseInt(value.trim());
	}
}

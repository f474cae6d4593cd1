// Stand-in for the platform's string helpers: byte rendering for logs and an exact splitter.
package com.dc.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Renders bytes for a log line: decoded with the platform charset, as the messages are, with
	 * control characters shown as \xNN so binary data stays on one line.
	 */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null)
			return "null";
		String text = new String(bytes);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isISOControl(c))
				sb.append("\\x").append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Splits at every occurrence of delim, keeping empty tokens: "a::b" gives "a", "" and "b", and
	 * "" gives one empty token. A null string gives no tokens.
	 */
	public static String[] splitCompletely(String str, String delim) {
		if (str == null)
			return new String[0];
		List tokens = new ArrayList();
		int from = 0;
		int p;
		while ((p = str.indexOf(delim, from)) >= 0) {
			tokens.add(str.substring(from, p));
			from = p + delim.length();
		}
		tokens.add(str.substring(from));
		return (String[]) tokens.toArray(new String[tokens.size()]);
	}
}

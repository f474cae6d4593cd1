// Stand-in for the platform's message catalogue: an optional <Class>.properties beside each class.
package com.dc.util;

import java.io.InputStream;
import java.util.Properties;

public class Message {

	private final Properties texts = new Properties();

	private Message() {
	}

	/** Never throws: it runs in static initializers of exception classes. */
	public static Message getInstance(Class<?> owner) {
		Message m = new Message();
		try (InputStream in = owner.getResourceAsStream(owner.getSimpleName() + ".properties")) {
			if (in != null) {
				m.texts.load(in);
			}
		} catch (Throwable e) {
			// no catalogue: codes stand for themselves
		}
		return m;
	}

	/** The text for the code, or the code itself when none is configured. */
	public String getMessage(String code) {
		return code == null ? null : texts.getProperty(code, code);
	}
}

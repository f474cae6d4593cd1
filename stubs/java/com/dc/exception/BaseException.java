// Stand-in for the platform's base exception: an unchecked exception with an error code and scenes.
package com.dc.exception;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errCode;

	private final Map<String, Object> scenes = new LinkedHashMap<String, Object>();

	public BaseException(String errCode) {
		this(errCode, (String) null);
	}

	public BaseException(String errCode, String msg) {
		super(msg);
		this.errCode = errCode;
	}

	public BaseException(String errCode, Throwable cause) {
		super(cause);
		this.errCode = errCode;
	}

	public String errCode() {
		return errCode;
	}

	public void addScene(String name, Object value) {
		scenes.put(name, value);
		if (value instanceof Throwable && getCause() == null) {
			initCause((Throwable) value);
		}
	}

	public Map<String, Object> getScenes() {
		return scenes;
	}

	/** Falls back to the error code, which several callers use to carry the text. */
	public String getMessage() {
		String m = super.getMessage();
		return m != null && getCause() == null ? m : m == null ? errCode : errCode + ": " + m;
	}
}

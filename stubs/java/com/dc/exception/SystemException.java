// Stand-in for the platform's system-level exception.
package com.dc.exception;

public class SystemException extends BaseException {

	private static final long serialVersionUID = 1L;

	public SystemException(String errCode) {
		super(errCode);
	}

	public SystemException(String errCode, Throwable cause) {
		super(errCode, cause);
	}
}

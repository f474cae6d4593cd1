// Stand-in for the platform's adapter exception: unchecked, wraps the cause of a failed connect.
package com.dc.eai.adapter;

import com.dc.exception.BaseException;

public class AdapterConnectException extends BaseException {

	private static final long serialVersionUID = 1L;

	public AdapterConnectException(Throwable cause) {
		super("adapter_connect_error", cause);
	}
}

// Stand-in for the platform's adapter exception: unchecked, wraps the cause of a failed close.
package com.dc.eai.adapter;

import com.dc.exception.BaseException;

public class AdapterCloseException extends BaseException {

	private static final long serialVersionUID = 1L;

	public AdapterCloseException(Throwable cause) {
		super("adapter_close_error", cause);
	}
}

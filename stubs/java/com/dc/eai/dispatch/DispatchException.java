// Stand-in for the platform's dispatcher exception: an error code raised by a named dispatcher.
package com.dc.eai.dispatch;

import com.dc.exception.BaseException;

public class DispatchException extends BaseException {

	private static final long serialVersionUID = 1L;

	public DispatchException(String dispatcherName, String errCode) {
		super(errCode);
		addScene("dispatcher", dispatcherName);
	}
}

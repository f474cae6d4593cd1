// Stand-in for the platform's transaction exception: unchecked, raised when a tran cannot unpack or pack its data.
package com.dc.eai.channel;

import com.dc.exception.BaseException;

/**
 * Deliberately not a ChannelException: the dispatcher catches the two separately.
 */
public class TranException extends BaseException {

	private static final long serialVersionUID = 1L;

	public TranException(String errCode) {
		super(errCode);
	}

	public TranException(String errCode, Throwable cause) {
		super(errCode, cause);
	}
}

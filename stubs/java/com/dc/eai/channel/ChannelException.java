// Stand-in for the platform's channel exception: unchecked, raised when a channel cannot identify or read a request.
package com.dc.eai.channel;

import com.dc.exception.BaseException;

public class ChannelException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ChannelException(String errCode) {
		super(errCode);
	}

	public ChannelException(String errCode, String msg) {
		super(errCode, msg);
	}

	public ChannelException(String errCode, Throwable cause) {
		super(errCode, cause);
	}
}

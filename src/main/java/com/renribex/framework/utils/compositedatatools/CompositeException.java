/*
 * Exception for packing or splitting failures; the one-argument form treats its argument as an
 * error code and looks up the error text from this class's Message.
 */
package com.renribex.framework.utils.compositedatatools;

import com.dc.exception.BaseException;
import com.dc.util.Message;

/**
 * 报文拆分或打包出错时，抛出此异常
 */
public class CompositeException extends BaseException {

	private static final long serialVersionUID = 1L;
	private static final Message msg = Message
			.getInstance(CompositeException.class);

	public CompositeException(String errCode) {
		super(errCode, msg.getMessage(errCode));
	}

	public CompositeException(String errCode, Throwable e) {
		super(errCode, e);
	}
}

/*
 * Database exception whose error code gets a "database." prefix, while the message text is looked
 * up with the unprefixed code.
 */
package com.renribex.framework.utils.compositedatatools;

import com.dc.exception.BaseException;
import com.dc.util.Message;

public class DBException extends BaseException {

	private static final Message msg = Message.getInstance(DBException.class);

	public DBException(String errCode) {
		super("database." + errCode, msg.getMessage(errCode));
	}

	public DBException(String errCode, Throwable e) {
		super("database." + errCode, e);
	}
}

/*
 * Exception built from an error code. The one-argument form passes the code alone to
 * BaseException, while the two-argument form also looks up message text for the code and records
 * the cause with addScene.
 */
package com.renribex.framework.security;

import com.dc.exception.BaseException;
import com.dc.util.Message;

public class SecurityNormalException extends BaseException
{

	private static final long serialVersionUID = 1L;
	private static Message msg = Message.getInstance(SecurityNormalException.class);

	public SecurityNormalException(String errCode) 
	{
		super(errCode);
	}

	public SecurityNormalException(String errCode,Throwable e) {
		super(errCode, msg.getMessage(errCode));
		addScene(errCode, e);
	}


}

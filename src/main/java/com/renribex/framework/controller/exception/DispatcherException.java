/*
 * Carries a dispatch error code, such as ERROR_3001, ERROR_3018 or ERROR_3019, optionally with its
 * cause, to BaseException.
 */
package com.renribex.framework.controller.exception;

import com.dc.exception.BaseException;

/**
 * 调度异常，错误码原样返回(如 ERROR_3017)
 */
public class DispatcherException extends BaseException
{
	private static final long serialVersionUID = 1L;

	public DispatcherException(String errCode)
	{
		super(errCode);
	}

	public DispatcherException(String errCode, Throwable e)
	{
		super(errCode, e);
	}
}

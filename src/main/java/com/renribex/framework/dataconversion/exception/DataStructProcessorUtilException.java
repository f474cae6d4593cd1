/*
 * Carries an error code from the data structure processor, such as ERROR_3017 for an unregistered
 * service, optionally with its cause.
 */
package com.renribex.framework.dataconversion.exception;

import com.dc.exception.BaseException;

/**
 * 数据结构处理器异常
 */
public class DataStructProcessorUtilException extends BaseException
{
	private static final long serialVersionUID = 1L;

	public DataStructProcessorUtilException(String errCode)
	{
		super(errCode);
	}

	public DataStructProcessorUtilException(String errCode, Throwable e)
	{
		super(errCode, e);
	}
}

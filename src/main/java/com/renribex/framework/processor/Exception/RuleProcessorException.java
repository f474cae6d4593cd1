/*
 * Carries a rule processor error code, such as ERROR_5001 for an unconfigured or unreadable
 * transaction, optionally with its cause.
 */
package com.renribex.framework.processor.Exception;

import com.dc.exception.BaseException;

/**
 * 规则处理器异常
 */
public class RuleProcessorException extends BaseException
{
	private static final long serialVersionUID = 1L;

	public RuleProcessorException(String errCode)
	{
		super(errCode);
	}

	public RuleProcessorException(String errCode, Throwable e)
	{
		super(errCode, e);
	}
}

package com.renribex.framework.flux.exception;

import com.dc.exception.BaseException;

/**
 * 流量控制异常: ERROR_7000 拒绝, ERROR_7001 申请异常, ERROR_7002 释放失败
 */
public class FluxException extends BaseException
{
	private static final long serialVersionUID = 1L;

	public FluxException(String errCode)
	{
		super(errCode);
	}
}

/*
 * Prefixes each error code with "UnPackXML.", so "ERROR_6000" becomes "UnPackXML.ERROR_6000"; the
 * exception is unchecked, since callers throw it undeclared.
 */
package com.renribex.framework.controller.util;

import com.dc.exception.BaseException;

/**
 * xml解析异常
 */
//CHECKSTYLE:OFF
public class UnPackXMLException extends BaseException
{
	private static final long serialVersionUID = 1L;

	public UnPackXMLException(String errCode, Throwable e)
	{
		super("UnPackXML." + errCode, e);
	}

	public UnPackXMLException(String errCode)
	{
		super("UnPackXML." + errCode);
	}
}

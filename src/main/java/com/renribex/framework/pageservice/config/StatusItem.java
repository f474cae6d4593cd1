/*
 * Immutable name and value pair, forming one status entry of a page control.
 */
package com.renribex.framework.pageservice.config;

/**
 * 页面控件状态项
 */
public class StatusItem
{
	private String name;

	private String value;

	public StatusItem(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}

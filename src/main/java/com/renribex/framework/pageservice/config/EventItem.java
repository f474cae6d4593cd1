/*
 * Immutable pair of an action and its type, forming one event entry of a page control.
 */
package com.renribex.framework.pageservice.config;

/**
 * 页面控件事件项
 */
public class EventItem
{
	private String action;

	private String type;

	public EventItem(String action, String type)
	{
		this.action = action;
		this.type = type;
	}

	public String getAction()
	{
		return action;
	}

	public String getType()
	{
		return type;
	}
}

/*
 * Holds one control's ID and a mutable list of its EventItem entries, which readers fill in place
 * through getItems.
 */
package com.renribex.framework.pageservice.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个页面控件的事件配置
 */
public class CtrlEventConfig
{
	private String controlID;

	private List items = new ArrayList();

	public CtrlEventConfig(String controlID)
	{
		this.controlID = controlID;
	}

	public String getControlID()
	{
		return controlID;
	}

	public List getItems()
	{
		return items;
	}
}

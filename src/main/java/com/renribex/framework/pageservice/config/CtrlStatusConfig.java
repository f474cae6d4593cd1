/*
 * Holds one control's ID and a mutable list of its StatusItem entries, which readers fill in place
 * through getItems.
 */
package com.renribex.framework.pageservice.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个页面控件的状态配置
 */
public class CtrlStatusConfig
{
	private String controlID;

	private List items = new ArrayList();

	public CtrlStatusConfig(String controlID)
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

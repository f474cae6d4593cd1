/*
 * Holds one page's settings. The scalar values are fixed at construction, while the script, status
 * and event lists start empty and are filled in place through the live lists the getters return.
 * Both PageServiceManager and RuleProcessorImp build instances this way.
 */
package com.renribex.framework.pageservice.config;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面服务配置: 所属模块、描述、初始化服务、页面内容、脚本和控件的状态、事件配置
 */
public class PageServiceConfig
{
	private String moduleName;

	private String name;

	private String desc;

	private String initservice;

	private String body;

	private List jsList = new ArrayList();

	private List statusList = new ArrayList();

	private List eventList = new ArrayList();

	public PageServiceConfig(String moduleName, String name, String desc, String initservice,
			String body)
	{
		this.moduleName = moduleName;
		this.name = name;
		this.desc = desc;
		this.initservice = initservice;
		this.body = body;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public String getName()
	{
		return name;
	}

	public String getDesc()
	{
		return desc;
	}

	/**
	 * @return 初始化服务名,空串表示没有
	 */
	public String getInitservice()
	{
		// When built by PageServiceManager this is empty rather than null if the attribute is
		// absent, because the manager supplies "" as the default.
		return initservice;
	}

	/**
	 * @return 页面内容
	 */
	public String getBody()
	{
		// The page file's whole text decoded as UTF-8, or empty when the page has no body
		// attribute.
		return body;
	}

	/**
	 * @return 脚本地址(String)
	 */
	public List getJsList()
	{
		return jsList;
	}

	/**
	 * @return CtrlStatusConfig
	 */
	public List getStatusList()
	{
		return statusList;
	}

	/**
	 * @return CtrlEventConfig
	 */
	public List getEventList()
	{
		return eventList;
	}
}

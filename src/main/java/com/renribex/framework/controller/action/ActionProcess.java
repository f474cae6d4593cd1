package com.renribex.framework.controller.action;

import com.dc.eai.data.CompositeData;
import com.dc.frame.servlet.Action;
import com.dc.frame.servlet.ActionConfig;
import com.dc.frame.servlet.Forward;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action执行接口
 */
public interface ActionProcess
{
	/**
	 * 执行Action
	 * 
	 * @param config
	 *            Action配置
	 * @param action
	 *            要执行的Action
	 * @param data
	 *            拆包后的请求数据
	 * @return 跳转对象，为null时使用默认跳转
	 */
	public Forward execute(ActionConfig config, Action action, CompositeData data,
			HttpServletRequest request, HttpServletResponse response);
}

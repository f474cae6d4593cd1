/*
 * Runs an action by loading the class named in the action's configuration, creating a new instance
 * of it, and passing the same arguments on to it. The loaded class must itself implement
 * ActionProcess, and whatever Forward it returns is handed straight back.
 */
package com.renribex.framework.controller.action;

import com.dc.eai.data.CompositeData;
import com.dc.frame.servlet.Action;
import com.dc.frame.servlet.ActionConfig;
import com.dc.frame.servlet.Forward;
import com.renribex.framework.controller.exception.DispatcherException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action执行组件: 加载Action配置的类(实现ActionProcess),交由其执行
 */
public class ActionProcessImpl implements ActionProcess
{
	private static Log log = LogFactory.getLog(ActionProcessImpl.class);

	/**
	 * 类不能加载时抛出 ERROR_3018
	 */
	public Forward execute(ActionConfig config, Action action, CompositeData data,
			HttpServletRequest request, HttpServletResponse response)
	{
		ActionProcess process;
		try
		{
			// A fresh instance is made on every call, so the class needs an accessible no-argument
			// constructor. A missing class, a failed construction, or a class that does not
			// implement ActionProcess (the cast is inside the try) all end in ERROR_3018, with the
			// cause kept.
			process = (ActionProcess) Class.forName(action.getClassName())
					.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new DispatcherException("ERROR_3018", e);
		}
		if (log.isDebugEnabled())
			log.debug("执行Action[" + action.getName() + "]:" + action.getClassName());
		return process.execute(config, action, data, request, response);
	}
}

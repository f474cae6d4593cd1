package com.renribex.framework.controller.dispatcher;

import com.dc.eai.data.CompositeData;
import com.renribex.framework.controller.exception.DispatcherException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *系统处理的一些特别情况的处理接口 系统级的相应都在controller 完成， 而业务调用 只能通过xxxAction
 */
public interface DispatcherAble {
	/**
	 * 业务处理操作接口
	 *
	 * @param completeData
	 *            请求拆包数据流
	 * @param request
	 *            请求HttpServletRequest对象
	 * @param response
	 *            返回HttpServletResponse对象
	 * @param type
	 *            请求类型
	 * @return 调度服务返回的CompositeData数据流
	 * @throws com.renribex.framework.controller.exception.DispatcherException 调度异常对象
	 */
	public CompositeData execute(CompositeData completeData,
			HttpServletRequest request, HttpServletResponse response,
			String type) throws DispatcherException;

	/**
	 * 调度服务配置文件注入接口
	 */
	public void setConfig(Map config);
}

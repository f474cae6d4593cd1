package com.renribex.framework.controller.dispatcher;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * 调度组件的功能执行接口 该接口方法需要自定义实现其功能 功能范围包括: 1.获取请求页面的数据流 2.处理数据流
 * 3.调用ActionProcess的功能 4.执行结果组包 5.输出组包后结果给到请求方
 */

public interface Dispatcher {

	/**
	 * 调度服务功能执行接口
	 *
	 * @param request
	 *            请求HttpServletRequest对象
	 * @param response
	 *            返回HttpServletResponse对象
	 * @param context
	 *            ServletContext对象
	 * @return 执行调度服务返回信息流
	 */
	String execute(HttpServletRequest request, HttpServletResponse response,
			ServletContext context);

	/**
	 * 调度服务配置文件注入接口
	 *
	 * @param config
	 *            Map类型配置文件信息
	 */
	void setConfig(Map config);
}

package com.renribex.framework.controller.forward;

import com.dc.frame.servlet.Forward;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 页面跳转接口
 */
public interface ForwardProcess
{
	/**
	 * 把请求转到fw指定的目标
	 */
	public void forward(Forward fw, HttpServletRequest request,
			HttpServletResponse response, ServletContext context);
}

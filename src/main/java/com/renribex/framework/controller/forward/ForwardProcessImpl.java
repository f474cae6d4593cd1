/*
 * Forwards the request on the server side to the Forward's path through the servlet context's
 * RequestDispatcher. A null or empty path is skipped.
 */
package com.renribex.framework.controller.forward;

import com.dc.frame.servlet.Forward;
import com.renribex.framework.controller.exception.DispatcherException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 页面跳转组件: 经RequestDispatcher把请求转到Forward的路径。路径为空(如 sys_frame_remote,
 * 远程客户端)时不跳转,由调度返回应答报文。
 */
public class ForwardProcessImpl implements ForwardProcess
{
	private static Log log = LogFactory.getLog(ForwardProcessImpl.class);

	/**
	 * 跳转失败时抛出 ERROR_3019
	 */
	public void forward(Forward fw, HttpServletRequest request,
			HttpServletResponse response, ServletContext context)
	{
		String path = fw.getPath();
		if (path == null || path.length() == 0)
			return;
		if (log.isDebugEnabled())
			log.debug("跳转[" + fw.getName() + "]:" + path);
		try
		{
			// Any failure here becomes ERROR_3019 with the cause attached. This includes a path
			// the servlet API rejects (one not starting with "/") and a null dispatcher for a path
			// the container cannot serve.
			context.getRequestDispatcher(path).forward(request, response);
		}
		catch (Exception e)
		{
			throw new DispatcherException("ERROR_3019", e);
		}
	}
}

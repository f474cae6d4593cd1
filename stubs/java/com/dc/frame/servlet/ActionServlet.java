// Stand-in for the platform's action servlet: hands each request to the configured Dispatcher and writes the string it returns.
package com.dc.frame.servlet;

import com.renribex.framework.controller.dispatcher.Dispatcher;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Init parameter "dispatcher" names the Dispatcher class; every other init parameter goes into its
 * config map. The dispatchers keep the state of a request in their fields, so each request gets
 * its own instance, configured with the same map.
 */
public class ActionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String DISPATCHER = "dispatcher";

	private static Log log = LogFactory.getLog(ActionServlet.class);

	private Class<?> dispatcherClass;

	private Map<String, String> config;

	public void init() throws ServletException {
		config = new HashMap<String, String>();
		for (Enumeration<String> names = getInitParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (!DISPATCHER.equals(name)) {
				config.put(name, getInitParameter(name));
			}
		}
		try {
			dispatcherClass = Class.forName(getInitParameter(DISPATCHER));
		} catch (ClassNotFoundException e) {
			throw new ServletException("dispatcher " + getInitParameter(DISPATCHER) + " of "
					+ getServletName() + " not found", e);
		}
	}

	private Dispatcher newDispatcher() throws ReflectiveOperationException {
		Dispatcher dispatcher = (Dispatcher) dispatcherClass.getDeclaredConstructor().newInstance();
		dispatcher.setConfig(config);
		return dispatcher;
	}

	/**
	 * Writes the reply as UTF-8 XML; nothing when it is null or the dispatcher already forwarded
	 * the request elsewhere (the response is then committed).
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Dispatcher dispatcher;
		try {
			dispatcher = newDispatcher();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		String reply = dispatcher.execute(request, response, getServletContext());
		if (log.isDebugEnabled()) {
			log.debug(getServletName() + " " + request.getServletPath() + " replies [" + reply + "]");
		}
		if (reply != null && !response.isCommitted()) {
			response.setContentType("text/xml;charset=UTF-8");
			response.getWriter().write(reply);
		}
	}
}

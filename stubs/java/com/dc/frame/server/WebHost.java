// Stand-in for the platform's web host: a Jetty server serving the configured ActionServlets, started and stopped with the node.
package com.dc.frame.server;

import com.dc.eai.component.LifeCycle;
import com.dc.exception.SystemException;
import com.dc.frame.servlet.ActionServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves the servlets of its configuration at the context root, with HTTP sessions. Must be
 * started with its component's class loader as the thread context class loader.
 */
public class WebHost implements LifeCycle {

	private static Log log = LogFactory.getLog(WebHost.class);

	private final WebHostConfig config;

	private Server server;

	private ServerConnector connector;

	public WebHost(WebHostConfig config) {
		this.config = config;
	}

	public void start() {
		server = new Server();
		connector = new ServerConnector(server);
		connector.setHost(config.getHost());
		connector.setPort(config.getPort());
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		// requests run with the web host component's class loader, which sees the files of its folder
		context.setClassLoader(Thread.currentThread().getContextClassLoader());
		for (ServletMapping mapping : config.getServlets()) {
			ServletHolder holder = new ServletHolder(mapping.getName(), ActionServlet.class);
			holder.setInitParameters(mapping.getParams());
			holder.setInitParameter(ActionServlet.DISPATCHER, mapping.getDispatcher());
			holder.setInitOrder(0);
			context.addServlet(holder, mapping.getPath());
		}
		server.setHandler(context);
		try {
			server.start();
		} catch (Exception e) {
			stop();
			throw new SystemException("web_host_start_error", e);
		}
		log.info("web host listening on " + config.getHost() + ":" + getPort());
	}

	/**
	 * The port listened on (the one chosen by the system when the configuration says 0).
	 */
	public int getPort() {
		return connector.getLocalPort();
	}

	public void stop() {
		try {
			server.stop();
		} catch (Exception e) {
			log.warn("stopping the web host failed", e);
		}
	}
}

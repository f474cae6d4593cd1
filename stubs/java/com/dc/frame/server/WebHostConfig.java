// Stand-in for the platform's web host configuration: the address to listen on and the servlets to serve.
package com.dc.frame.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Built by commons-digester from:
 * <pre>
 * &lt;webhost host="127.0.0.1" port="7980"&gt;
 *   &lt;servlet name="data" path="*.do" dispatcher="..."&gt;
 *     &lt;param name="..." value="..."/&gt;
 *   &lt;/servlet&gt;
 * &lt;/webhost&gt;
 * </pre>
 */
public class WebHostConfig {

	private String host;

	private int port;

	private final List<ServletMapping> servlets = new ArrayList<ServletMapping>();

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public List<ServletMapping> getServlets() {
		return servlets;
	}

	public void addServlet(ServletMapping servlet) {
		servlets.add(servlet);
	}
}

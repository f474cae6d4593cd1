// Stand-in for the platform's web host loader: reads the web host and actions files of its component folder.
package com.dc.frame.server;

import com.dc.eai.component.Loader;
import com.dc.eai.load.support.LoadHelper;
import com.dc.frame.servlet.ActionConfig;
import com.dc.xml.loading.LoadResult;

/**
 * The component's urn-conf.xml gives urn:obj:webhost (WebHostConfig) and urn:obj:actions
 * (ActionConfig, made the instance). The system property webhost.port overrides the port (0 lets
 * the system choose one). The product is the WebHost, which the node starts.
 */
public class WebHostLoader implements Loader {

	public Object load() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		LoadResult result = LoadHelper.load(cl.getResource("urn-conf.xml"), cl);
		WebHostConfig config = (WebHostConfig) result.getProduct("urn:obj:webhost");
		String port = System.getProperty("webhost.port");
		if (port != null) {
			config.setPort(Integer.parseInt(port));
		}
		ActionConfig.setInstance((ActionConfig) result.getProduct("urn:obj:actions"));
		return new WebHost(config);
	}
}

// Stand-in for the platform's connector: takes requests from other systems; run() is its accept loop.
package com.dc.eai.adapter;

import com.dc.eai.config.AdapterConfig;

public interface Connector extends Runnable {

	public AdapterConfig getConfig();

	public void setConfig(AdapterConfig config);
}

// Stand-in for the platform's adapter: sends a request to another system and returns its reply.
package com.dc.eai.adapter;

import com.dc.eai.config.AdapterConfig;

public interface Adapter {

	public AdapterConfig getConfig();

	public void setConfig(AdapterConfig config);

	public Object doComm(Object request);
}

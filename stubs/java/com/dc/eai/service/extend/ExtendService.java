// Stand-in for the platform's extend service: a service built from a class name and given its settings.
package com.dc.eai.service.extend;

import com.dc.eai.config.ExtendServiceConfig;

public interface ExtendService {

	public void setConfig(ExtendServiceConfig config);
}

/*
 * Abstract base joining the Security and ExtendService contracts. It keeps the configuration given
 * to setConfig and returns it from getConfig, while execute returns null unless a subclass
 * overrides it.
 */
package com.renribex.framework.security;

import com.dc.eai.config.ExtendServiceConfig;
import com.dc.eai.config.ServiceConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.extend.ExtendService;

public abstract class Normalsecurity implements Security, ExtendService
{
	private ExtendServiceConfig config;
	@Override
	public ServiceResult execute(CompositeData data) 
	{
		return null;
	
	}

	@Override
	public ServiceConfig getConfig() 
	{
		return config;
	}

	public void setConfig(ExtendServiceConfig config) 
	{
		this.config = config;
	}
	

}

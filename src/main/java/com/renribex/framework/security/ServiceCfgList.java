/*
 * Ordered list of ServiceCfg entries held by a SecurityConfig; addServiceCfg appends without
 * checking for duplicates, and getCfgList returns the live list.
 */
package com.renribex.framework.security;

import java.util.ArrayList;
import java.util.List;

public class ServiceCfgList {
	private List cfgList;
	
	public ServiceCfgList()
	{
		this.cfgList = new ArrayList();
	}
	
	public void addServiceCfg(String service_code ,String message_type ,String message_code ,String encrypt_key)
	{
		ServiceCfg service = new ServiceCfg(service_code,message_type,message_code,encrypt_key);
		cfgList.add(service);
	}
	
	public List getCfgList()
	{
		return cfgList;
	}
	

}

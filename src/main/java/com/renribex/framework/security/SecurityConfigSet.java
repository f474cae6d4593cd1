/*
 * Configuration loaded from Field2Encrypt.xml by GetKeyStore: SecurityConfig entries keyed by
 * field name, plus a map of named switch strings such as SecEffective.
 */
package com.renribex.framework.security;

import java.util.HashMap;
import java.util.Map;

public class SecurityConfigSet {
	private Map configSet;
	private Map switchSet;
	
	public SecurityConfigSet()
	{
		this.configSet = new HashMap();
		this.switchSet = new HashMap();
	}
	
	public void addConfig(String fieldName,
						  String keyType,
						  String encryptType_request,
						  String encryptType_response,
						  String decryptType_request,
						  String decryptType_response,
						  String encryptparaType,
						  String decryptparaType,
						  ServiceCfgList list)
	{
		SecurityConfig config = new SecurityConfig(fieldName,
												   keyType,
												   encryptType_request,
												   encryptType_response,
												   decryptType_request,
												   decryptType_response,
												   encryptparaType,
												   decryptparaType,
												   list);
		// Keyed by field name, so a second config for the same field replaces the first; addItem
		// behaves the same way.
		configSet.put(fieldName,config);
	}
	
	public void addItem(SecurityConfig config)
	{
		String fieldname = config.getfieldName();
		configSet.put(fieldname, config);
	}
	
	public SecurityConfig getconfig(String fieldName)
	{
		return (SecurityConfig) configSet.get(fieldName);
	}
	
	public Map getConfigSet()
	{
		return configSet;
	}
	
	public void setSwitch(String SwitchName,String SwitchValue)
	{
		switchSet.put(SwitchName, SwitchValue);
	}
	
	public String getSwitch(String SwitchName)
	{
		// Returns null for a switch that was never set.
		return (String) switchSet.get(SwitchName);
	}
	
	public Map getSwitchSet()
	{
		return switchSet;
	}

}

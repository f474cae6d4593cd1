/*
 * Value holder for one service entry: service code, message type, message code and encryption key
 * strings, set in the constructor and changeable through setters. ServiceCfgList creates these.
 */
package com.renribex.framework.security;

public class ServiceCfg {
	private String service_code;
	private String message_type;
	private String message_code;
	private String encrypt_key;
	
	public ServiceCfg(String service_code,String message_type,String message_code,String encrypt_key)
	{
		this.service_code = service_code;
		this.message_type = message_type;
		this.message_code = message_code;
		this.encrypt_key = encrypt_key;
	}
	
	public void setServiceCode(String service_code)
	{
		this.service_code = service_code;
	}
	
	public void setMessageType(String message_type)
	{
		this.message_type = message_type;
	}
	
	public void setMessageCode(String message_code)
	{
		this.message_code = message_code;
	}
	
	public void setEncryptKey(String encrypt_key)
	{
		this.encrypt_key = encrypt_key;
	}
	
	public String getServiceCode()
	{
		return service_code;
	}
	
	public String getMessageType()
	{
		return message_type;
	}
	
	public String getMessageCode()
	{
		return message_code;
	}
	
	public String getEncryptKey()
	{
		return encrypt_key;
	}

}

/*
 * Per-field encryption settings: the field name, key type, encryption and decryption types chosen
 * separately for request and response messages, two parameter types, and a service list.
 * SecurityConfigSet builds these and keys them by field name.
 */
package com.renribex.framework.security;

public class SecurityConfig 
{
	private String fieldName;
	private String keyType;
	private String encryptType_request;
	private String encryptType_response;
	private String decryptType_request;
	private String decryptType_response;
	private String encryptParaType;
	private String decryptparaType;
	/**
	 * List of ServiceCfg entries attached to this field; it is stored as given, without a copy.
	 */
	private ServiceCfgList services;
	
	public SecurityConfig(String fieldName,
						  String keyType,
						  String encryptType_request,
						  String encryptType_response,
						  String decryptType_request,
						  String decryptType_response,
						  String encryptparaType,
						  String decryptparaType,
						  ServiceCfgList list)
	{
		this.fieldName = fieldName;
		this.keyType = keyType;
		this.encryptType_request = encryptType_request;
		this.encryptType_response = encryptType_response;
		this.decryptType_request = decryptType_request;
		this.decryptType_response = decryptType_response;
		this.encryptParaType = encryptparaType;
		this.decryptparaType = decryptparaType;
		this.services = list;
	}
	
	public String getfieldName()
	{
		return fieldName;
	}
	
	public String getkeyType()
	{
		return keyType;
	}
	
	/**
	 * true picks the request value and false the response value; the decrypt getter follows the
	 * same rule.
	 */
	public String getencryptType(boolean isRequest)
	{
		if (isRequest) return encryptType_request;
		else return encryptType_response;
	}
	
	public String getdecryptType(boolean isRequest)
	{
		if (isRequest) return decryptType_request;
		else return decryptType_response;
	}
	
	public ServiceCfgList getServiceList()
	{
		return services;
	}
	
	public String getencryptParaType()
	{
		return encryptParaType;
	}
	
	public String getdecryptparaType()
	{
		return decryptparaType;
	}
	
	public void setencryptParaType(String encryptParaType)
	{
		this.encryptParaType = encryptParaType;
	}
	
	public void setkeyType(String keyType)
	{
		this.keyType = keyType;
	}
	
	/**
	 * Writes only the side chosen by isRequest, so the other direction keeps its value;
	 * setdecryptType works the same way.
	 */
	public void setencryptType(String encryptType, boolean isRequest)
	{
		if (isRequest) encryptType_request = encryptType;
		else encryptType_response = encryptType;
		
	}
	
	public void setdecryptType(String decryptType, boolean isRequest)
	{
		if (isRequest) decryptType_request = decryptType;
		else decryptType_response = decryptType;
	}
	
	public void setdecryptparaType(String decryptparaType)
	{
		this.decryptparaType = decryptparaType;
	}
	
	public void setServiceList(ServiceCfgList list)
	{
		services = list;
	}
	
	

}

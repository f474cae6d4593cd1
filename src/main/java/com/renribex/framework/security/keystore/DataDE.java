package com.renribex.framework.security.keystore;

public interface DataDE{
	/**
	 * 加密报文中单域
	 * @param srcString String
	 * @param iLen int
	 * @param keysign int
	 * @return String
	 */
	public String encryptData(String srcString,int iLen,int keysign,int algorithm);
	/**
	 * 解密
	 * @param srcString String
	 * @param iLen int
	 * @param keysign int
	 * @return String
	 */
	public String decryptData(String srcString,int iLen,int keysign,int algorithm);



}

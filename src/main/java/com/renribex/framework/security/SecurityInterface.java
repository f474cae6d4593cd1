package com.renribex.framework.security;

import com.dc.eai.data.CompositeData;

/**
 * 将加解密服务封装成接口类
 */
public interface SecurityInterface
{


	/**
	 * Encrypts data using the configuration of the given service ID and returns the ciphertext.
	 */
	public String EncryptData(CompositeData data, String serviceID);
	
	/**
	 * 加密接口
	 * @param data需要加密数据的结构，如果是一个平面结构或el功能加密后数据需要保存到其它数据地址的，在外围工作来完成
	 * @return 加密后的密文
	 */
	public String EncryptData(String data);

	/**
	 * 解密接口
	 *
	 * @param data需要解密数据的结构，如果是一个平面结构需要解密后数据需要保存到其它数据地址的，在外围工作来完成
	 * @return 解密后的原文
	 */
	public String DecryptData(CompositeData data, String serviceID);
	
	/**
	 * 解密接口
	 *
	 * @param data需要解密数据的结构，如果是一个平面结构需要解密后数据需要保存到其它数据地址的，在外围工作来完成
	 * @return 解密后的原文
	 */
	public String DecryptData(String data);

}

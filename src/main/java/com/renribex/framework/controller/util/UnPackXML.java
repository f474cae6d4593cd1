package com.renribex.framework.controller.util;

import com.dc.eai.data.CompositeData;

import java.io.InputStream;

/**
 * xml解析
 */

public interface UnPackXML
{
	/**
	 * 解析XML方法，输入流
	 * 
	 * @param stem
	 * @return CompositeData 返回结果集
	 */
	public CompositeData streamToComps(InputStream stem);
	/**
	 * 解析XML方法，返回CompositeData
	 * 
	 * @param strs
	 * @return CompositeData 返回结果集
	 */
	public CompositeData getStringToCo(String strs);
	/**
	 * 返回解析前串
	 * 
	 * @return String 解析前串
	 */
	public String getRequestString();
}

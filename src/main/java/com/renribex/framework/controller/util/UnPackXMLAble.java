package com.renribex.framework.controller.util;

import com.dc.eai.data.CompositeData;

import java.io.InputStream;

import org.dom4j.DocumentException;

/**
 * xml解析
 */

public interface UnPackXMLAble
{
	/**
	 * 解析XML方法，输入流
	 * 
	 * @param stem
	 * @return String
	 * @throws DocumentException 
	 */
	public String streamToDocument(InputStream stem) throws DocumentException;

	/**
	 * 解析XML方法，返回CompositeData
	 * 
	 * @return CompositeData 返回结果集
	 */
	public CompositeData parseXmlToComps();

}

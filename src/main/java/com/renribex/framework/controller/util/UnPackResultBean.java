/*
 * Pairs a parsed CompositeData with a string kept alongside it. Both fields start null and are set
 * and read through plain accessors.
 */
package com.renribex.framework.controller.util;

import com.dc.eai.data.CompositeData;

public class UnPackResultBean
{
	/*解析后的串*/
	String unPackAfterStr;
	/*解析结果集*/
	CompositeData data;
	public CompositeData getData()
	{
		return data;
	}
	public void setData(CompositeData data)
	{
		this.data = data;
	}
	public String getUnPackAfterStr()
	{
		return unPackAfterStr;
	}
	public void setUnPackAfterStr(String unPackAfterStr)
	{
		this.unPackAfterStr = unPackAfterStr;
	}
	
}

/*
 * Immutable pair of a source field name and a target field name for one copy.
 */
package com.renribex.framework.processor.action;

/**
 * 数据拷贝项: 源域到目标域
 */
public class DataCopyItem
{
	private String source;

	private String target;

	public DataCopyItem(String source, String target)
	{
		this.source = source;
		this.target = target;
	}

	public String getSource()
	{
		return source;
	}

	public String getTarget()
	{
		return target;
	}
}

/*
 * Groups the copy items taken from one source page service. Items are kept in insertion order,
 * only ever added, and read back through an iterator.
 */
package com.renribex.framework.processor.action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 数据拷贝: 从源页面服务拷贝的各项
 */
public class DataCopy
{
	private String source;

	private List items = new ArrayList();

	public DataCopy(String source)
	{
		this.source = source;
	}

	public String getSource()
	{
		return source;
	}

	public void addItem(DataCopyItem item)
	{
		items.add(item);
	}

	public Iterator getDataCopyItemIterator()
	{
		return items.iterator();
	}
}

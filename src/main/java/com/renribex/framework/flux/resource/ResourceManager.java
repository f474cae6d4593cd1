/*
 * Counts in-flight requests per service. apply takes a slot unless the configured limit is
 * reached, and release gives one back, so each successful apply needs exactly one matching
 * release. Both methods are synchronized on the class and share the running map and the lazily
 * loaded limits.
 */
package com.renribex.framework.flux.resource;

import com.dc.eai.data.CompositeData;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 流量控制资源管理: 每个服务同时执行的请求数不超过 flux.properties(类路径,"服务名=上限")中的上限;
 * 未配置的服务不限。
 */
public class ResourceManager
{
	private static Log log = LogFactory.getLog(ResourceManager.class);

	/** 服务名 -> 上限 */
	private static Properties limits;

	/** 服务名 -> 执行中的请求数 */
	private static final Map running = new HashMap();

	/**
	 * 申请资源
	 * 
	 * @return true 已占用一个资源; false 已达上限,拒绝
	 */
	public static synchronized boolean apply(String serviceId, CompositeData in)
	{
		// Example: with "svc=2" configured, two applies raise the count to 2 and the third is
		// refused until a release drops it back to 1. A limit of 0 refuses every request, and a
		// non-numeric limit throws NumberFormatException.
		String limit = getLimits().getProperty(serviceId);
		int count = running.containsKey(serviceId) ? ((Integer) running.get(serviceId)).intValue() : 0;
		if (limit != null && count >= Integer.parseInt(limit.trim()))
		{
			if (log.isInfoEnabled())
				log.info("服务[" + serviceId + "]执行中请求数已达上限" + limit);
			return false;
		}
		running.put(serviceId, Integer.valueOf(count + 1));
		return true;
	}

	/**
	 * 释放资源
	 * 
	 * @return true 已释放; false 没有可释放的资源
	 */
	public static synchronized boolean release(String serviceId, CompositeData in)
	{
		Integer count = (Integer) running.get(serviceId);
		if (count == null)
			return false;
		// Removing the entry at the last release keeps the map limited to services with work in
		// flight, and makes any extra release return false.
		if (count.intValue() > 1)
			running.put(serviceId, Integer.valueOf(count.intValue() - 1));
		else
			running.remove(serviceId);
		return true;
	}

	private static Properties getLimits()
	{
		// This is only reached under the class lock, so the file is read at most once. A missing
		// or unreadable file leaves the table empty or partly loaded and is not retried, so an
		// empty table limits no service.
		if (limits == null)
		{
			limits = new Properties();
			try
			{
				InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("flux.properties");
				if (in != null)
				{
					try
					{
						limits.load(in);
					}
					finally
					{
						in.close();
					}
				}
			}
			catch (Exception e)
			{
				log.error("读取 flux.properties 失败", e);
			}
		}
		return limits;
	}
}

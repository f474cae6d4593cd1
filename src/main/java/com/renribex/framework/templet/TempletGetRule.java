/*
 * Looks up the field names configured for a service id in templet-filter.properties, which is
 * loaded once from the context class loader on the first call.
 */
package com.renribex.framework.templet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 交易模板过滤规则: templet-filter.properties(类路径)中"服务名=域名1,域名2"列出该服务请求中要去掉的域
 */
public class TempletGetRule
{
	private static Log log = LogFactory.getLog(TempletGetRule.class);

	private static Properties rules;

	/**
	 * @return 要去掉的域名,未配置时为null
	 */
	public static synchronized ArrayList getFieldName(String serviceId)
	{
		// The file is read only on the first call. If it is absent or fails to load, the empty
		// Properties stays and is never reread, so every lookup returns null.
		if (rules == null)
		{
			rules = new Properties();
			try
			{
				InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("templet-filter.properties");
				if (in != null)
				{
					try
					{
						rules.load(in);
					}
					finally
					{
						in.close();
					}
				}
			}
			catch (Exception e)
			{
				log.error("读取 templet-filter.properties 失败", e);
			}
		}
		String names = rules.getProperty(serviceId);
		if (names == null)
			return null;
		ArrayList list = new ArrayList();
		// Items are trimmed and blanks skipped: "a, ,b" gives [a, b], and an empty value gives an
		// empty list rather than null.
		String[] items = names.split(",");
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].trim().length() > 0)
				list.add(items[i].trim());
		}
		return list;
	}
}

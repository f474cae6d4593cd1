/*
 * Checks every field in a request tree against regular expressions looked up by field name, which
 * are loaded once when the class initializes. validateData walks structs and arrays recursively,
 * and the first mismatch stops the walk with a false result.
 */
package com.renribex.framework.validity;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 按 validity.properties(与本类同包)校验请求数据: 每行"域名=正则表达式",
 * 请求中任何层级上该名称的域,其值须整体匹配该表达式; 未列出的域不校验。 数据为空时校验失败。
 */
public class DataValidateManagerImpl implements DataValidateManager
{
	/**
	 * Declared before rules so it is already set when loadRules logs during static initialization.
	 */
	private static Log log = LogFactory.getLog(DataValidateManagerImpl.class);

	/** 域名 -> 取值规则 */
	private static final Map rules = loadRules();

	public ValidateResult validateData(CompositeData data)
	{
		return new ValidateResult(data != null && validStruct(data));
	}

	private boolean validStruct(CompositeData data)
	{
		for (Iterator it = data.iterator(); it.hasNext();)
		{
			String name = it.next().toString();
			if (!valid(name, data.getObject(name)))
				return false;
		}
		return true;
	}

	private boolean valid(String name, AtomData atom)
	{
		if (atom.isStruct())
			return validStruct((CompositeData) atom);
		if (atom.isArray())
		{
			Array array = (Array) atom;
			for (int i = 0; i < array.size(); i++)
			{
				// Array elements are checked under the array's own name, so a rule for acct
				// applies to every element of an array named acct.
				if (!valid(name, array.getObject(i)))
					return false;
			}
			return true;
		}
		Pattern rule = (Pattern) rules.get(name);
		Object value = ((Field) atom).getValue();
		// A null value is matched as "", so a rule like .+ rejects it; matches() needs the whole
		// text, so \d{3} rejects "1234".
		if (rule != null && !rule.matcher(value == null ? "" : value.toString()).matches())
		{
			if (log.isDebugEnabled())
				log.debug("域[" + name + "]的值[" + value + "]不符合规则[" + rule + "]");
			return false;
		}
		return true;
	}

	/**
	 * A missing file gives an empty map, so every non-null tree passes; an invalid expression
	 * makes Pattern.compile throw during class initialization.
	 */
	private static Map loadRules()
	{
		Map map = new HashMap();
		Properties props = new Properties();
		try
		{
			InputStream in = DataValidateManagerImpl.class.getResourceAsStream("validity.properties");
			if (in != null)
			{
				try
				{
					props.load(in);
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			log.error("读取校验规则 validity.properties 失败", e);
		}
		for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			map.put(name, Pattern.compile(props.getProperty(name)));
		}
		return map;
	}
}

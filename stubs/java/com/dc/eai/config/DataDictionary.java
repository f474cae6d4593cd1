// Stand-in for the platform's data dictionary: field types by field name, read once from the class path.
package com.dc.eai.config;

import com.dc.eai.data.FieldType;
import com.dc.util.NumberUtils;
import com.dc.util.StringUtils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * With -Ddictswitch=on the entries come from the class path resource datadictionary.properties,
 * one line per field: name=type,length[,scale], e.g. "amount=double,15,2" (type as in
 * FieldType). Otherwise, or without the file, the dictionary is empty.
 */
public class DataDictionary {

	private static Log log = LogFactory.getLog(DataDictionary.class);

	private static final String RESOURCE = "datadictionary.properties";

	private static DataDictionary instance;

	private Map items = new HashMap();

	private DataDictionary() {
	}

	public static synchronized DataDictionary instance() {
		if (instance == null) {
			instance = new DataDictionary();
			if ("on".equalsIgnoreCase(System.getProperty("dictswitch")))
				instance.load();
		}
		return instance;
	}

	/**
	 * The entry for the field name, or null.
	 */
	public DictionaryItem getItem(String name) {
		return (DictionaryItem) items.get(name);
	}

	/**
	 * A line of unknown type or with a bad number is left out, with a warning.
	 */
	private void load() {
		Properties p = new Properties();
		try {
			InputStream in = DataDictionary.class.getClassLoader().getResourceAsStream(RESOURCE);
			if (in == null) {
				log.warn("数据字典文件[" + RESOURCE + "]不存在，数据字典为空");
				return;
			}
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log.error("数据字典文件[" + RESOURCE + "]读取失败", e);
			return;
		}
		for (Enumeration names = p.propertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String[] parts = StringUtils.splitCompletely(p.getProperty(name), ",");
			FieldType type = FieldType.getFieldType(parts[0].trim());
			if (type == null || parts.length < 2) {
				log.warn("数据字典项[" + name + "]配置错误，忽略");
				continue;
			}
			try {
				int scale = parts.length > 2 ? NumberUtils.intValue(parts[2]) : 0;
				items.put(name, new DictionaryItem(name, type, NumberUtils.intValue(parts[1]), scale));
			} catch (NumberFormatException e) {
				log.warn("数据字典项[" + name + "]配置错误，忽略：" + e.getMessage());
			}
		}
	}
}

/*
 * Loads every page definition from pageservice.xml once into a map keyed "module/page", then
 * serves each one either as a PageServiceConfig or as a new CompositeData container. getInstance
 * creates the single manager on first use; its constructor parses the XML, reads each body file
 * relative to the XML's URL, and fills the script, status and event lists. readControls is public
 * and static so RuleProcessorImp can apply a transaction's own status and event elements to a copy
 * of a page configuration. A missing or broken file leaves the map empty or partly filled, and
 * lookups then throw ERROR_3001.
 */
package com.renribex.framework.pageservice.manage;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.framework.controller.exception.DispatcherException;
import com.renribex.framework.pageservice.config.CtrlEventConfig;
import com.renribex.framework.pageservice.config.CtrlStatusConfig;
import com.renribex.framework.pageservice.config.EventItem;
import com.renribex.framework.pageservice.config.PageServiceConfig;
import com.renribex.framework.pageservice.config.StatusItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 页面服务管理器。页面服务配置读自类路径上的 pageservice.xml:
 * <pre>
 * &lt;pageservice&gt;
 *   &lt;module name="m"&gt;
 *     &lt;page name="p" desc="d" initservice="s" body="p.html"&gt;
 *       &lt;js url="u"/&gt;
 *       &lt;status controlID="c"&gt;&lt;item name="n" value="v"/&gt;&lt;/status&gt;
 *       &lt;event controlID="c"&gt;&lt;item action="a" type="t"/&gt;&lt;/event&gt;
 *     &lt;/page&gt;
 *   &lt;/module&gt;
 * &lt;/pageservice&gt;
 * </pre>
 * body 是与 pageservice.xml 同目录的页面文件(UTF-8)。未配置的页面抛出 ERROR_3001。
 */
public class PageServiceManager
{
	private static Log log = LogFactory.getLog(PageServiceManager.class);

	/**
	 * Created lazily under the class lock by getInstance and never replaced afterwards, so the XML
	 * is parsed once per loaded class.
	 */
	private static PageServiceManager instance;

	/** 模块名/页面名 -> PageServiceConfig */
	private Map pages = new HashMap();

	private PageServiceManager()
	{
		URL url = Thread.currentThread().getContextClassLoader().getResource("pageservice.xml");
		// With no pageservice.xml on the classpath the map stays empty and every lookup throws
		// ERROR_3001.
		if (url == null)
			return;
		try
		{
			SAXReader reader = new SAXReader();
			// These three features stop the parser from fetching external general entities,
			// external parameter entities, or an external DTD named in the file.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = reader.read(url).getRootElement();
			for (Iterator m = root.elementIterator("module"); m.hasNext();)
			{
				Element module = (Element) m.next();
				for (Iterator p = module.elementIterator("page"); p.hasNext();)
				{
					Element page = (Element) p.next();
					// A relative body such as "p.html" resolves against the XML's own URL, so the
					// file sits beside pageservice.xml. One unreadable body throws out to the
					// catch and stops the loading of all remaining pages.
					String body = page.attributeValue("body");
					// desc and initservice default to "" when absent, but a missing module or page
					// name stays null and produces a key such as "m/null".
					PageServiceConfig config = new PageServiceConfig(module.attributeValue("name"),
							page.attributeValue("name"), page.attributeValue("desc", ""),
							page.attributeValue("initservice", ""),
							body == null ? "" : read(new URL(url, body)));
					for (Iterator it = page.elementIterator("js"); it.hasNext();)
						config.getJsList().add(((Element) it.next()).attributeValue("url"));
					readControls(page, config);
					// A later page with the same module and page name replaces the earlier one in
					// the map.
					pages.put(config.getModuleName() + "/" + config.getName(), config);
				}
			}
		}
		catch (Exception e)
		{
			log.error("读取页面服务配置[" + url + "]失败", e);
		}
	}

	public static synchronized PageServiceManager getInstance()
	{
		if (instance == null)
			instance = new PageServiceManager();
		return instance;
	}

	/**
	 * 页面服务配置,未配置时抛出 ERROR_3001
	 */
	public PageServiceConfig getPageServiceConfig(String module, String page)
	{
		// Example: module "m" and page "p" look up the key "m/p", the same form the constructor
		// stores.
		PageServiceConfig config = (PageServiceConfig) pages.get(module + "/" + page);
		if (config == null)
		{
			if (log.isDebugEnabled())
				log.debug("页面服务[" + module + "/" + page + "]未配置");
			throw new DispatcherException("ERROR_3001");
		}
		return config;
	}

	/**
	 * 新建页面服务容器: body、jsURL、statusInfo、eventInfo
	 */
	public CompositeData getPageServiceInstance(HttpServletRequest request,
			HttpServletResponse response, String module, String page)
	{
		PageServiceConfig config = getPageServiceConfig(module, page);
		// Each call builds a new container from the cached configuration, so callers may change
		// the result without affecting later calls.
		CompositeData dom = new CompositeData();
		dom.addField("body", field(config.getBody()));
		// Script URLs become a flat array of string fields, in configuration order.
		Array js = new Array();
		for (Iterator it = config.getJsList().iterator(); it.hasNext();)
			js.addField(field((String) it.next()));
		dom.addArray("jsURL", js);
		// statusInfo holds one struct per control, each with its controlID and a statusList array
		// of name/value structs. eventInfo below mirrors this shape with action/type structs.
		Array statusInfo = new Array();
		for (Iterator it = config.getStatusList().iterator(); it.hasNext();)
		{
			CtrlStatusConfig status = (CtrlStatusConfig) it.next();
			CompositeData ctrl = new CompositeData();
			ctrl.addField("controlID", field(status.getControlID()));
			Array list = new Array();
			for (Iterator i = status.getItems().iterator(); i.hasNext();)
			{
				StatusItem item = (StatusItem) i.next();
				CompositeData sta = new CompositeData();
				sta.addField("name", field(item.getName()));
				sta.addField("value", field(item.getValue()));
				list.addStruct(sta);
			}
			ctrl.addArray("statusList", list);
			statusInfo.addStruct(ctrl);
		}
		dom.addArray("statusInfo", statusInfo);
		Array eventInfo = new Array();
		for (Iterator it = config.getEventList().iterator(); it.hasNext();)
		{
			CtrlEventConfig event = (CtrlEventConfig) it.next();
			CompositeData ctrl = new CompositeData();
			ctrl.addField("controlID", field(event.getControlID()));
			Array list = new Array();
			for (Iterator i = event.getItems().iterator(); i.hasNext();)
			{
				EventItem item = (EventItem) i.next();
				CompositeData evt = new CompositeData();
				evt.addField("action", field(item.getAction()));
				evt.addField("type", field(item.getType()));
				list.addStruct(evt);
			}
			ctrl.addArray("eventList", list);
			eventInfo.addStruct(ctrl);
		}
		dom.addArray("eventInfo", eventInfo);
		return dom;
	}

	/**
	 * 读入页面(或交易中页面)元素下各控件的状态(status)和事件(event)配置
	 */
	public static void readControls(Element page, PageServiceConfig config)
	{
		// Appends to the config's lists without clearing them, keeping status and event elements
		// in document order. A missing attribute is stored as null.
		for (Iterator it = page.elementIterator("status"); it.hasNext();)
		{
			Element ctrl = (Element) it.next();
			CtrlStatusConfig status = new CtrlStatusConfig(ctrl.attributeValue("controlID"));
			for (Iterator i = ctrl.elementIterator("item"); i.hasNext();)
			{
				Element item = (Element) i.next();
				status.getItems().add(new StatusItem(item.attributeValue("name"), item.attributeValue("value")));
			}
			config.getStatusList().add(status);
		}
		for (Iterator it = page.elementIterator("event"); it.hasNext();)
		{
			Element ctrl = (Element) it.next();
			CtrlEventConfig event = new CtrlEventConfig(ctrl.attributeValue("controlID"));
			for (Iterator i = ctrl.elementIterator("item"); i.hasNext();)
			{
				Element item = (Element) i.next();
				event.getItems().add(new EventItem(item.attributeValue("action"), item.attributeValue("type")));
			}
			config.getEventList().add(event);
		}
	}

	/**
	 * The value must not be null, since its length sizes the field. Null attributes stored by
	 * readControls would fail here.
	 */
	private static Field field(String value)
	{
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, value.length()));
		field.setValue(value);
		return field;
	}

	private static String read(URL url) throws Exception
	{
		InputStream in = url.openStream();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read(buf) returns at least one byte or -1 at end of stream, so n > 0 stops only when
			// the file is exhausted.
			for (int n = in.read(buf); n > 0; n = in.read(buf))
				out.write(buf, 0, n);
			// Decoding the whole file at once means a multi-byte UTF-8 character split across two
			// 4096-byte reads is still decoded correctly.
			return out.toString("UTF-8");
		}
		finally
		{
			// Closed even when reading fails, before the exception reaches the constructor's
			// catch.
			in.close();
		}
	}
}

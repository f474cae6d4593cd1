/*
 * Builds a ServiceActionResult for one transaction. findTran parses rules.xml on every call and
 * returns the first tran element whose module and name match. execute then copies each listed
 * page's configuration, applies the transaction's status and event elements to that copy through
 * readControls, and collects the datacopy entries. Page configurations come from the
 * PageServiceManager singleton, so an unknown page throws ERROR_3001 from there.
 */
package com.renribex.framework.processor.process;

import com.dc.eai.data.CompositeData;
import com.renribex.framework.pageservice.config.PageServiceConfig;
import com.renribex.framework.pageservice.manage.PageServiceManager;
import com.renribex.framework.processor.Exception.RuleProcessorException;
import com.renribex.framework.processor.action.DataCopy;
import com.renribex.framework.processor.action.DataCopyItem;

import java.net.URL;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 规则处理器。交易规则读自类路径上的 rules.xml:
 * <pre>
 * &lt;rules&gt;
 *   &lt;tran module="m" name="t" desc="d" layout="l"&gt;
 *     &lt;page module="pm" name="p"&gt;
 *       &lt;status controlID="c"&gt;&lt;item name="n" value="v"/&gt;&lt;/status&gt;
 *       &lt;event controlID="c"&gt;&lt;item action="a" type="t"/&gt;&lt;/event&gt;
 *     &lt;/page&gt;
 *     &lt;datacopy source="p"&gt;&lt;item source="a" target="x"/&gt;&lt;/datacopy&gt;
 *   &lt;/tran&gt;
 * &lt;/rules&gt;
 * </pre>
 * 按交易模块名和交易名找到交易,名称原样返回,当前服务动作取下一服务动作。交易中页面的 status、event
 * 是本交易对该页面控件的设置,按控件ID覆盖或补充页面服务配置(pageservice.xml)中的设置。
 * 未配置的交易抛出 ERROR_5001。
 */
public class RuleProcessorImp
{
	private static Log log = LogFactory.getLog(RuleProcessorImp.class);

	public ServiceActionResult execute(String busRuleModuleName, String busName,
			String tranActionName, String nextTranActionName, String tranModuleName,
			String tranName, String nextServiceActionName, CompositeData in)
			throws RuleProcessorException
	{
		// A missing rules.xml and an unmatched module/name both return null and end in ERROR_5001
		// here. A parse failure throws ERROR_5001 from findTran, with its cause attached.
		Element tran = findTran(tranModuleName, tranName);
		if (tran == null)
		{
			if (log.isDebugEnabled())
				log.debug("交易[" + tranModuleName + "/" + tranName + "]未配置");
			throw new RuleProcessorException("ERROR_5001");
		}
		// Arguments go by constructor position: nextServiceActionName fills both
		// nextServiceActionName and serviceActionName, and desc and layout default to "".
		ServiceActionResult result = new ServiceActionResult(busRuleModuleName, tranModuleName,
				busName, tranActionName, nextTranActionName, tranName, nextServiceActionName,
				nextServiceActionName, tran.attributeValue("desc", ""),
				tran.attributeValue("layout", ""));
		for (Iterator it = tran.elementIterator("page"); it.hasNext();)
		{
			Element page = (Element) it.next();
			// The page name keys both the ordered list and the map. A page listed twice appears
			// twice in the list, while the map keeps the later copy.
			String name = page.attributeValue("name");
			PageServiceConfig config = PageServiceManager.getInstance().getPageServiceConfig(
					page.attributeValue("module"), name);
			// 本交易中该页面的控件状态和事件,按控件ID覆盖或补充页面自己的配置
			PageServiceConfig tranConfig = new PageServiceConfig(config.getModuleName(), name,
					config.getDesc(), config.getInitservice(), config.getBody());
			// Only the new copy receives the transaction's controls, so the cached page
			// configuration shared by other transactions is left unchanged.
			PageServiceManager.readControls(page, tranConfig);
			result.getTranServiceList().add(name);
			result.getServiceMap().put(name, tranConfig);
		}
		// Datacopy entries and their items keep document order, and a missing source or target
		// attribute becomes a null name.
		for (Iterator it = tran.elementIterator("datacopy"); it.hasNext();)
		{
			Element copy = (Element) it.next();
			DataCopy dataCopy = new DataCopy(copy.attributeValue("source"));
			for (Iterator i = copy.elementIterator("item"); i.hasNext();)
			{
				Element item = (Element) i.next();
				dataCopy.addItem(new DataCopyItem(item.attributeValue("source"), item.attributeValue("target")));
			}
			result.getDataCopyList().add(dataCopy);
		}
		return result;
	}

	private Element findTran(String tranModuleName, String tranName)
	{
		// Nothing is cached between calls, so the resource is located and parsed again on each
		// call.
		URL url = Thread.currentThread().getContextClassLoader().getResource("rules.xml");
		if (url == null)
			return null;
		try
		{
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			for (Iterator it = reader.read(url).getRootElement().elementIterator("tran"); it.hasNext();)
			{
				Element tran = (Element) it.next();
				// When several tran elements match, the first one wins. A null tranModuleName or
				// tranName makes equals throw NullPointerException, which the catch turns into
				// ERROR_5001.
				if (tranModuleName.equals(tran.attributeValue("module"))
						&& tranName.equals(tran.attributeValue("name")))
					return tran;
			}
		}
		catch (Exception e)
		{
			// An unreadable or malformed file is reported with the same code as a missing
			// transaction, but with the cause attached.
			throw new RuleProcessorException("ERROR_5001", e);
		}
		return null;
	}
}

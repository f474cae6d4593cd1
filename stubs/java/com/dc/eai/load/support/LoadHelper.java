// Stand-in for the platform's configuration loader: reads a component's urn-conf.xml and builds each URN's product.
package com.dc.eai.load.support;

import com.dc.exception.SystemException;
import com.dc.xml.loading.LoadResult;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * urn-conf.xml lists the URNs of a component, each with a digester rule file and a data file,
 * both resolved against the urn-conf.xml URL:
 * <pre>
 * &lt;urn-conf&gt;
 *   &lt;urn name="urn:obj:channelconfig" rules="channelconfig.rule.xml" data="channelconfig.xml"/&gt;
 * &lt;/urn-conf&gt;
 * </pre>
 * The product of each URN is stored under the URN name.
 */
public class LoadHelper {

	private static Log log = LogFactory.getLog(LoadHelper.class);

	/**
	 * Key of the class loader in the result while loading.
	 */
	public static final String CLASSLOADER = "urn:sys:classloader";

	/**
	 * Key of the URN to [rules, data] map in the result while loading.
	 */
	static final String CONFIGS = "urn:sys:configs";

	/**
	 * Loads every URN of urnConf with cl; the result holds the products only.
	 * @throws SystemException when a URN could not be loaded (each failure is logged)
	 */
	public static LoadResult load(URL urnConf, ClassLoader cl) {
		Map<String, URL[]> configs = new LinkedHashMap<String, URL[]>();
		try (InputStream in = urnConf.openStream()) {
			NodeList urns = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement().getElementsByTagName("urn");
			for (int i = 0; i < urns.getLength(); i++) {
				Element urn = (Element) urns.item(i);
				configs.put(urn.getAttribute("name"), new URL[] {
						new URL(urnConf, urn.getAttribute("rules")),
						new URL(urnConf, urn.getAttribute("data")) });
			}
		} catch (Exception e) {
			SystemException se = new SystemException("load_urn_conf_error", e);
			se.addScene("urn-conf", urnConf);
			throw se;
		}

		LoadResult result = new LoadResult();
		result.putProduct(CLASSLOADER, cl);
		result.putProduct(CONFIGS, configs);
		for (Iterator<String> it = configs.keySet().iterator(); it.hasNext();) {
			new LoadCase(it.next()).load(result);
		}
		result.products.remove(CLASSLOADER);
		result.products.remove(CONFIGS);

		if (!result.getFailures().isEmpty()) {
			Exception first = null;
			for (Map.Entry<String, Exception> failure : result.getFailures().entrySet()) {
				log.error("load " + failure.getKey() + " of " + urnConf + " failed", failure.getValue());
				if (first == null)
					first = failure.getValue();
			}
			SystemException se = new SystemException("load_config_error", first);
			se.addScene("urn-conf", urnConf);
			se.addScene("failed", result.getFailures().keySet());
			throw se;
		}
		return result;
	}

	/**
	 * The configuration files of a URN being loaded into result.
	 * @return [0] the rules URL, [1] the data URL
	 */
	public static URL[] findConfig(URI uri, LoadResult result) {
		return (URL[]) ((Map) result.getProduct(CONFIGS)).get(uri.toString());
	}
}

// Stand-in for the platform's load result: the products of a configuration, by name, and the steps that failed.
package com.dc.xml.loading;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadResult {

	private static Log log = LogFactory.getLog(LoadResult.class);

	/**
	 * The products by name.
	 */
	public HashMap products = new HashMap();

	/**
	 * The failed steps: name to the exception it gave.
	 */
	private Map<String, Exception> failures = new LinkedHashMap<String, Exception>();

	public Object getProduct(String name) {
		return products.get(name);
	}

	public void putProduct(String name, Object product) {
		products.put(name, product);
	}

	public void startLoad(AbstractLoad load) {
		if (log.isDebugEnabled())
			log.debug("start loading " + load.getName());
	}

	public void endLoad(AbstractLoad load) {
		if (log.isDebugEnabled())
			log.debug("end loading " + load.getName());
	}

	public void addFailer(AbstractLoad load, Exception e) {
		failures.put(load.getName(), e);
	}

	/**
	 * The failed steps in the order they failed: name to the exception it gave.
	 */
	public Map<String, Exception> getFailures() {
		return failures;
	}
}

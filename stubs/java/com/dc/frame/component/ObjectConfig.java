// Stand-in for the platform's object component configuration: the class or loader that makes a component and the config map it is given.
package com.dc.frame.component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Built by commons-digester from:
 * <pre>
 * &lt;object className="..." loader="..."&gt;
 *   &lt;param name="..." value="..."/&gt;
 * &lt;/object&gt;
 * </pre>
 */
public class ObjectConfig {

	private String className;

	private String loader;

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getLoader() {
		return loader;
	}

	public void setLoader(String loader) {
		this.loader = loader;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}
}

// Stand-in for the platform's object loader: makes a component that has no loader of its own from a class name and a config map.
package com.dc.frame.component;

import com.dc.eai.component.Loader;
import com.dc.eai.load.support.LoadHelper;
import com.dc.exception.SystemException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the urn:obj:object configuration (ObjectConfig) of the component's urn-conf.xml. The
 * component is made by the named Loader, or else by the no-arg constructor of className; when
 * params are given it gets them through its setConfig(Map).
 */
public class ObjectLoader implements Loader {

	private static Log log = LogFactory.getLog(ObjectLoader.class);

	public static final String URN = "urn:obj:object";

	public Object load() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		ObjectConfig config = (ObjectConfig) LoadHelper.load(cl.getResource("urn-conf.xml"), cl)
				.getProduct(URN);
		try {
			Object object;
			if (config.getLoader() != null) {
				object = ((Loader) Class.forName(config.getLoader(), true, cl)
						.getDeclaredConstructor().newInstance()).load();
			} else {
				object = Class.forName(config.getClassName(), true, cl).getDeclaredConstructor()
						.newInstance();
			}
			if (!config.getParams().isEmpty()) {
				object.getClass().getMethod("setConfig", Map.class).invoke(object, config.getParams());
			}
			if (log.isDebugEnabled()) {
				log.debug("made " + object + " with " + config.getParams());
			}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new SystemException("load_object_error", e);
		}
	}
}

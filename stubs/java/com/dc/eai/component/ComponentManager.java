// Stand-in for the platform's component manager: the components of the running node, by name.
package com.dc.eai.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentManager {

	private final Map<String, Object> components = new ConcurrentHashMap<String, Object>();

	public boolean containsComponent(String name) {
		return components.containsKey(name);
	}

	/**
	 * The component, or null when none is registered under name.
	 */
	public Object getComponent(String name) {
		return components.get(name);
	}

	public void addComponent(String name, Object component) {
		components.put(name, component);
	}
}

// Stand-in for the platform's access to the component manager of the running node.
package com.dc.eai.component;

public class ComponentManagerGetter {

	private static volatile ComponentManager manager = new ComponentManager();

	public static ComponentManager getManager() {
		return manager;
	}

	/**
	 * Called by the host when a node starts.
	 */
	public static void setManager(ComponentManager manager) {
		ComponentManagerGetter.manager = manager;
	}
}

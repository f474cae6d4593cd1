// Stand-in for the platform's component loader: builds a component from the configuration its context class loader sees.
package com.dc.eai.component;

public interface Loader {

	/**
	 * Called with the component's own class loader as the thread context class loader.
	 * @return the component
	 */
	public Object load();
}

// Stand-in for the platform's loading step: one named part of a configuration, loaded into a LoadResult.
package com.dc.xml.loading;

public abstract class AbstractLoad {

	/**
	 * The name of the part, e.g. the URN it is loaded for.
	 */
	protected String name;

	public String getName() {
		return name;
	}

	public abstract void load(LoadResult result);
}

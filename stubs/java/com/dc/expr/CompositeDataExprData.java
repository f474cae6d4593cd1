// Stand-in for the platform's expression context over a CompositeData or a CompositeDataSet.
package com.dc.expr;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.CompositeDataSet;

/**
 * Over a CompositeData a path starts at one of its members (bases included); over a
 * CompositeDataSet it starts with the name of a data of the set, e.g. "in.body.acct".
 */
public class CompositeDataExprData implements ExprData {

	private CompositeData data;

	private CompositeDataSet set;

	/**
	 * Runs while every CompositeData is constructed, so it only keeps the reference.
	 */
	public CompositeDataExprData(CompositeData data) {
		this.data = data;
	}

	public CompositeDataExprData(CompositeDataSet set) {
		this.set = set;
	}

	/**
	 * @throws NotFoundExprException when a set has no data of that name
	 */
	public Object getObject(String name) {
		if (set == null)
			return data.getObject(name);
		CompositeData found = set.getData(name);
		if (found == null)
			throw new NotFoundExprException("data_not_found", name);
		return found;
	}
}

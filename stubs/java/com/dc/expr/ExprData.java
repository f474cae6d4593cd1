// Stand-in for the platform's expression context: what the first name of a path stands for.
package com.dc.expr;

public interface ExprData {

	/**
	 * The object a path's first simple name (no '.', '[' or ']') stands for, or null when there
	 * is none.
	 */
	Object getObject(String name);
}

// Stand-in for the platform's expression result types.
package com.dc.expr;

import com.dc.util.enums.Enum;

/**
 * A path is OBJECT_TYPE; a literal has the type of its text.
 */
public final class ExpType extends Enum {

	private static final long serialVersionUID = 1L;

	public static final ExpType OBJECT_TYPE = new ExpType("object");

	/** 'text' or "text" */
	public static final ExpType STRING_TYPE = new ExpType("string");

	/** 12, -3 */
	public static final ExpType INT_TYPE = new ExpType("int");

	/** 1.5, -0.25 */
	public static final ExpType DOUBLE_TYPE = new ExpType("double");

	private ExpType(String name) {
		super(name);
	}
}

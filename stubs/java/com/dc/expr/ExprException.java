// Stand-in for the platform's expression error: a bad expression, or a value that cannot be read as asked.
package com.dc.expr;

import com.dc.exception.BaseException;

/**
 * Unchecked. NotFoundExprException is a separate type, not a subclass.
 */
public class ExprException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ExprException(String errCode, String msg) {
		super(errCode, msg);
	}
}

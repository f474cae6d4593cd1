// Stand-in for the platform's "no such data" expression error, raised when a path names an unknown data of a set.
package com.dc.expr;

import com.dc.exception.BaseException;

/**
 * Unchecked, and deliberately not an ExprException: callers catch the two apart.
 */
public class NotFoundExprException extends BaseException {

	private static final long serialVersionUID = 1L;

	public NotFoundExprException(String errCode, String msg) {
		super(errCode, msg);
	}
}

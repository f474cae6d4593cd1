// Stand-in for the platform's expression compiler: data paths and literals.
package com.dc.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Grammar: a quoted literal ('text' or "text", no escapes), a number (12, -3, 1.5), or a path
 * name ( '.' name | '[' index ']' )*, e.g. "SYS_HEAD.SERVICE_CODE" or "in.list[0].acct". A name
 * is any run of characters other than '.', '[', ']', quotes and white space; indexes count from
 * 0.
 */
public final class Expr {

	private static final Pattern INT = Pattern.compile("-?\\d+");

	private static final Pattern DOUBLE = Pattern.compile("-?\\d+\\.\\d+");

	private static final Pattern INDEX = Pattern.compile("\\d+");

	private Expr() {
	}

	/**
	 * @throws ExprException when the text is null, blank or not of the grammar
	 */
	public static Exp compile(String text) {
		if (text == null || text.trim().length() == 0)
			throw new ExprException("expr_syntax_error", "empty expression");
		String s = text.trim();
		char c = s.charAt(0);
		if (c == '\'' || c == '"') {
			if (s.length() < 2 || s.charAt(s.length() - 1) != c)
				throw syntaxError(text);
			return new Exp(ExpType.STRING_TYPE, text, s.substring(1, s.length() - 1));
		}
		if (INT.matcher(s).matches())
			return new Exp(ExpType.INT_TYPE, text, Long.valueOf(s));
		if (DOUBLE.matcher(s).matches())
			return new Exp(ExpType.DOUBLE_TYPE, text, Double.valueOf(s));

		List steps = new ArrayList();
		int i = readName(s, 0, steps, text);
		while (i < s.length()) {
			char ch = s.charAt(i);
			if (ch == '.') {
				i = readName(s, i + 1, steps, text);
			} else if (ch == '[') {
				int close = s.indexOf(']', i);
				if (close < 0 || !INDEX.matcher(s.substring(i + 1, close)).matches())
					throw syntaxError(text);
				steps.add(Integer.valueOf(s.substring(i + 1, close)));
				i = close + 1;
			} else {
				throw syntaxError(text);
			}
		}
		return new Exp(text, steps.toArray());
	}

	/**
	 * Adds the name starting at from and returns the position after it.
	 */
	private static int readName(String s, int from, List steps, String text) {
		int i = from;
		while (i < s.length() && ".[]'\"".indexOf(s.charAt(i)) < 0 && !Character.isWhitespace(s.charAt(i)))
			i++;
		if (i == from)
			throw syntaxError(text);
		steps.add(s.substring(from, i));
		return i;
	}

	private static ExprException syntaxError(String text) {
		return new ExprException("expr_syntax_error", text);
	}
}

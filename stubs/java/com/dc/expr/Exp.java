// Stand-in for the platform's compiled expression and its evaluated result.
package com.dc.expr;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;

/**
 * A compiled path is resolved by eval, one simple name or index at a time, never by handing a
 * dotted name back to CompositeData.getObject. A missing step gives a result whose objectValue
 * is null; nothing is thrown. A literal evaluates to itself.
 */
public class Exp {

	private ExpType type;

	private String text;

	/**
	 * Path steps: String names and Integer indexes; null for literals and results.
	 */
	private Object[] steps;

	/**
	 * The literal's value, or the object the path resolved to.
	 */
	private Object value;

	Exp(String text, Object[] steps) {
		this.type = ExpType.OBJECT_TYPE;
		this.text = text;
		this.steps = steps;
	}

	Exp(ExpType type, String text, Object value) {
		this.type = type;
		this.text = text;
		this.value = value;
	}

	/**
	 * Names step into a CompositeData, indexes into an Array; a step into anything else, or into
	 * nothing, ends the walk with null.
	 */
	public Exp eval(ExprData data) {
		if (steps == null)
			return this;
		Object obj = data.getObject((String) steps[0]);
		for (int i = 1; i < steps.length && obj != null; i++) {
			if (steps[i] instanceof Integer) {
				obj = obj instanceof Array ? ((Array) obj).getObject(((Integer) steps[i]).intValue()) : null;
			} else {
				obj = obj instanceof CompositeData ? ((CompositeData) obj).getObject((String) steps[i]) : null;
			}
		}
		return new Exp(ExpType.OBJECT_TYPE, text, obj);
	}

	public ExpType getType() {
		return type;
	}

	/**
	 * The resolved Field, CompositeData or Array (null when missing or not yet evaluated), or a
	 * literal's String, Long or Double.
	 */
	public Object objectValue() {
		return value;
	}

	/**
	 * The text, or a Field's value as text; null for a Field without a value.
	 */
	public String strValue() {
		Object v = plainValue();
		if (v == null)
			return null;
		if (v instanceof byte[])
			return new String((byte[]) v);
		return v.toString();
	}

	public int intValue() {
		Object v = plainValue();
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			throw new ExprException("expr_value_not_int", text + " = " + v);
		}
	}

	public long longValue() {
		Object v = plainValue();
		if (v instanceof Number)
			return ((Number) v).longValue();
		try {
			return Long.parseLong(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			throw new ExprException("expr_value_not_long", text + " = " + v);
		}
	}

	public double doubleValue() {
		Object v = plainValue();
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			throw new ExprException("expr_value_not_double", text + " = " + v);
		}
	}

	/**
	 * Bytes as they are, text in the platform charset; null for a Field without a value.
	 */
	public byte[] imageValue() {
		Object v = plainValue();
		if (v == null || v instanceof byte[])
			return (byte[]) v;
		return v.toString().getBytes();
	}

	/**
	 * A literal's value or a Field's value.
	 * 
	 * @throws ExprException when the path found nothing or something other than a Field
	 */
	private Object plainValue() {
		if (type != ExpType.OBJECT_TYPE)
			return value;
		if (value == null)
			throw new ExprException("expr_object_not_found", text);
		if (!(value instanceof Field))
			throw new ExprException("expr_not_field", text);
		return ((Field) value).getValue();
	}
}

// Stand-in for the platform's mapping settings: ordered "target name = expression" items and base data names.
package com.dc.eai.config;

import com.dc.expr.Expr;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled by Digester: addItem for each item, addBase for each base. Expressions are compiled as
 * they are added, so a bad one fails the load.
 */
public class MapperConfig {

	private List names = new ArrayList();

	private List values = new ArrayList();

	private List bases = new ArrayList();

	public void addItem(String name, String expr) {
		names.add(name);
		values.add(Expr.compile(expr));
	}

	public void addBase(String base) {
		bases.add(base);
	}

	public int size() {
		return names.size();
	}

	public String getItemName(int index) {
		return (String) names.get(index);
	}

	/**
	 * The compiled expression (a com.dc.expr.Exp) of the item.
	 */
	public Object getItemValue(int index) {
		return values.get(index);
	}

	public int baseSize() {
		return bases.size();
	}

	/**
	 * The name of a data of the mapped set whose members are copied before the items run.
	 */
	public String getBase(int index) {
		return (String) bases.get(index);
	}
}

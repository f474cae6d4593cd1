/*
 * A named node that knows its parent Container and builds a dotted path name from its ancestors.
 */
package com.dc.util.container;

public class Item {
	protected String name;
	
	protected Container parent;
	
	public Item(String name) {
	    this(name, null);
	}

	public Item(String name, Container parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Prepends each named ancestor: for example, c under b under a gives a.b.c. Ancestors with
	 * null names are skipped.
	 */
	public String getFullName() {
		if (parent == null) {
			return name;
		}
		StringBuffer full_name = new StringBuffer(name);
		Container p = parent;
		while (p != null) {
			String pname = p.getName();
			if (pname != null) {
				full_name.insert(0, ".").insert(0, pname);
			}
			p = p.getParent();
		}
		return full_name.toString();
	}
	
	public Container getParent() {
		return parent;
	}
	
	void setParent(Container parent) {
		this.parent = parent;
	}
	
    public boolean isAtom() {
        return true;
    }
	
}

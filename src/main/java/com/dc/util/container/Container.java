/*
 * A named tree node that owns an ordered list of child Items and makes itself their parent when
 * they are added.
 */
package com.dc.util.container;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Container extends Item {
    private List children = new ArrayList();

    public Container() {
    	// Passes a null name, so this node adds nothing to its descendants' getFullName.
    	super(null);
    }
    
    public Container(String name) {
        super(name, null);
    }

    Container(String name, Container parent) {
        super(name, parent);
    }

    public void addItem(Item item) {
        children.add(item);
        item.setParent(this);
    }

    /**
     * Scans linearly in insertion order. When names are duplicated the first match wins, and null
     * means no match was found.
     */
    public Item getItem(String name) {
        int count = children.size();
        for(int i = 0; i < count; i++) {
            Item child = (Item)children.get(i);
            if(child.getName().equals(name))
                return child;
        }
        return null;
    }

    public Item getItem(int index) {
    	return (Item)children.get(index);
    }
    
    public Iterator iterator() {
        return children.listIterator();
    }

    public int itemCount() {
        return children.size();
    }

    public boolean isAtom() {
        return false;
    }

    public int indexOf(Item o) {
        return children.indexOf(o);
    }

}

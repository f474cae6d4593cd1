/*
 * Builds the tree root, a, b, with c and d under b, and checks how children are found by name and
 * by insertion index. It also checks that addItem sets the parent, and that a full name joins the
 * named ancestors with dots.
 */
package com.dc.util.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ContainerTest {

	@Test
	public void itemsAreFoundByNameAndIndexAndNamedFromTheirAncestors() {
		Container root = new Container();
		Container a = new Container("a");
		Container b = new Container("b");
		Item c = new Item("c");
		Item d = new Item("d");
		root.addItem(a);
		a.addItem(b);
		b.addItem(c);
		b.addItem(d);

		assertSame(d, b.getItem("d"));
		assertSame(d, b.getItem(1));
		assertEquals(1, b.indexOf(d));
		// indexOf looks only at direct children: d sits in b, so a answers -1.
		assertEquals(-1, a.indexOf(d));
		assertNull(b.getItem("zz"));
		assertEquals(2, b.itemCount());
		assertSame(b, d.getParent());
		// the unnamed root adds nothing
		assertEquals("a.b.c", c.getFullName());
		assertEquals("a", a.getFullName());
		assertFalse(b.isAtom());
	}
}

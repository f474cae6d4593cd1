/*
 * Checks that CommonDataHelper.toXMLString writes a UTF-8 declaration and then the holder's single
 * child as the document root. Attributes come out in the order they were set, and each element is
 * on its own line. Text and attribute values are escaped for &, <, >, " and '. With no child or
 * with two, only the declaration is written.
 */
package com.dc.util.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonDataHelperTest {

	/**
	 * Builds a leaf whose value becomes the element text; a null value gives a self-closed
	 * element.
	 */
	private static CommonData node(String name, String value) {
		CommonData d = new CommonData(name);
		d.setValue(value);
		return d;
	}

	@Test
	public void writesTheSingleChildTreeWithAttributesAndEscapedText() {
		CommonData holder = new CommonData("holder");
		CommonData root = new CommonData("root");
		holder.addChild(root);
		root.setAttribute("id", "r\"1 & <2>");
		root.setAttribute("ver", "2");
		// The "&amp;" already in the text is written unchanged, not as "&amp;amp;", while the bare
		// "&" becomes "&amp;".
		root.addChild(node("name", "a<b & \"c\" 'd' &amp; x>"));
		root.addChild(node("empty", null));
		CommonData list = new CommonData("list");
		root.addChild(list);
		CommonData item = node("item", "v");
		item.setAttribute("n", "1");
		list.addChild(item);

		// The attribute value r"1 & <2> becomes r&quot;1 &amp; &lt;2&gt;, so attributes escape the
		// same way as text.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root id=\"r&quot;1 &amp; &lt;2&gt;\" ver=\"2\">\n"
				+ "<name>a&lt;b &amp; &quot;c&quot; &apos;d&apos; &amp; x&gt;</name>\n<empty/>\n"
				+ "<list>\n<item n=\"1\">v</item>\n</list>\n</root>\n", CommonDataHelper.toXMLString(holder));
	}

	@Test
	public void noOrSeveralRootsGiveOnlyTheDeclaration() {
		CommonData holder = new CommonData("holder");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", CommonDataHelper.toXMLString(holder));
		holder.addChild(node("a", "1"));
		holder.addChild(node("b", "2"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", CommonDataHelper.toXMLString(holder));
	}
}

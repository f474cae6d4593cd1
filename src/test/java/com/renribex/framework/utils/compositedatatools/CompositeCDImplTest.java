package com.renribex.framework.utils.compositedatatools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.eai.data.CompositeData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CompositeCDImplTest {

	private static Map row(String a, String b) {
		Map m = new LinkedHashMap();
		m.put("A", a);
		m.put("b", b);
		return m;
	}

	private static List rows() {
		List l = new ArrayList();
		l.add(row("1", "2"));
		l.add(row("3", null));
		return l;
	}

	@Test
	public void packsVerticallyAndHorizontallyAndUnpacks() throws Exception {
		CompositeData ver = CompositeCDImpl.getCompositeConveInstance().packData("VER", rows());
		assertEquals("3", ver.getField("a[1]").strValue());
		assertEquals("", ver.getField("b[1]").strValue());
		Map flat = CompositeCDImpl.getCompositeConveInstance().unpackData(ver);
		assertArrayEquals(new String[] { "1", "3" }, (String[]) flat.get("a"));

		CompositeData hor = CompositeCDImpl.getCompositeConveInstance().packData("rows", rows());
		assertEquals("3", hor.getField("array[1].a").strValue());
		List back = CompositeCDImpl.getCompositeConveInstance().unpackData("array", hor);
		assertEquals(CompositeCDImpl.getCompositeConveInstance().listKeytoLowerCase(rows()), back);

		DBRecordSet set = CompositeCDImpl.getCompositeConveInstance().packData(rows());
		assertEquals(2, set.size());
		assertEquals("", set.getRow(1).getString("B"));
	}

	@Test
	public void emptyAndMissingInput() throws Exception {
		assertEquals(0, CompositeCDImpl.getCompositeConveInstance().packData("VER", new ArrayList()).size());
		assertTrue(CompositeCDImpl.getCompositeConveInstance().packData(new ArrayList()).isEmpty());
		assertTrue(CompositeCDImpl.getCompositeConveInstance().unpackData("none", new CompositeData()).isEmpty());
		try {
			CompositeCDImpl.getCompositeConveInstance().unpackData(null);
			fail("null accepted");
		} catch (CompositeException e) {
			// expected
		}
	}
}

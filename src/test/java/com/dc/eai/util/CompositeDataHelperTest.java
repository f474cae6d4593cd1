/*
 * Tests CompositeDataHelper's shadow and deep copies and its equality checks on atoms, fields,
 * arrays and structs. sample builds one tree that covers each field type used here and an array of
 * structs, and each test compares copies or variants of it.
 */
package com.dc.eai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;

import org.junit.Test;

public class CompositeDataHelperTest {

	/**
	 * The value is set by index 0, so it keeps the Java type passed in.
	 */
	private static Field field(FieldType type, int length, int scale, Object value) {
		Field f = new Field(new FieldAttr(type, length, scale));
		f.set(0, value);
		return f;
	}

	private static CompositeData sample() {
		CompositeData cd = new CompositeData();
		cd.addField("name", field(FieldType.FIELD_STRING, 4, 0, "abcd"));
		cd.addField("n.count", field(FieldType.FIELD_INT, 5, 0, Integer.valueOf(42)));
		// 5000000000 is above the int range, so copies and comparisons must keep the full long.
		cd.addField("n.big", field(FieldType.FIELD_LONG, 12, 0, Long.valueOf(5000000000L)));
		cd.addField("n.rate", field(FieldType.FIELD_DOUBLE, 10, 2, Double.valueOf(1.25)));
		cd.addField("img", field(FieldType.FIELD_IMAGE, 2, 0, new byte[] { 1, 2 }));
		cd.addField("rows[0].k", field(FieldType.FIELD_STRING, 2, 0, "k0"));
		cd.addField("rows[1].k", field(FieldType.FIELD_STRING, 2, 0, "k1"));
		return cd;
	}

	@Test
	public void copiesAndComparisons() {
		CompositeData src = sample();

		CompositeData shadow = new CompositeData();
		CompositeDataHelper.shadowCopy(src, shadow);
		// The shadow has no local members, yet it answers reads with the source's own Field
		// objects.
		assertEquals(0, shadow.size());
		assertSame(src.getField("rows[1].k"), shadow.getField("rows[1].k"));

		CompositeData deep = new CompositeData();
		CompositeDataHelper.deepCopy(src, deep);
		// The deep copy has new Field objects holding equal values.
		assertNotSame(src.getField("n.big"), deep.getField("n.big"));
		assertEquals(5000000000L, deep.getField("n.big").longValue());
		assertTrue(CompositeDataHelper.structEquals(src, deep));
		assertTrue(CompositeDataHelper.arrayEquals(src.getArray("rows"), deep.getArray("rows")));
		assertTrue(CompositeDataHelper.fieldEquals(src.getField("img"), deep.getField("img")));

		// Changing the copy leaves the source as it was and makes both the struct and the array
		// comparison false.
		deep.getField("rows[1].k").setValue("kx");
		assertEquals("k1", src.getField("rows[1].k").strValue());
		assertFalse(CompositeDataHelper.structEquals(src, deep));
		assertFalse(CompositeDataHelper.arrayEquals(src.getArray("rows"), deep.getArray("rows")));
	}

	@Test
	public void comparisonRulesOnTypesAttributesSizesAndNulls() {
		CompositeData src = sample();
		// Two nulls are equal; a null and a non-null atom are not.
		assertTrue(CompositeDataHelper.atomEquals(null, null));
		assertFalse(CompositeDataHelper.atomEquals(src.getField("name"), null));
		// a field and a struct are unequal before any value is read
		assertFalse(CompositeDataHelper.atomEquals(src.getField("name"), src.getStruct("n")));
		// same value, other length
		assertFalse(CompositeDataHelper.fieldEquals(src.getField("name"), field(FieldType.FIELD_STRING, 5, 0, "abcd")));
		// longs that share their low 32 bits
		assertFalse(CompositeDataHelper.fieldEquals(field(FieldType.FIELD_LONG, 12, 0, Long.valueOf(1)),
				field(FieldType.FIELD_LONG, 12, 0, Long.valueOf(4294967297L))));
		Array shorter = new Array();
		shorter.addStruct(new CompositeData());
		assertFalse(CompositeDataHelper.arrayEquals(src.getArray("rows"), shorter));
		CompositeData other = new CompositeData();
		CompositeDataHelper.deepCopy(src, other);
		// The member count stays the same but one name differs, which is enough for the structs to
		// be unequal.
		other.removeObject("img");
		other.addField("img2", field(FieldType.FIELD_IMAGE, 2, 0, new byte[] { 1, 2 }));
		assertFalse(CompositeDataHelper.structEquals(src, other));
	}
}

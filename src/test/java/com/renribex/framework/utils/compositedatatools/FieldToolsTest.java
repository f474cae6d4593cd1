package com.renribex.framework.utils.compositedatatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dc.eai.data.Field;
import com.dc.eai.data.FieldType;

import org.junit.Test;

public class FieldToolsTest {

	@Test
	public void createsTypedFieldsFromText() {
		Field d = FieldTools.createLongField("12345678", FieldType.FIELD_DOUBLE, 18, 2);
		assertEquals(Double.valueOf(12345678), d.getValue());
		assertEquals(18, d.getAttr().getLength());
		assertEquals(2, d.getAttr().getScale());
		assertEquals(Long.valueOf(-12), FieldTools.createLongField("-12", FieldType.FIELD_LONG, 3, 0).getValue());
		assertEquals(Integer.valueOf(1234), FieldTools.createIntField("1234", FieldType.FIELD_SHORT, 5).getValue());
		assertEquals(Byte.valueOf((byte) 127), FieldTools.createIntField("127", FieldType.FIELD_BYTE, 3).getValue());
		Field s = FieldTools.createStringField("abc");
		assertEquals("abc", s.strValue());
		assertEquals(3, s.getAttr().getLength());
	}

	@Test
	public void textTooLongOrNotOfTheTypeGivesNull() {
		assertNull(FieldTools.createLongField("123", FieldType.FIELD_LONG, 2, 0));
		assertNull(FieldTools.createLongField("1.5", FieldType.FIELD_LONG, 5, 0));
		assertNull(FieldTools.createIntField("128", FieldType.FIELD_BYTE, 3));
		assertNull(FieldTools.createIntField("12345", FieldType.FIELD_INT, 4));
		assertNull(FieldTools.createStringField(null));
		// a type the method does not make gives a field without a value
		assertNull(FieldTools.createLongField("1", FieldType.FIELD_STRING, 5, 0).getValue());
	}
}

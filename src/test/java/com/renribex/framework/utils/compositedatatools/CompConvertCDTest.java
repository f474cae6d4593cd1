package com.renribex.framework.utils.compositedatatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dc.eai.data.CompositeData;

import org.junit.Test;

public class CompConvertCDTest {

	private static DBRecord record(String id, String name) {
		DBRecord r = new DBRecord();
		r.setString("ID", id);
		r.setString("Name", name);
		return r;
	}

	@Test
	public void convertsRecordsToColumnArraysAndBack() {
		CompConvertCD conv = new CompConvertCD();
		CompositeData one = conv.convertDBRecord(record("7", "n"));
		assertEquals("7", one.getField("id").strValue());
		assertEquals(1, one.getField("name").getAttr().getLength());

		DBRecordSet set = new DBRecordSet();
		set.addRow(record("7", "n"));
		set.addRow(record("8", "m"));
		CompositeData table = conv.convertDBRecordSet("t", set);
		assertEquals("m", table.getField("t.name[1]").strValue());

		DBRecordSet back = conv.convertComposite("t", table);
		assertEquals(2, back.size());
		assertEquals("8", back.getRow(1).getString("id"));
		assertEquals("m", back.getRow(1).getString("name"));
		assertEquals("", conv.createField(null).strValue());
	}

	@Test
	public void emptySetsAndRaggedTables() {
		CompConvertCD conv = new CompConvertCD();
		assertEquals(0, conv.convertDBRecordSet("t", new DBRecordSet()).size());
		assertEquals(0, conv.convertComposite("t", new CompositeData()).size());
		CompositeData ragged = new CompositeData();
		ragged.addField("t.a[0]", conv.createField("1"));
		ragged.addField("t.a[1]", conv.createField("2"));
		ragged.addField("t.b[0]", conv.createField("x"));
		try {
			conv.convertComposite("t", ragged);
			fail("a shorter column was accepted");
		} catch (CompositeException e) {
			// expected
		}
	}
}

/*
 * Tests how ExpressionDataMapper fills a destination from a MapperConfig of name and expression
 * pairs: paths under in, temp and named set members, quoted literals, @ attributes and numeric
 * items typed by the dictionary. DataDictionary is a singleton that depends on the dictswitch
 * system property, so tests that need it set the property and clear the singleton through
 * reflection. dictionaryOff clears both after every test, so no test sees another's dictionary
 * state. The last test runs head mappings through SecurityChannelProcess on the request and on the
 * response.
 */
package com.dc.eai.conv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dc.eai.config.ChannelConfig;
import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.MapperConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.CompositeDataSet;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.framework.security.special.SecurityChannelProcess;

import org.junit.After;
import org.junit.Test;

public class ExpressionDataMapperTest {

	private static Field str(String v) {
		Field f = new Field(new FieldAttr(FieldType.FIELD_STRING, v.length()));
		f.setValue(v);
		return f;
	}

	/**
	 * Arguments alternate name and expression: config("a", "in.x", "b", "'lit'") adds two items.
	 */
	private static MapperConfig config(String... nameExpr) {
		MapperConfig mc = new MapperConfig();
		for (int i = 0; i < nameExpr.length; i += 2)
			mc.addItem(nameExpr[i], nameExpr[i + 1]);
		return mc;
	}

	/** DataDictionary reads its file once, on first use, only with dictswitch=on. */
	private static void resetDictionary(String dictswitch) throws Exception {
		if (dictswitch == null)
			System.clearProperty("dictswitch");
		else
			System.setProperty("dictswitch", dictswitch);
		// Nulling the private static instance makes the next use build a new dictionary under the
		// property just set.
		java.lang.reflect.Field instance = DataDictionary.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void dictionaryOff() throws Exception {
		resetDictionary(null);
	}

	private static CompositeData request() {
		CompositeData src = new CompositeData();
		src.addField("SYS_HEAD.CODE", str("SV01"));
		src.addField("list[0].acct", str("A0"));
		src.addField("list[1].acct", str("A1"));
		return src;
	}

	@Test
	public void mapsPathsLiteralsAttributesAndDictionaryTypes() throws Exception {
		resetDictionary("on");
		CompositeData src = request();
		// The expressions cover a whole field, a struct, an array, an indexed path, literals, an
		// attribute on svc, and temp.svc, which reads back the svc just written.
		MapperConfig mc = config("MappingWithoutDict", "''", "svc", "in.SYS_HEAD.CODE", "head", "in.SYS_HEAD",
				"accts", "in.list", "second", "in.list[1].acct", "const", "'HELLO'", "svc@tag", "'T1'",
				"again", "temp.svc", "edm_amount", "'12.5'", "edm_count", "7");
		CompositeData dest = new CompositeData();
		new ExpressionDataMapper(mc).map(src, dest);

		// with no base, "in" is copied whole
		assertSame(src.getField("SYS_HEAD.CODE"), dest.getField("SYS_HEAD.CODE"));
		assertEquals("SV01", dest.getField("svc").strValue());
		assertEquals("T1", dest.getField("svc").getAttribute("tag"));
		assertEquals("SV01", dest.getField("head.CODE").strValue());
		assertEquals("A1", dest.getField("accts[1].acct").strValue());
		assertEquals("A1", dest.getField("second").strValue());
		assertEquals("HELLO", dest.getField("const").strValue());
		// "temp" is the destination itself while mapping
		assertEquals("SV01", dest.getField("again").strValue());
		Field amount = dest.getField("edm_amount");
		// Neither type nor length is in the literal '12.5', so the double type and length 15
		// asserted here come from the dictionary entry.
		assertEquals(FieldType.FIELD_DOUBLE, amount.getFieldType());
		assertEquals(15, amount.getAttr().getLength());
		assertEquals(12.5, amount.doubleValue(), 0);
		assertEquals(7, dest.getField("edm_count").intValue());
	}

	@Test
	public void dictionaryLongsKeepTheirFullValue() throws Exception {
		resetDictionary("on");
		CompositeData dest = new CompositeData();
		// 5000000000 is above the int maximum 2147483647, so the value must be kept as a long,
		// both with and without the MappingWithoutDict item.
		new ExpressionDataMapper(config("edm_big", "5000000000")).map(request(), dest);
		assertEquals(5000000000L, dest.getField("edm_big").longValue());
		dest = new CompositeData();
		new ExpressionDataMapper(config("MappingWithoutDict", "''", "edm_big", "5000000000")).map(request(), dest);
		assertEquals(5000000000L, dest.getField("edm_big").longValue());
	}

	@Test
	public void basesOfASetAndSkippedItems() {
		CompositeDataSet set = new CompositeDataSet();
		set.putData("req", request());
		MapperConfig mc = config("code", "req.SYS_HEAD.CODE", "nothing", "req.no.such", "unknownSet", "zz.a",
				"noDict", "'x'", "missing@tag", "'t'", "last", "req.list[0].acct");
		// With bases the whole req struct is copied into dest, as the list[0].acct check below
		// shows, and absent, which names no data, is passed over without error.
		mc.addBase("req");
		mc.addBase("absent");
		CompositeData dest = new CompositeData();
		new ExpressionDataMapper(mc).map(set, dest);

		assertEquals("A0", dest.getField("list[0].acct").strValue());
		assertEquals("SV01", dest.getField("code").strValue());
		// missing paths, unknown data names and literals without a dictionary entry add nothing
		assertNull(dest.getObject("nothing"));
		assertNull(dest.getObject("unknownSet"));
		assertNull(dest.getObject("noDict"));
		assertNull(dest.getObject("missing"));
		assertEquals("A0", dest.getField("last").strValue());
		// Mapping leaves the set as it was: no temp entry remains and req is its only member.
		assertNull(set.getData("temp"));
		assertEquals(1, set.size());
	}

	@Test
	public void channelHeadMappersApplyOnRequestAndResponse() {
		ChannelConfig cc = new ChannelConfig();
		cc.setRequestHeadMapper(config("MappingWithoutDict", "''", "SYS_HEAD.TRAN", "in.tran_code", "node", "'N1'"));
		cc.setResponseHeadMapper(config("reply", "in.SYS_HEAD"));
		SecurityChannelProcess process = new SecurityChannelProcess();
		process.setConfig(cc);
		CompositeData data = new CompositeData();
		data.addField("tran_code", str("Security03"));

		// beforeMapIn writes SYS_HEAD.TRAN and node into data itself; beforeMapOut then reads
		// in.SYS_HEAD from that same data, so reply.TRAN holds Security03.
		process.beforeMapIn(data);
		assertEquals("Security03", data.getField("SYS_HEAD.TRAN").strValue());
		assertEquals("N1", data.getField("node").strValue());
		process.beforeMapOut(data);
		assertEquals("Security03", data.getField("reply.TRAN").strValue());
	}
}

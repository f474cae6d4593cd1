/*
 * Tests the CompositeData, Array, Field and CompositeDataSet trees: dotted and indexed names that
 * create nested members, lookups that fall back to base data, slash-separated paths with
 * data[name='...'] and index steps, and type and name checks with the exceptions they raise. It
 * also covers password masking in toString, and iteration and removal in a data set. Each test
 * builds its own data, so the tests share no state.
 */
package com.dc.eai.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.expr.ExprException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CompositeDataTest {

	/**
	 * The string field's length is set to the length of its text.
	 */
	static Field str(String v) {
		Field f = new Field(new FieldAttr(FieldType.FIELD_STRING, v.length()));
		f.setValue(v);
		return f;
	}

	@Test
	public void dottedAndIndexedNamesBuildAndReadTheTreeWithBases() {
		CompositeData cd = new CompositeData();
		cd.addField("head.code", str("C1"));
		cd.addField("list[0].acct", str("A0"));
		cd.addField("list[1].acct", str("A1"));
		// Two indexes build an array nested in an array.
		cd.addField("grid[0][0]", str("g00"));
		cd.addField("grid[0][1]", str("g01"));
		cd.addArray("head.ids", new Array());

		assertEquals("C1", cd.getStruct("head").getField("code").strValue());
		assertEquals(2, cd.getArray("list").size());
		assertEquals("A1", cd.getField("list[1].acct").strValue());
		assertEquals("g01", ((Field) cd.getObject("grid[0][1]")).strValue());
		assertEquals(0, cd.getArray("head.ids").size());
		// a missing path is null, never an error
		assertNull(cd.getObject("head.none.x"));
		assertNull(cd.getField("list[5].acct"));

		// cascade creation registers what it creates
		cd.getStruct("made.inner").addField("v", str("V"));
		assertEquals("V", cd.getField("made.inner.v").strValue());
		// Passing false turns off creation along a path: getStruct gives null, and adding x.y
		// leaves no x.
		CompositeData plain = new CompositeData(false);
		assertNull(plain.getStruct("x"));
		plain.addField("x.y", str("1"));
		assertNull(plain.getObject("x"));

		// bases answer what is not local, also below a local struct of the same name
		CompositeData base = new CompositeData();
		base.addField("only", str("B"));
		base.addField("head.extra", str("E"));
		base.addField("head.code", str("shadowed"));
		cd.addBase(base);
		assertEquals("B", cd.getField("only").strValue());
		assertEquals("E", cd.getField("head.extra").strValue());
		assertEquals("C1", cd.getField("head.code").strValue());
		// size counts only local members (head, list, grid and made, so 4); members reached
		// through the base are not counted.
		assertEquals(4, cd.size());

		cd.removeObject("made");
		assertNull(cd.getObject("made"));
		List names = new ArrayList();
		for (Iterator it = cd.iterator(); it.hasNext();)
			names.add(it.next());
		// local names first, then the base's
		assertEquals(5, names.size());
		assertTrue(names.subList(0, 3).containsAll(Arrays.asList("head", "list", "grid")));
		assertTrue(names.subList(3, 5).containsAll(Arrays.asList("only", "head")));
	}

	@Test
	public void sdoPathsReadAndWriteThroughStructArrayAndField() {
		CompositeData cd = new CompositeData();
		CompositeData acct = new CompositeData();
		acct.addField("no", str("001"));
		// Steps are separated by slashes: data[name='...'] picks a member by name, and struct,
		// array or field gives its kind.
		cd.set("body/data[name='acct']/struct", acct);
		assertSame(acct, cd.get("body/data[name='acct']/struct"));
		// The lookup also succeeds without the leading body step.
		assertSame(acct, cd.get("data[name='acct']/struct"));
		assertEquals("001", cd.get("body/data[name='acct']/struct/data[name='no']/field.0"));

		Array list = new Array();
		cd.set("body/data[name='acct']/struct/data[name='list']/array", list);
		list.set("data.0/struct", new CompositeData());
		list.set("data.1/struct/data[name='k']/field", str("K1"));
		// data.N counts from 0, data[N] from 1
		assertEquals("K1", ((Field) list.get("data[2]/struct/data[name='k']/field")).strValue());
		cd.set("body/data[name='acct']/struct/data[name='list']/array/data.1/struct/data[name='k']/field.0", "K2");
		assertEquals("K2", cd.get("body/data[name='acct']/struct/data[name='list']/array/data.1/struct/data[name='k']/field.0"));

		Field f = acct.getField("no");
		f.set("text()", "002");
		assertEquals("002", f.get("text()"));
		assertEquals(Integer.valueOf(3), f.get("length"));
		// The [@text='0'] form reads the same value as field.0 does.
		assertEquals("002", cd.get("body/data[name='acct']/struct/data[name='no']/field[@text='0']"));
	}

	@Test
	public void pathsThroughMissingMembersReadNull() {
		CompositeData cd = new CompositeData();
		cd.addField("k", str("root"));
		// A missing member anywhere along the path reads null instead of throwing, in structs and
		// arrays alike.
		assertNull(cd.get("body/data[name='none']/struct/data[name='k']/field"));
		assertNull(cd.get("body/data[name='k2']/field.0"));
		Array list = new Array();
		list.addField(str("a"));
		assertNull(list.get("data.3/field.0"));
	}

	@Test
	public void setStoresAPlainName() {
		CompositeData cd = new CompositeData();
		cd.set("head.code", str("C1"));
		assertEquals("C1", cd.getField("head.code").strValue());
		Field b = str("B");
		cd.set("body", b);
		assertSame(b, cd.getObject("body"));
		Field first = str("F1");
		// Index 1 on an empty array still stores at index 0, as the next element.
		cd.set("list.items[1]", first);
		assertSame(first, cd.getField("list.items[0]"));
	}

	@Test
	public void aBaseMemberOfAnotherKindIsNotMergedAndABaseIsAddedOnce() throws Exception {
		CompositeData cd = new CompositeData();
		cd.addStruct("x", new CompositeData());
		CompositeData base = new CompositeData();
		base.addArray("x", new Array());
		// The base's x is an array while the local x is a struct, so the base member is not merged
		// and x stays a struct.
		cd.addBase(base);
		assertTrue(cd.getObject("x").isStruct());
		Array arr = new Array();
		arr.addArray(new Array());
		Array baseArr = new Array();
		baseArr.addStruct(new CompositeData());
		arr.addBase(baseArr);
		assertTrue(arr.getObject(0).isArray());

		Array nested = new Array();
		nested.addArray(new Array());
		Array nestedBase = new Array();
		nestedBase.addArray(new Array());
		nested.addBase(nestedBase);
		// Reading twice must not attach the base array twice; reflection reads the nested array's
		// private base list and expects one entry.
		nested.getObject(0);
		nested.getObject(0);
		java.lang.reflect.Field bases = Array.class.getDeclaredField("base");
		bases.setAccessible(true);
		assertEquals(1, ((List) bases.get(nested.getArray(0))).size());
	}

	@Test
	public void toStringMasksPasswordMembersAtAnyDepth() {
		CompositeData cd = new CompositeData();
		cd.addField("acct", str("6222"));
		cd.addField("Password", str("secret"));
		cd.addField("card.pin", str("4321"));
		String text = cd.toString();
		assertTrue(text, text.contains("value= {6222}"));
		// The six-letter value is shown as six asterisks, and the nested card.pin is hidden as
		// well.
		assertTrue(text, text.contains("\"Password\"\t: Field {  type=string  length=6  scale=0  value= {******} }"));
		assertTrue(text, !text.contains("secret") && !text.contains("4321"));
	}

	@Test
	public void unmatchedTypesRaiseUnmatchTypeException() {
		CompositeData cd = new CompositeData();
		cd.addField("f", str("x"));
		cd.addStruct("s", new CompositeData());
		Field num = new Field(new FieldAttr(FieldType.FIELD_INT, 5));
		Array fields = new Array();
		fields.addField(str("a"));
		// Each action reads or stores the wrong kind, such as a struct as a field or "12" into an
		// int field, and must raise UnmatchTypeException with code DataTypeUnmatch.
		Runnable[] wrong = { () -> cd.getArray("f"), () -> cd.getField("s"), () -> cd.getStruct("f"),
				() -> fields.addStruct(new CompositeData()), () -> fields.getStruct(0),
				() -> fields.addField(num), () -> num.setValue("12"), () -> cd.getField("f").intValue() };
		for (int i = 0; i < wrong.length; i++) {
			try {
				wrong[i].run();
				fail("no UnmatchTypeException at " + i);
			} catch (UnmatchTypeException e) {
				assertEquals("DataTypeUnmatch", e.errCode());
			}
		}
	}

	@Test
	public void badNamesAndPathsAreRefused() {
		CompositeData cd = new CompositeData();
		Field f = str("x");
		Runnable[] bad = { () -> cd.addField("", f), () -> cd.addStruct("me", cd), () -> cd.get("body/nothing"),
				() -> new Array().get("data.0"), () -> f.set("scale", "1"), () -> f.set(1, "1"),
				() -> cd.getObject("a..b") };
		// Entries pair by index with bad and are compared with getClass, so a subclass of the
		// expected exception would fail.
		Class[] expected = { IllegalArgumentException.class, IllegalArgumentException.class,
				NOAllowedException.class, NOAllowedException.class, NOAllowedException.class,
				NOAllowedException.class, ExprException.class };
		for (int i = 0; i < bad.length; i++) {
			try {
				bad[i].run();
				fail("accepted bad input " + i);
			} catch (RuntimeException e) {
				assertEquals("input " + i, expected[i], e.getClass());
			}
		}
		// An unknown attribute name reads as null rather than throwing.
		assertNull(f.get("text111()"));
	}

	@Test
	public void setStringStoresTheValue() {
		Field f = str("Li Lei");
		f.setString("text()", "Zhang San");
		assertEquals("Zhang San", f.strValue());
		// Index 0 and "text()" address the same value.
		f.setString(0, "Han Meimei");
		assertEquals("Han Meimei", f.strValue());
	}

	@Test
	public void removeDataTakesTheNameOutOfTheOrder() {
		CompositeDataSet set = new CompositeDataSet();
		CompositeData req = new CompositeData();
		set.putData("req", req);
		set.putData("temp", new CompositeData());
		// Removal also takes the name out of the order, so the current data falls back to req.
		set.removeData("temp");
		assertEquals(1, set.size());
		assertSame(req, set.getCurrentData());
	}

	@Test
	public void dataSetIteratorsStartAfreshAndRemoveTheReturnedName() {
		CompositeDataSet set = new CompositeDataSet();
		set.putData("a", new CompositeData());
		set.putData("b", new CompositeData());
		set.putData("c", new CompositeData());
		for (Iterator it = set.iterator(); it.hasNext();)
			it.next();
		// A new iterator starts again at a; its remove deletes that name, which makes b the
		// default data.
		Iterator it = set.iterator();
		assertEquals("a", it.next());
		it.remove();
		assertEquals(2, set.size());
		assertSame(set.getData("b"), set.getDefaultData());
	}
}

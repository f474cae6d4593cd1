/*
 * Checks that three request unpackers build the same CompositeData from one message. The three are
 * UNPackTools.xmlToCmp, UnPackXMLImp from a string or a stream, and XMLToCompositeData, which
 * reads a document first and then parses it. The trees are compared through a text form sorted by
 * name. Further tests cover a request that starts at its data element, refusals of bad input, one
 * unpacker shared by threads, and the packer CompositeDataToXML with its error array.
 */
package com.renribex.framework.controller.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.data.UnmatchTypeException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/** The three request unpackers, and the error array of the packer. */
public class UnPackXMLImpTest {

	/**
	 * MESSAGE nests an array of structs, one of which holds an array of fields. The &amp; inside
	 * the CDATA stays literal in the outer document and becomes "x & y" only when the inner data
	 * is parsed.
	 */
	private static final String MESSAGE = "<dcfs><page><piece><data><![CDATA[<CompositeData name=\"ROOT\">"
			+ "<CompositeData name=\"APP_HEAD\"><Field name=\"service_id\" value=\"svcQ\"/></CompositeData>"
			+ "<Field name=\"acct\" value=\"001\"/>"
			+ "<Array name=\"rows\"><CompositeData name=\"rows\"><Field name=\"id\" value=\"1\"/></CompositeData>"
			+ "<CompositeData name=\"rows\"><Field name=\"id\" value=\"2\"/>"
			+ "<Array name=\"tags\"><Field name=\"tags\" value=\"a\"/><Field name=\"tags\" value=\"b\"/></Array>"
			+ "</CompositeData></Array>"
			+ "<Field name=\"note\" value=\"x &amp; y\"/></CompositeData>]]></data></piece></page></dcfs>";

	/** The data as text with the members of each struct in name order (toString follows HashMap order). */
	private static String sorted(AtomData data) {
		// A field is written with its own trimmed toString. An array keeps its member order, while
		// a struct's members are sorted with String order, so APP_HEAD comes before acct and note.
		// Both sides of each comparison carry the same trailing ", ", so it does not matter.
		if (data.isField()) {
			return data.toString().trim();
		}
		StringBuilder text = new StringBuilder(data.isArray() ? "[" : "{");
		if (data.isArray()) {
			for (int i = 0; i < ((Array) data).size(); i++) {
				text.append(sorted(((Array) data).getObject(i))).append(", ");
			}
		} else {
			List<String> names = new ArrayList<String>();
			((CompositeData) data).iterator().forEachRemaining(name -> names.add(name.toString()));
			Collections.sort(names);
			for (String name : names) {
				text.append(name).append('=').append(sorted(((CompositeData) data).getObject(name))).append(", ");
			}
		}
		return text.append(data.isArray() ? "]" : "}").toString();
	}

	@Test
	public void theThreeUnpackersBuildTheSameData() throws Exception {
		// The CDATA markers are stripped, so xmlToCmp sees the inner CompositeData as plain child
		// elements of data.
		CompositeData byTools = UNPackTools.getInstance().xmlToCmp(MESSAGE.replace("<![CDATA[", "").replace("]]>", ""));
		assertEquals("svcQ", byTools.getStruct("ROOT").getStruct("APP_HEAD").getField("service_id").getValue());
		// Index 1 selects the second row, whose tags array holds "a" then "b".
		assertEquals("b", byTools.getStruct("ROOT").getArray("rows").getStruct(1).getArray("tags").getField(1).getValue());
		assertEquals("x & y", byTools.getStruct("ROOT").getField("note").getValue());

		String expected = sorted(byTools);
		assertEquals(expected, sorted(new UnPackXMLImp().getStringToCo(MESSAGE)));
		XMLToCompositeData x2c = new XMLToCompositeData();
		// streamToDocument returns the text it read, and parseXmlToComps below works on that
		// stored document, so the two calls must come in this order.
		assertEquals(MESSAGE, x2c.streamToDocument(new ByteArrayInputStream(MESSAGE.getBytes())));
		assertEquals(expected, sorted(x2c.parseXmlToComps()));

		UnPackXMLImp stream = new UnPackXMLImp();
		assertEquals(expected,
				sorted(stream.streamToComps(new ByteArrayInputStream(MESSAGE.getBytes(StandardCharsets.UTF_8)))));
		// getRequestString gives back the text that the last streamToComps read.
		assertEquals(MESSAGE, stream.getRequestString());
	}

	@Test
	public void aRequestThatStartsWithItsDataIsRead() {
		// Cuts out just "<data>…</data>", with no dcfs, page or piece wrapper around it.
		String data = MESSAGE.substring(MESSAGE.indexOf("<data>"), MESSAGE.indexOf("</piece>"));
		String expected = sorted(new UnPackXMLImp().getStringToCo(MESSAGE));
		assertEquals(expected, sorted(new UnPackXMLImp().getStringToCo(data)));
		assertEquals(expected, sorted(new UnPackXMLImp().streamToComps(new ByteArrayInputStream(data.getBytes()))));
	}

	/** An array holds one kind of member: one of fields and structs is refused, not cut down to its fields. */
	@Test(expected = UnmatchTypeException.class)
	public void anArrayOfFieldsAndStructsIsRefused() throws Exception {
		UNPackTools.getInstance().xmlToCmp("<data><CompositeData name=\"ROOT\"><Array name=\"a\">"
				+ "<Field name=\"a\" value=\"1\"/><CompositeData name=\"a\"/></Array></CompositeData></data>");
	}

	/** The web host shares one unpacker between the requests it serves at the same time. */
	@Test
	public void concurrentRequestsKeepTheirOwnData() throws Exception {
		// Each of 8 threads parses its own acct value 2000 times through the shared unpacker and
		// counts replies carrying another thread's value. Each count must be 0.
		UnPackXMLImp shared = new UnPackXMLImp();
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<Integer>> mixed = new ArrayList<Future<Integer>>();
		for (int t = 0; t < 8; t++) {
			String acct = "acct" + t;
			mixed.add(threads.submit(() -> {
				// "001" occurs in MESSAGE only as the acct value, so each thread's message differs
				// in that one field.
				byte[] message = MESSAGE.replace("001", acct).getBytes(StandardCharsets.UTF_8);
				int wrong = 0;
				for (int i = 0; i < 2000; i++) {
					CompositeData data = shared.streamToComps(new ByteArrayInputStream(message));
					wrong += acct.equals(data.getStruct("ROOT").getField("acct").getValue()) ? 0 : 1;
				}
				return wrong;
			}));
		}
		// shutdown lets the submitted tasks finish, and get waits for each task and rethrows its
		// failure.
		threads.shutdown();
		for (Future<Integer> wrong : mixed) {
			assertEquals(Integer.valueOf(0), wrong.get());
		}
	}

	@Test(expected = UnPackXMLException.class)
	public void aBodyWithoutDataIsRefused() {
		new UnPackXMLImp().streamToComps(new ByteArrayInputStream("<dcfs><page/></dcfs>".getBytes()));
	}

	/**
	 * The timeout makes the test fail instead of hanging if the DOM unpacker does not return on a
	 * body without data.
	 */
	@Test(timeout = 10000, expected = UnPackXMLException.class)
	public void aBodyWithoutDataIsRefusedByTheDomUnpacker() throws Exception {
		XMLToCompositeData x2c = new XMLToCompositeData();
		x2c.streamToDocument(new ByteArrayInputStream("<dcfs><page><piece><body/></piece></page></dcfs>".getBytes()));
		x2c.parseXmlToComps();
	}

	@Test
	public void textThatDoesNotParseIsRefusedNotAnsweredWithTheLastDocument() {
		UnPackXMLImp unpacker = new UnPackXMLImp();
		// The first call leaves a parsed document behind, and the second must still throw
		// ERROR_6000 rather than reuse it.
		unpacker.getStringToCo(MESSAGE);
		try {
			unpacker.getStringToCo("not xml");
			fail("the previous document was used");
		} catch (UnPackXMLException e) {
			assertEquals("UnPackXML.ERROR_6000", e.errCode());
		}
	}

	@Test
	public void aBodyFieldIsPackedAsWellFormedXml() throws Exception {
		CompositeDataToXML packer = new CompositeDataToXML();
		// The config gives the error divider by class name.
		packer.setConfig(Collections.singletonMap("ErrorMessageDivision", ErrorMessageDivisionImp.class.getName()));
		Field body = new Field(new FieldAttr(FieldType.FIELD_STRING, 8));
		body.setValue("<b>x</b>");
		CompositeData data = new CompositeData();
		data.addField("body", body);
		// The packed text is parsed, then the data element's text is parsed again. Reading
		// "<b>x</b>" back as the body's text, not "x", shows the value was escaped rather than
		// inserted as markup.
		String text = DocumentHelper.parseText(packer.composToXMl(data, "data")).getRootElement().element("page")
				.element("piece").elementText("data");
		assertEquals("<b>x</b>", DocumentHelper.parseText(text).getRootElement().elementText("body"));
	}

	@Test
	public void errorArrayHoldsOneEmptyMessage() {
		// An empty input still yields one error struct with five string fields, each of length 10
		// with an empty value.
		Array errors = new ErrorMessageDivisionImp().divideErrorMessage(new CompositeData());
		assertEquals(1, errors.size());
		CompositeData error = errors.getStruct(0);
		assertEquals(5, error.size());
		for (String name : new String[] { "msg", "code", "method", "detail", "level" }) {
			Field field = error.getField(name);
			assertEquals(FieldType.FIELD_STRING, field.getAttr().getType());
			assertEquals(10, field.getAttr().getLength());
			assertEquals("", field.getValue());
		}
	}
}

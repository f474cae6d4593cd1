package com.dc.eai.conv.packconv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.FieldType;
import com.dc.eai.util.CompositeDataHelper;

import org.junit.Test;

public class StandardPackageConverterTest {

	private static final String MESSAGE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><service>"
			+ "<sys-header><data name=\"SYS_HEAD\"><struct><data name=\"CODE\"><field type=\"string\" length=\"6\">SV0001</field></data></struct></data></sys-header>"
			+ "<body><data name=\"acct\"><field type=\"string\" length=\"10\" scale=\"0\">62 &amp; 中文</field></data>"
			+ "<data name=\"amt\"><field type=\"double\" length=\"15\" scale=\"2\">12.50</field></data>"
			+ "<data name=\"list\"><array><data><struct><data name=\"k\"><field>v0</field></data></struct></data>"
			+ "<data><struct><data name=\"k\"><field>v1</field></data></struct></data></array></data>"
			+ "<data name=\"ids\"><array><field type=\"long\" length=\"12\">5000000000</field><field type=\"long\" length=\"12\">7</field></array></data>"
			+ "</body></service>";

	private static CompositeData unpack(byte[] message) {
		CompositeData cd = new CompositeData();
		new StandardPackageConverter().unpack(new InputPacket(message), cd, null);
		return cd;
	}

	@Test
	public void unpackThenPackRoundTrip() throws Exception {
		CompositeData cd = unpack(MESSAGE.getBytes("UTF-8"));
		assertEquals("SV0001", cd.getField("SYS_HEAD.CODE").strValue());
		assertEquals("62 & 中文", cd.get("body/data[name='acct']/field.0"));
		assertEquals(10, cd.getField("acct").getAttr().getLength());
		assertEquals(FieldType.FIELD_DOUBLE, cd.getField("amt").getFieldType());
		assertEquals(2, cd.getField("amt").getAttr().getScale());
		assertEquals("v1", cd.getField("list[1].k").strValue());
		assertEquals(5000000000L, cd.getField("ids[0]").longValue());

		OutputPacket out = new OutputPacket();
		new StandardPackageConverter().pack(out, cd, null);
		String text = new String(out.toByteArray(), "UTF-8");
		assertTrue(text, text.contains("<data name=\"acct\"><field type=\"string\" length=\"10\" scale=\"0\">62 &amp; 中文</field></data>"));
		assertTrue(CompositeDataHelper.structEquals(cd, unpack(out.toByteArray())));
	}
}

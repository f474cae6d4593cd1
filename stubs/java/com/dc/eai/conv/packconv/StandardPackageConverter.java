// Stand-in for the platform's standard converter: the XML message form of a CompositeData.
package com.dc.eai.conv.packconv;

import com.dc.eai.conv.InputPacket;
import com.dc.eai.conv.OutputPacket;
import com.dc.eai.conv.PackageConverter;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.util.pack.ConvertException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The message, the ioConfig is not used:
 * <pre>
 * &lt;service&gt;
 *   &lt;body&gt;
 *     &lt;data name="acct"&gt;&lt;field type="string" length="10" scale="0"&gt;6222000001&lt;/field&gt;&lt;/data&gt;
 *     &lt;data name="SYS_HEAD"&gt;&lt;struct&gt; data elements &lt;/struct&gt;&lt;/data&gt;
 *     &lt;data name="list"&gt;&lt;array&gt;&lt;data&gt;&lt;field .../&gt;&lt;/data&gt; ... &lt;/array&gt;&lt;/data&gt;
 *   &lt;/body&gt;
 * &lt;/service&gt;
 * </pre>
 * Elements other than data around the data elements (sys-header, app-header, local-header, body,
 * the root) only group them: their data become members of the CompositeData itself, as
 * CompositeData.get reads "body/data[name='acct']/field". An array item may also be a field,
 * struct or array element without the data wrapper. Field types are the FieldType names; a
 * missing type is string, a missing length the length of the text. Values are not trimmed; a
 * blank number stays without a value; image values are hex.
 */
public class StandardPackageConverter implements PackageConverter {

	private static final String ENCODING = "UTF-8";

	/**
	 * Reads the XML from the packet offset to the end of the buffer; the declaration names its
	 * encoding, UTF-8 when it names none.
	 */
	public void unpack(InputPacket packet, CompositeData data, Object ioConfig) {
		byte[] buff = packet.getBuff();
		Document doc;
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = reader.read(new ByteArrayInputStream(buff, packet.getOffset(), buff.length - packet.getOffset()));
		} catch (Exception e) {
			ConvertException ce = new ConvertException("standard_unpack_error");
			ce.addScene("exception", e);
			throw ce;
		}
		unpackMembers(doc.getRootElement(), data);
		packet.setOffset(buff.length);
	}

	/**
	 * Every data element below parent, through grouping elements, becomes a member of data.
	 */
	private void unpackMembers(Element parent, CompositeData data) {
		for (Iterator it = parent.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if ("data".equals(e.getName()))
				data.addObject(e.attributeValue("name"), unpackValue(valueOf(e)));
			else
				unpackMembers(e, data);
		}
	}

	/**
	 * The field, struct or array element a data element holds.
	 */
	private Element valueOf(Element data) {
		Iterator it = data.elementIterator();
		if (!it.hasNext()) {
			ConvertException ce = new ConvertException("standard_data_empty");
			ce.addScene("data", data.attributeValue("name"));
			throw ce;
		}
		return (Element) it.next();
	}

	private AtomData unpackValue(Element e) {
		String kind = e.getName();
		if ("field".equals(kind))
			return unpackField(e);
		if ("struct".equals(kind)) {
			CompositeData struct = new CompositeData();
			unpackMembers(e, struct);
			return struct;
		}
		if ("array".equals(kind)) {
			Array array = new Array();
			for (Iterator it = e.elementIterator(); it.hasNext();) {
				Element item = (Element) it.next();
				array.set(array.size(), unpackValue("data".equals(item.getName()) ? valueOf(item) : item));
			}
			return array;
		}
		ConvertException ce = new ConvertException("standard_unknown_element");
		ce.addScene("element", kind);
		throw ce;
	}

	private Field unpackField(Element e) {
		String typeName = e.attributeValue("type", "string");
		FieldType type = FieldType.getFieldType(typeName);
		if (type == null) {
			ConvertException ce = new ConvertException("standard_unknown_type");
			ce.addScene("type", typeName);
			throw ce;
		}
		String text = e.getText();
		String length = e.attributeValue("length");
		String scale = e.attributeValue("scale");
		Field field;
		try {
			field = new Field(new FieldAttr(type, length == null ? text.length() : Integer.parseInt(length.trim()),
					scale == null ? 0 : Integer.parseInt(scale.trim())));
			if (type == FieldType.FIELD_STRING)
				field.setValue(text);
			else if (type == FieldType.FIELD_IMAGE)
				field.setValue(fromHex(text.trim()));
			else if (text.trim().length() == 0)
				return field;
			else if (type == FieldType.FIELD_BYTE)
				field.setValue(Byte.valueOf(text.trim()));
			else if (type == FieldType.FIELD_SHORT)
				field.setValue(Short.valueOf(text.trim()));
			else if (type == FieldType.FIELD_INT || type == FieldType.FIELD_INT24)
				field.setValue(Integer.valueOf(text.trim()));
			else if (type == FieldType.FIELD_LONG)
				field.setValue(Long.valueOf(text.trim()));
			else if (type == FieldType.FIELD_FLOAT)
				field.setValue(Float.valueOf(text.trim()));
			else
				field.setValue(Double.valueOf(text.trim()));
		} catch (NumberFormatException nfe) {
			ConvertException ce = new ConvertException("standard_bad_value");
			ce.addScene("type", typeName);
			ce.addScene("length", length);
			ce.addScene("scale", scale);
			ce.addScene("value", text);
			throw ce;
		}
		return field;
	}

	/**
	 * Appends the message, UTF-8 encoded.
	 */
	public void pack(OutputPacket packet, CompositeData data, Object ioConfig) {
		Document doc = DocumentHelper.createDocument();
		packMembers(doc.addElement("service").addElement("body"), data);
		try {
			packet.write(doc.asXML().getBytes(ENCODING));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Members reached through bases are written too, each name once.
	 */
	private void packMembers(Element parent, CompositeData data) {
		Set done = new HashSet();
		for (Iterator it = data.iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (!done.add(name))
				continue;
			Element e = parent.addElement("data");
			e.addAttribute("name", name);
			packValue(e, data.getObject(name));
		}
	}

	private void packValue(Element parent, AtomData atom) {
		if (atom.isField()) {
			Field field = (Field) atom;
			FieldAttr attr = field.getAttr();
			Element e = parent.addElement("field");
			e.addAttribute("type", attr.getType().getName());
			e.addAttribute("length", String.valueOf(attr.getLength()));
			e.addAttribute("scale", String.valueOf(attr.getScale()));
			Object value = field.getValue();
			e.setText(value == null ? "" : value instanceof byte[] ? toHex((byte[]) value) : value.toString());
		} else if (atom.isStruct()) {
			packMembers(parent.addElement("struct"), (CompositeData) atom);
		} else {
			Array array = (Array) atom;
			Element e = parent.addElement("array");
			for (int i = 0; i < array.size(); i++)
				packValue(e.addElement("data"), array.getObject(i));
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++)
			sb.append(Integer.toHexString(0x100 | (bytes[i] & 0xff)).substring(1).toUpperCase());
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0)
			throw new NumberFormatException(hex);
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}

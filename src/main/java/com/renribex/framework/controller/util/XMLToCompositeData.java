/*
 * Turns an XML request read from a stream into a CompositeData tree. streamToDocument must run
 * first: it joins the stream's lines, strips a CDATA wrapper inside the data element, parses the
 * result with dom4j and keeps the Document in the dom field. parseXmlToComps then finds the data
 * element under any dcfs, page or piece wrappers. It maps each Field, Array and CompositeData
 * child into fields, arrays and structs, and createArray and creatStruct recurse for nested nodes.
 */
package com.renribex.framework.controller.util;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.frame.servlet.ActionServlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * <p>
 * Title: 用于将XML对象转为CompositeData对象
 * </p>
 * <p>
 * Description: ：将xml对象转为comps对象
 * </p>
 */
public class XMLToCompositeData implements UnPackXMLAble {
	/**
	 * Shared state between the two public methods; stays null until streamToDocument parses
	 * successfully, so parseXmlToComps depends on that call having run first.
	 */
	private Document dom = null;// dom4j文档

	private static Log log = LogFactory.getLog(ActionServlet.class);

	/**
	 * Returns the joined raw text with any CDATA still present, while dom holds the parse of the
	 * stripped text; an IOException is printed and yields null with dom left unchanged.
	 */
	public String streamToDocument(InputStream in) throws DocumentException {
		try {
			StringBuffer strXML = new StringBuffer();

			// No charset is given, so bytes are decoded with the platform default.
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String str = null;
			int index = 0;
			str = br.readLine();

			// Line breaks are dropped, so text on adjacent lines is joined with nothing between.
			while (str != null) {
				strXML.append(str);
				str = br.readLine();
			}

			str = strXML.toString();
			// 去掉data节点内的CDATA包装
			index = str.indexOf("<data><![CDATA[");
			// Offsets are the tag lengths: "<data>" is 6 and "<data><![CDATA[" is 15, so
			// "<a><data><![CDATA[x" (index 3) becomes "<a><data>x"; only the first match is
			// handled, and a match at position 0 is left alone.
			if (index > 0) {
				str = str.substring(0, index + 6)
						+ str.substring(index + 15, str.length());
			}
			index = str.indexOf("]]></data>");
			if (index > 0) {
				// Cuts only the 3 characters of "]]>", so "x]]></data>" becomes "x</data>".
				str = str.substring(0, index) + str.substring(index + 3, str.length());
			}
			if (log.isDebugEnabled()) {
				log.info("请求报文:" + str);
			}
			// A DocumentException from parsing propagates to the caller.
			dom = parseXml(str);

			return strXML.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns off external general and parameter entities and external DTD loading before reading; a
	 * SAXException from setFeature is rethrown as a DocumentException.
	 */
	private Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(text));
	}

	/**
	 * 获得报文数据部分的元素
	 */
	private Element getDataElement() {
		// Each pass scans one level. A "data" child is returned at once, and a dcfs, page or piece
		// child becomes the next level to scan. With root>dcfs>page>data it returns on the third
		// pass; a level with none of the four names gives null.
		Element root = dom.getRootElement();
		Element result = root;
		String name = "";
		boolean flag = true;

		while (flag) {
			List list = result.elements();
			flag = false;

			for (int index = 0; index < list.size(); index++) {
				Element child = (Element) list.get(index);
				name = child.getName();

				if (name.equals("dcfs") || name.equals("page")
						|| name.equals("piece") || name.equals("data")) {
					if (name.equals("data")) {
						return child;
					} else {
						result = (Element) list.get(index);
						flag = true;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 将xml对象解析为CompositeData对象
	 */
	public CompositeData parseXmlToComps() {
		// Missing data element is reported as UnPackXMLException "ERROR_6000"; children with other
		// element names are skipped, and each handled child needs a name attribute.
		CompositeData result = new CompositeData();
		Element data = getDataElement();
		if (data == null) {
			throw new UnPackXMLException("ERROR_6000");
		}
		List list = data.elements();
		String strType = "";
		String strValue = "";
		int len = list.size();

		for (int i = 0; i < len; i++) {
			data = (Element) list.get(i);
			strType = data.getName();

			Attribute name = data.attribute("name");
			String strName = name.getValue();

			if (strType.equalsIgnoreCase("FIELD")) { // FIELD节点
				Attribute value = data.attribute("value");
				strValue = value.getValue();
				createField(result, strName, strValue);
			} else if (strType.equalsIgnoreCase("ARRAY")) { // ARRAY节点
				Element arrNode = data;
				result.addArray(strName, createArray(arrNode));

			} else if (strType.equalsIgnoreCase("COMPOSITEDATA")) { // COMPOSITEDATA节点
				// SYSHEAD and APPHEAD, in any case, are merged through createSysOrApp instead of
				// being added as a new struct.
				if (strName.equalsIgnoreCase("SYSHEAD")
						|| strName.equalsIgnoreCase("APPHEAD")) {
					Element strctNode = data;
					createSysOrApp(result, strName, strctNode);
				} else {
					Element arrNode = data;
					result.addStruct(strName, creatStruct(arrNode));
				}
			}
		}
		return result;
	}

	/**
	 * 设置sysHead和appHead
	 * 
	 * @param cmps
	 * @param strName
	 * @param strctNode
	 */
	private void createSysOrApp(CompositeData cmps, String strName,
			Element strctNode) {

		// An existing struct with no entries is replaced by a new one filled from the node;
		// otherwise fields are added to the existing struct. Every child is read as a name/value
		// field regardless of its element name.
		CompositeData struct = cmps.getStruct(strName);
		List sysftRes = strctNode.elements();

		if (struct != null && struct.size() < 1) {
			struct = new CompositeData();
			for (int i = 0; i < sysftRes.size(); i++) {

				Element subStrctNodes = (Element) sysftRes.get(i);
				Attribute name = subStrctNodes.attribute("name");
				Attribute value = subStrctNodes.attribute("value");
				struct.addField(name.getValue(), createField(value.getValue()));
			}
			cmps.addStruct(strName, struct);
		} else {
			for (int i = 0; i < sysftRes.size(); i++) {

				Element subStrctNodes = (Element) sysftRes.get(i);
				Attribute name = subStrctNodes.attribute("name");
				Attribute value = subStrctNodes.attribute("value");
				struct.addField(name.getValue(), createField(value.getValue()));
			}

		}
	}

	/**
	 * 创建一般的属性字段
	 * 
	 * @param value
	 */
	private Field createField(String value) {
		// Always a string field whose declared length is the value's length, e.g. "abc" gives 3,
		// and 0 for null.
		FieldAttr type = null;
		if (value == null) {
			type = new FieldAttr(FieldType.FIELD_STRING, 0);
		} else {
			type = new FieldAttr(FieldType.FIELD_STRING, value.length());
		}
		Field field = new Field(type);
		field.setValue(value);
		return field;
	}

	/**
	 * 创建一般的属性字段
	 * 
	 * @param cmps
	 * @param name
	 *            字段名
	 * @param value
	 *            字段值
	 */
	private void createField(CompositeData cmps, String name, String value) {
		Field field = createField(value);
		cmps.addField(name, field);
	}

	/**
	 * 创建Array节点对象
	 * 
	 * @param panelRecs
	 *            节点对象
	 */
	private Array createArray(Element panelRecs) {
		// Array entries carry no names; Field, CompositeData and Array children (case-insensitive)
		// become entries in document order, nested ones built recursively, and other names are
		// ignored.
		Array arr = new Array();
		Element pageRecs = panelRecs;
		List results = pageRecs.elements();
		String strType = "";
		String strValue = "";

		for (int i = 0; i < results.size(); i++) {
			pageRecs = (Element) results.get(i);
			strType = pageRecs.getName();

			if (strType.equalsIgnoreCase("Field")) { // FIELD节点
				Attribute value = pageRecs.attribute("value");
				strValue = value.getValue();
				arr.addField(createField(strValue));
			} else if (strType.equalsIgnoreCase("CompositeData")) {
				Element strctNode = pageRecs;
				arr.addStruct(creatStruct(strctNode));

			} else if (strType.equalsIgnoreCase("Array")) {
				Element arrNode = pageRecs;
				arr.addArray(createArray(arrNode));

			}
		}
		return arr;
	}

	/**
	 * 创建struct节点对象
	 * 
	 * @param strctNode
	 *            节点对象
	 */
	private CompositeData creatStruct(Element strctNode) {
		// Same mapping as parseXmlToComps but without the SYSHEAD/APPHEAD merge. Every child needs
		// a name attribute, and nested structs and arrays recurse.
		CompositeData struct = new CompositeData();
		Element subStrctNodes = strctNode;
		List results = subStrctNodes.elements();
		int len = results.size();

		String strType = "";
		String strValue = "";

		for (int i = 0; i < len; i++) {
			subStrctNodes = (Element) results.get(i);
			strType = subStrctNodes.getName();
			Attribute name = subStrctNodes.attribute("name");
			String strName = name.getValue();

			if (strType.equalsIgnoreCase("Field")) {
				Attribute value = subStrctNodes.attribute("value");
				strValue = value.getValue();
				struct.addField(strName, createField(strValue));
			} else if (strType.equalsIgnoreCase("CompositeData")) {
				Element strctNode2 = subStrctNodes;
				struct.addStruct(strName, creatStruct(strctNode2));

			} else if (strType.equalsIgnoreCase("Array")) {
				Element arrNode = subStrctNodes;
				struct.addArray(strName, createArray(arrNode));

			}
		}
		return struct;
	}

}

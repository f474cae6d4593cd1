/*
 * Converts a request message into a CompositeData along two routes that share instance fields.
 * streamToComps reads a UTF-8 stream, records the raw text for getRequestString, and strips the
 * CDATA markers around the <data> content. It then hands the text to UNPackTools, which returns
 * the tree under ROOT. getStringToCo strips the same markers from a string, parses it with dom4j
 * into the dom field, and parseXmlToComps builds a flat CompositeData from the <data> element,
 * merging SYSHEAD and APPHEAD into existing structs. Field typing on both routes depends on the
 * dictswitch system property.
 */
package com.renribex.framework.controller.util;

import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.frame.servlet.ActionServlet;
import com.ximpleware.EOFException;
import com.ximpleware.EntityException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;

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
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 使用dom4j解析xml
 * 调用方法:输入流streamToComps(InputStream stem),或者是String getStringToCo(String strs)
 * 到CompositeData转换。此xml中得<data></data>采用CDATA格式。<br>
 * XML字符串格式如下:<br>
 * <dcfs><br>
 * <page name="page1"><br>
 * <piece name="rec1"><br>
 * <data><![CDATA[<Field name="IRSPRC" value="{ROOT@IRSPRC}"></Field><br>]]></data><br>
 * </piece><br>
 * </page><br>
 * </dcfs><br>
 */

public class UnPackXMLImp implements UnPackXML
{
	/**
	 * @see com.renribex.framework.controller.util.UnPackXML#streamToComps(java.io.InputStream)
	 */
	public CompositeData streamToComps(InputStream stem)
	{
		// Every read or parse failure, from either step, becomes UnPackXMLException ERROR_6000
		// with the cause attached.
		// The text is kept in a local: the component is shared by concurrent requests.
		String text = null;
		try
		{
			// Fills str and tranSaveTemplet; xmlToCmp below reads the text it returns.
			text = streamToDocument(stem);
		}
		catch (IOException e)
		{
			throw new UnPackXMLException("ERROR_6000", e);
		}
		catch (DocumentException e)
		{
			throw new UnPackXMLException("ERROR_6000", e);
		}
		// This route returns the fields nested under "ROOT", whereas getStringToCo returns them at
		// the top level.
		UNPackTools unpackTool = UNPackTools.getInstance();
		try
		{
			return unpackTool.xmlToCmp(text);
		}
		catch (EOFException e)
		{
			throw new UnPackXMLException("ERROR_6000", e);
		}
		catch (EntityException e)
		{
			throw new UnPackXMLException("ERROR_6000", e);
		}
		catch (ParseException e)
		{
			throw new UnPackXMLException("ERROR_6000", e);
		}
		catch (NavException e)
		{
			throw new UnPackXMLException("ERROR_6000", e);
		}

	}

	/**
	 * Returns the unchanged text of the last stream read by streamToComps on this instance, or
	 * null before any such call.
	 */
	public String getRequestString()
	{
		return tranSaveTemplet;
	}

	/**
	 * Set by getStringToCo and read by getDataElement, so parseXmlToComps depends on an earlier
	 * getStringToCo call on the same instance.
	 */
	private Document dom = null;

	/**
	 * The CDATA-stripped text of the last stream read.
	 */
	private String str = null;

	/**
	 * The stream text as read, before the CDATA markers are removed.
	 */
	private String tranSaveTemplet = null;

	private static Log log = LogFactory.getLog(ActionServlet.class);

	/**
	 * Decodes the stream as UTF-8 and joins its lines with no separator, so "<a>" and "<b>" on two
	 * lines become "<a><b>", and a value broken across lines loses its line break.
	 */
	private String streamToDocument(InputStream stem) throws IOException, DocumentException
	{
		StringBuffer msg = new StringBuffer();
		// This method never closes the reader or stem.
		BufferedReader rs = new BufferedReader(new InputStreamReader(stem, "UTF-8")); //字符流
		int m = 0;
		String s = rs.readLine();
		while (s != null)
		{
			msg.append(s);
			s = rs.readLine();
		}
		String strs = msg.toString();
		tranSaveTemplet = strs;
		if (log.isDebugEnabled())
			log.debug("读取输入流信息:[" + strs + "]");
		// "<data><![CDATA[" is 15 characters. Keeping up to m + 6 retains "<data>", and resuming
		// at m + 15 drops the 9-character "<![CDATA[". Only the first occurrence is handled.
		m = strs.indexOf("<data><![CDATA[");
		if (m >= 0)
			strs = strs.substring(0, m + 6) + strs.substring(m + 15, strs.length());
		// Cutting the three characters at m drops "]]>" and keeps "</data>", so
		// "<data><![CDATA[<Field/>]]></data>" ends up as "<data><Field/></data>".
		m = strs.indexOf("]]></data>");
		if (m > 0)
			strs = strs.substring(0, m) + strs.substring(m + 3, strs.length());
		if (log.isDebugEnabled())
			log.debug("请求报文:" + strs);
		this.str = strs;
		return strs;
	}

	/**
	 * @see com.renribex.framework.controller.util.UnPackXML#getStringToCo(java.lang.String)
	 */
	public CompositeData getStringToCo(String strs)
	{
		// The CDATA opener is replaced by a full <dcfs><page><piece><data> prefix, and the
		// matching end tags are added at the very end. "<data><![CDATA[<Field name="A"
		// value="1"/>]]></data>" becomes "<dcfs><page><piece><data><Field name="A"
		// value="1"/></data></piece></page></dcfs>". Input that already has its own dcfs, page and
		// piece tags ends up nested inside them, and getDataElement still walks through.
		int m = strs.indexOf("<data><![CDATA[");
		if (m >= 0)
			strs = strs.substring(0, m) + "<dcfs><page><piece><data>" + strs.substring(m + 15, strs.length());
		m = strs.indexOf("]]></data>");
		if (m > 0)
			strs = strs.substring(0, m) + strs.substring(m + 3, strs.length()) + "</piece></page></dcfs>";
		if (log.isDebugEnabled())
			log.debug("请求报文:" + strs);
		try
		{
			// 禁止解析外部实体
			SAXReader reader = new SAXReader();
			// These features stop the reader from fetching external general or parameter entities
			// and from loading an external DTD. A feature the parser does not recognise raises
			// SAXException, which is mapped to ERROR_6000 below.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dom = reader.read(new StringReader(strs));
		}
		catch (DocumentException e)
		{
			throw new UnPackXMLException("ERROR_6000", e);
		}
		catch (SAXException e)
		{
			throw new UnPackXMLException("ERROR_6000", e);
		}
		return parseXmlToComps();
	}

	/**
	 * Starting from the root's children, descends through elements named dcfs, page or piece and
	 * returns the first data element it meets; the root itself is never tested. Children with any
	 * other name are removed from the document along the way. Returns null when no data element is
	 * reached, for example when the root itself is <data>.
	 */
	private Element getDataElement()
	{
		Element ment = dom.getRootElement();
		String name = "";
		boolean bo = true;
		while (bo)
		{
			List list = ment.elements();
			bo = false;
			for (int i = 0; i < list.size(); i++)
			{
				Element tement = (Element) list.get(i);
				name = tement.getName();
				if (name.equals("dcfs") || name.equals("page") || name.equals("piece") || name.equals("data"))
				{
					if (name.equals("data"))
					{
						return tement;
					}
					ment = (Element) list.get(i);
					bo = true;
				}
				else
				{
					ment.remove(tement);
				}
			}
		}
		return null;
	}

	/**
	 * DOM4j解析xml转化为CompositeData
	 * 
	 * @return CompositeData
	 */
	private CompositeData parseXmlToComps()
	{
		// Unlike the stream route, nothing is wrapped under ROOT: each child of <data> becomes a
		// top-level entry. Tags are compared ignoring case, and tags other than Field, Array or
		// CompositeData are skipped.
		CompositeData data = new CompositeData();
		Element ment = getDataElement();
		if (ment == null)
		{
			throw new UnPackXMLException("ERROR_6000");
		}
		List list = ment.elements();
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			Element newment = (Element) list.get(i);
			String key = newment.getName();
			Attribute alist = newment.attribute("name");
			// Every child of <data> must carry a name attribute, including tags that are skipped
			// afterwards.
			String name = alist.getValue();
			if (key.equalsIgnoreCase("FIELD"))
			{
				Attribute avlue = newment.attribute("value");
				String keyValue = avlue.getValue();
				createField(data, name, keyValue);
			}
			else if (key.equalsIgnoreCase("ARRAY"))
			{
				data.addArray(name, createArray(newment));
			}
			else if (key.equalsIgnoreCase("COMPOSITEDATA"))
			{
				// A struct named SYSHEAD or APPHEAD, in any letter case, is merged through
				// createSysOrApp instead of being added as a new struct.
				if (name.equalsIgnoreCase("SYSHEAD") || name.equalsIgnoreCase("APPHEAD"))
				{
					createSysOrApp(data, name, newment);
				}
				else
				{
					data.addStruct(name, creatStruct(newment));
				}
			}
		}
		if (log.isDebugEnabled())
			log.debug("拆包的执行流程:[" + data + "]");
		return data;
	}

	/**
	 * 对SYSHEAD或者APPHEAD域进行处理
	 * 
	 * @param cd
	 * @param name 域名
	 * @param recs
	 * @return void
	 */
	private void createSysOrApp(CompositeData cd, String name, Element recs)
	{
		// aa is whatever struct cd already holds under this name. If it exists but is empty, a new
		// struct is filled and stored under the name; otherwise the fields go straight into aa.
		// Every child is read as a Field from its name and value attributes, whatever its tag.
		CompositeData aa = cd.getStruct(name);
		List recsList = recs.elements();
		if (!(aa == null) && aa.size() < 1)
		{
			aa = new CompositeData();
			for (int i = 0; i < recsList.size(); i++)
			{
				Element eles = (Element) recsList.get(i);
				Attribute alist = eles.attribute("name");
				Attribute avlue = eles.attribute("value");
				aa.addField(alist.getValue(), createField(alist.getValue(), avlue.getValue()));
			}
			cd.addStruct(name, aa);
		}
		else
		{
			for (int i = 0; i < recsList.size(); i++)
			{
				Element eles = (Element) recsList.get(i);
				Attribute alist = eles.attribute("name");
				Attribute avlue = eles.attribute("value");
				aa.addField(alist.getValue(), createField(alist.getValue(), avlue.getValue()));
			}
		}
	}

	/**
	 * 通过name检索数据字典，创建Field
	 * 
	 * @param name
	 * @param value
	 * @return Field
	 */
	private Field createField(String name, String value)
	{
		// Follows the same typing rules as UNPackTools.createField: dictionary types only when
		// dictswitch is "on" ignoring case, and plain strings otherwise. A type that no branch
		// handles returns null.
		Field field = null;
		if (System.getProperty("dictswitch") != null && "on".equalsIgnoreCase(System.getProperty("dictswitch")))
		{
			if (log.isDebugEnabled())
			{
				log.debug("******** 域拆包(数据字典方式)开始");
			}
			// 获取数据字典
			DataDictionary dic = DataDictionary.instance();
			// 根据name获取指定的数据字典对象DictionaryItem
			DictionaryItem item = dic.getItem(name);
			if (log.isDebugEnabled())
			{
				log.debug("从数据字典中获取名称为[" + name + "]的配置信息:[" + item + "]");
			}
			FieldType ftype;
			int length = 0;
			// 如果根据name没有找到对应的数据字典，则给定一个默认的处理	
			if (item == null)
			{
				// Unknown names become strings sized to their value, e.g. "{ROOT@IRSPRC}" gives
				// length 13.
				ftype = FieldType.FIELD_STRING;
				length = value.length();
			}
			else
			{
				// 得到类型	
				ftype = item.getType();
				//得到长度
				length = item.getLength();
			}
			// 若该字段为整型
			if (FieldType.integerType(ftype))
			{
				if (log.isDebugEnabled())
					log.debug("******** 对整型进行拆包");
				if (FieldType.FIELD_BYTE == ftype)
				{
					field = new Field(new FieldAttr(ftype, length));
					// A blank value leaves the field unset. The value is parsed trimmed.
					if (value != null && !"".equals(value.trim()))
					{
						field.setValue(new Byte(value.trim()));
					}
				}
				else if (FieldType.FIELD_SHORT == ftype)
				{
					field = new Field(new FieldAttr(ftype, length));
					if (value != null && !"".equals(value.trim()))
					{
						field.setValue(new Short(value.trim()));
					}
				}
				else if (FieldType.FIELD_INT24 == ftype)
				{
					field = new Field(new FieldAttr(ftype, length));
					if (value != null && !"".equals(value.trim()))
					{
						field.setValue(new Integer(value.trim()));
					}
				}
				else if (FieldType.FIELD_INT == ftype)
				{
					field = new Field(new FieldAttr(ftype, length));
					if (value != null && !"".equals(value.trim()))
					{
						field.setValue(new Integer(value.trim()));
					}
				}
				else if (FieldType.FIELD_LONG == ftype)
				{
					field = new Field(new FieldAttr(ftype, length));
					if (value != null && !"".equals(value.trim()))
					{
						field.setValue(new Long(value.trim()));
					}
				}
			}
			// 若不是整形，但是小数类型(包含float和double)
			else if (FieldType.decimalType(ftype))
			{
				if (log.isDebugEnabled())
					log.debug("******** 对浮点型进行拆包");
				if (FieldType.FIELD_FLOAT == ftype)
				{
					// item cannot be null here, since a missing entry is typed FIELD_STRING and
					// skips this branch.
					field = new Field(new FieldAttr(ftype, length, item.getScale()));
					if (value != null && !"".equals(value.trim()))
					{
						field.setValue(new Float(value));
					}
				}
				else if (FieldType.FIELD_DOUBLE == ftype)
				{
					field = new Field(new FieldAttr(ftype, length, item.getScale()));
					if (value != null && !"".equals(value.trim()))
					{
						field.setValue(new Double(value));
					}
				}
			}
			// 字符串等
			else if (ftype == FieldType.FIELD_STRING)
			{
				if (log.isDebugEnabled())
					log.debug("******** 对字符串进行拆包");
				field = new Field(new FieldAttr(ftype, length));
				field.setValue(value);
			}
			if (log.isDebugEnabled())
			{
				log.debug("******** 域拆包(数据字典方式)结束");
			}
		}
		else
		{
			// With the switch off, a string field sized to the value, or 0 for null.
			FieldAttr fa = null;
			if (value == null)
			{
				fa = new FieldAttr(FieldType.FIELD_STRING, 0);
			}
			else
			{
				fa = new FieldAttr(FieldType.FIELD_STRING, value.length());
			}
			field = new Field(fa);
			field.setValue(value);
		}
		if (log.isDebugEnabled())
		{
			log.debug("********  field:[" + field + "]");
		}
		return field;
	}

	/**
	 * 将value串转换为Field,并通过addField()方法，装载到CompositeData中去
	 * 
	 * @param cd
	 * @param name
	 * @param value
	 * @return void
	 */
	private void createField(CompositeData cd, String name, String value)
	{
		// The field is stored under the same name it was typed by.
		Field aa = createField(name, value);
		cd.addField(name, aa);
	}

	/**
	 * 转换成Array
	 * 
	 * @param panelRecs
	 * @return Array
	 */
	private Array createArray(Element panelRecs)
	{
		// Field names are not kept inside an Array. All three child kinds are read in document
		// order.
		Array resultT = new Array();
		List recsList = panelRecs.elements();
		for (int i = 0; i < recsList.size(); i++)
		{
			// Tags are matched ignoring case; any other tag is skipped.
			Element ment = (Element) recsList.get(i);
			String key = ment.getName();
			if (key.equalsIgnoreCase("Field"))
			{
				Attribute avlue = ment.attribute("value");
				String keyvalue = avlue.getValue();
				Attribute alist = ment.attribute("name");
				String name = alist.getValue();
				resultT.addField(createField(name, keyvalue));
			}
			else if (key.equalsIgnoreCase("CompositeData"))
			{
				resultT.addStruct(creatStruct(ment));
			}
			else if (key.equalsIgnoreCase("Array"))
			{
				resultT.addArray(createArray(ment));
			}
		}
		return resultT;
	}

	/**
	 * 创建Struct
	 * 
	 * @param ment
	 * @return CompositeData
	 */
	private CompositeData creatStruct(Element ment)
	{
		// Recurses like createArray but keeps every child's name. Each child needs a name
		// attribute, and tags are matched ignoring case.
		CompositeData struct = new CompositeData();
		List list = ment.elements();
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			Element newment = (Element) list.get(i);
			String key = newment.getName();
			Attribute alist = newment.attribute("name");
			String name = alist.getValue();
			if (key.equalsIgnoreCase("Field"))
			{
				Attribute avlue = newment.attribute("value");
				struct.addField(name, createField(name, avlue.getValue()));
			}
			else if (key.equalsIgnoreCase("CompositeData"))
			{
				struct.addStruct(name, creatStruct(newment));
			}
			else if (key.equalsIgnoreCase("Array"))
			{
				struct.addArray(name, createArray(newment));
			}
		}
		return struct;
	}
}

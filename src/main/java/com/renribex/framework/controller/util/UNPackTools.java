/*
 * Turns the XML text between a message's <data> tags into a CompositeData tree nested under the
 * key ROOT, walking it with one VTDNav cursor instead of building a DOM. xmlToCmp slices and
 * parses the text. creatComp, createArray and createField then recurse over CompositeData, Array
 * and Field elements. Each helper starts with the cursor on its own element and must leave it
 * there, because the caller's sibling loop steps on from that position. Leaf values are typed from
 * the data dictionary or kept as plain strings, depending on the dictswitch system property.
 */
package com.renribex.framework.controller.util;

import com.dc.eai.config.DataDictionary;
import com.dc.eai.config.DictionaryItem;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.ximpleware.EOFException;
import com.ximpleware.EntityException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XML解析工具类
 * <p/>
 * 该工具类通过xmlToCmp(String parseString)方法来实现XML字符串完成向CompositeData类型转换.
 * 此XML字符串格式如下:<br>
 * <dcfs>
 * <page name="page1"><br>
 * <piece name="rec1"><br>
 * <data><br>
 * 	<!--Filed格式-->
 *  <Field name="REQ_TOPIC" value="GENERAL_LOCATION"/><br>
 *  <Field name="CLUSTER_CPS_ID" value="100054"/><br>
 *  <!--CompositeData格式-->
 *  <CompositeData name="mobilefinish">
 *   	<Field name="TASK_ID" value="927895"/><br>
 *   	<Field name="PHONETYPE" value="1"/><br>
 *   	<Field name="POSITIONTYPE" value="1"/><br>
 *   	<!--CompositeData嵌套CompositeData格式-->
 *   	<CompositeData name="comp1">
 *   		<Field name="REQ_TOPIC"	value="GENERAL_LOCATION"/><br>
 *   	</CompositeData>
 *   	<!--CompositeData嵌套Array格式-->
 *   	<Array name="array1">
 *   		<Field name="f1" value="1"/><br>
 *   		<Field name="f2" value="2"/><br>
 *   	</Array>
 *  </CompositeData><br>
 *  <!--Array格式-->
 *  <Array name="answer_list">
 *  	<Field name="priority_flag" value="flag"/><br>
 *  	<!--Array嵌套CompositeData格式-->
 *  	<CompositeData name="comp1">
 *  		<Field name="LATITUDE"	value="100000"/><br>
 *  		<Field name="LONGITUDE" value="100"/><br>
 *  	</CompositeData>
 *  	<Array name="array2">
 *  		<Field name="f1" value="1"/><br>
 *  		<Field name="f2" value="2"/><br>
 *  	</Array>
 *  </Array><br>
 * </data><br>
 * </piece><br>
 * </page><br>
 * </dcfs><br>
 */

public class UNPackTools
{
	private static Log log = LogFactory.getLog(UNPackTools.class);
	/**
	 * Shared instance returned by getInstance; the class keeps no per-call fields, and each parse
	 * holds its position in the VTDNav that call creates.
	 */
	private static UNPackTools singleUnpak = new UNPackTools();
	/**
	 * 得到UNPackTools实例
	 */
	public static UNPackTools getInstance()
	{
		return singleUnpak;
	}

	private UNPackTools()
	{
	}

	/**
	 * Only the slice from after the first "<data>" to the last "</data>" is parsed; text outside
	 * that pair is never read. For "...<data><CompositeData name="c"><Field name="A"
	 * value="1"/></CompositeData></data>..." the result is ROOT holding a struct with field A set
	 * to "1", and the name "c" is not used.
	 */
	public CompositeData xmlToCmp(String parseString) throws ParseException, EOFException, EntityException, NavException
	{
		int start = parseString.indexOf("<data>");
		int end = parseString.lastIndexOf("</data>");
		if (start < 0 || end < start)
			throw new ParseException("no <data> element");
		StringBuffer sb = new StringBuffer();
		// The declaration names UTF-8 because the text is encoded with that charset just below,
		// before VTDGen reads the bytes.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// start + 6 skips the six characters of "<data>" itself.
		sb.append(parseString.substring(start + 6, end));
		byte[] ba = null;
		try
		{
			ba = new String(sb).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			if (log.isErrorEnabled())
				log.debug("Unsupported Encoding:" + e);
		}
		VTDGen vg = new VTDGen();
		vg.setDoc(ba);
		// false parses without namespace awareness, so tags are matched by their literal names.
		vg.parse(false);
		VTDNav vn = vg.getNav();

		CompositeData data = new CompositeData();
		// Children are read only when the element directly inside <data> is named CompositeData;
		// any other element yields an empty struct under ROOT.
		if (vn.matchElement("CompositeData"))
		{
			do
			{
				// Each kind is read in its own pass. FC moves to the first child with that tag, NS
				// walks the later siblings with the same tag, and P brings the cursor back to this
				// element so the next pass searches from it again. All Fields are read first, then
				// CompositeData, then Array, so an <Array/> written before a <Field/> is still
				// processed after it.
				if (vn.toElement(VTDNav.FC, "Field"))
				{
					do
					{
						createField(vn, data);
					}
					while (vn.toElement(VTDNav.NS, "Field"));
					// P runs only inside the if: when FC finds no match the cursor has not moved,
					// so no step back is needed.
					vn.toElement(VTDNav.P);
				}

				if (vn.toElement(VTDNav.FC, "CompositeData"))
				{
					do
					{
						creatComp(vn, data);
					}
					while (vn.toElement(VTDNav.NS, "CompositeData"));
					vn.toElement(VTDNav.P);
				}

				if (vn.toElement(VTDNav.FC, "Array"))
				{
					do
					{
						createArray(vn, data);
					}
					while (vn.toElement(VTDNav.NS, "Array"));
					vn.toElement(VTDNav.P);
				}

			}
			while (vn.toElement(VTDNav.NS, "Field") || vn.toElement(VTDNav.NS, "CompositeData") || vn.toElement(VTDNav.NS, "Array"));
		}
		CompositeData rootComd = new CompositeData();
		// The parsed struct is always nested under "ROOT", even when it is empty.
		rootComd.addStruct("ROOT", data);
		if (log.isDebugEnabled())
			log.debug("String after parse:" + rootComd);
		return rootComd;
	}

	/**
	 * Entered with the cursor on a CompositeData element and left on that same element after the
	 * three passes. The new struct is added under its name to a CompositeData parent, or appended
	 * without a name to an Array parent.
	 */
	private void creatComp(VTDNav vn, AtomData data) throws NavException
	{
		CompositeData da = new CompositeData();
		// name is read before any pass moves the cursor, because getAttrVal reads the element the
		// cursor is on.
		String name = vn.toString(vn.getAttrVal("name"));

		if (vn.toElement(VTDNav.FC, "Field"))
		{
			do
			{
				createField(vn, da);
			}
			while (vn.toElement(VTDNav.NS, "Field"));
			vn.toElement(VTDNav.P);
		}

		if (vn.toElement(VTDNav.FC, "CompositeData"))
		{
			do
			{
				creatComp(vn, da);
			}
			while (vn.toElement(VTDNav.NS, "CompositeData"));
			vn.toElement(VTDNav.P);
		}

		if (vn.toElement(VTDNav.FC, "Array"))
		{
			do
			{
				createArray(vn, da);
			}
			while (vn.toElement(VTDNav.NS, "Array"));
			vn.toElement(VTDNav.P);
		}

		if (data instanceof CompositeData)
		{
			((CompositeData) data).addStruct(name, da);
		}
		else
		{
			((Array) data).addStruct(da);
		}
	}

	/**
	 * Reads name and value from the Field under the cursor without moving it, so the caller's NS
	 * loop continues from here. Inside an Array the name only serves the dictionary lookup and is
	 * not stored.
	 */
	private void createField(VTDNav vn, AtomData data) throws NavException
	{
		String value = vn.toString(vn.getAttrVal("value"));
		String name = vn.toString(vn.getAttrVal("name"));
		Field field = createField(name, value);
		if (data instanceof CompositeData)
		{
			((CompositeData) data).addField(name, field);
		}
		else
		{
			((Array) data).addField(field);
		}

	}

	/**
	 * Children are read by kind, as in creatComp: Fields, then CompositeData, then Array. An array
	 * holds one kind only, so a second kind raises UnmatchTypeException.
	 */
	private void createArray(VTDNav vn, AtomData data) throws NavException
	{
		String name = vn.toString(vn.getAttrVal("name"));
		Array array = new Array();
		if (vn.toElement(VTDNav.FC, "Field"))
		{
			do
			{
				createField(vn, array);
			}
			while (vn.toElement(VTDNav.NS, "Field"));
			vn.toElement(VTDNav.P);
		}
		if (vn.toElement(VTDNav.FC, "CompositeData"))
		{
			do
			{
				creatComp(vn, array);
			}
			while (vn.toElement(VTDNav.NS, "CompositeData"));
			vn.toElement(VTDNav.P);
		}
		if (vn.toElement(VTDNav.FC, "Array"))
		{
			do
			{
				createArray(vn, array);
			}
			while (vn.toElement(VTDNav.NS, "Array"));
			vn.toElement(VTDNav.P);
		}

		// An Array parent gets the nested array without a name, so the name read at the start only
		// matters for CompositeData parents.
		if (data instanceof CompositeData)
		{
			((CompositeData) data).addArray(name, array);
		}
		else
		{
			((Array) data).addArray(array);
		}
	}

	private Field createField(String name, String value)
	{
		// The dictionary path runs only when the system property dictswitch equals "on" ignoring
		// case, e.g. -Ddictswitch=ON; an unset or different value falls through to plain strings.
		Field field = null;
		//CHECKSTYLE:OFF
		// 判断数据字典开关
		if (System.getProperty("dictswitch") != null && "on".equalsIgnoreCase(System.getProperty("dictswitch")))
		{
			//CHECKSTYLE:ON
			if (log.isDebugEnabled())
			{
				log.debug("********域拆包数据字典方式开始**");
			}

			// 获取数据字典
			DataDictionary dic = DataDictionary.instance();
			// 根据name获取指定的数据字典对象DictionaryItem
			DictionaryItem item = dic.getItem(name);

			if (log.isDebugEnabled())
			{
				log.debug("从数据字典中获取名称为[" + name + "]的配置信息为[" + item + "]");
			}

			// ftype picks one of the branches below. A type that none of them handles, including
			// an integer or decimal type not listed, leaves field null and null is returned.
			FieldType ftype;
			int length = 0;

			// 如果根据name没有找到对应的数据字典，则给定一个默认的处理
			if (item == null)
			{
				// A name missing from the dictionary is typed as a string sized to its value, e.g.
				// "GENERAL_LOCATION" gives length 16.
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
				{
					log.debug("*******对整型拆包?**");
				}
				if (FieldType.FIELD_BYTE == ftype)
				{
					field = new Field(new FieldAttr(ftype, length));
					// A blank value leaves the field without a value. The value is parsed
					// trimmed; an out-of-range value such as "128" for a byte throws
					// NumberFormatException.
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
				{
					log.debug("*******对浮点数拆包**");
				}
				if (FieldType.FIELD_FLOAT == ftype)
				{
					// item.getScale() is reached only with a dictionary entry, because a missing
					// entry was typed FIELD_STRING and never enters this branch.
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
				{
					log.debug("*******对字符串拆包");
				}
				field = new Field(new FieldAttr(ftype, length));
				field.setValue(value);
			}
			if (log.isDebugEnabled())
			{
				log.debug("********域拆包数据字典方式结束*****");
			}
		}
		else
		{

			// With the switch off, every value becomes a string field sized to its character
			// count: "100054" gives 6, and null gives 0.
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
}

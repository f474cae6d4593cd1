/*
 * Saves a transaction's request in an in-memory map keyed by APP_HEAD.transCode, which all calls
 * on this instance share, and returns it on request. execute reads transCode and the trimmed
 * tranSaveType. Type 0 saves the incoming tranSave string or, when there is none, writes the whole
 * data tree as XML through toRequest and toXml. Type 2 reads the saved string back as both
 * tranSave and templetSave. Every call, whatever its type, returns SUCCESS with errorCode 000000.
 */
package com.renribex.framework.templet;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.framework.security.Normalsecurity;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 交易暂存服务(TranSaveTempletDispatcher 和 TranTempletDispatcher 的服务),按 APP_HEAD.transCode 在本节点
 * 内存中暂存交易:<br>
 * tranSaveType 0: 保存请求中的 tranSave(暂存的原始请求),没有 tranSave 时把数据写成请求报文保存;
 * 2: 返回保存的报文,作 tranSave 和 templetSave(没有时为空串)。<br>
 * 输出 errorCode 000000。
 */
public class TranSaveService extends Normalsecurity
{
	private static Log log = LogFactory.getLog(TranSaveService.class);

	/** 交易码 -> 暂存的请求 */
	private final Map saved = new ConcurrentHashMap();

	public ServiceResult execute(CompositeData data)
	{
		// APP_HEAD, transCode and tranSaveType are expected to be present; calling strValue on a
		// missing field fails here.
		CompositeData head = data.getStruct("APP_HEAD");
		String transCode = head.getField("transCode").strValue();
		String tranSaveType = head.getField("tranSaveType").strValue().trim();
		CompositeData out = new CompositeData();
		if ("0".equals(tranSaveType))
		{
			// TranTempletDispatcher 不带 tranSave,暂存的是(过滤后的)请求数据本身
			Field tranSave = data.getField("tranSave");
			// A later save with the same transCode replaces the earlier one.
			saved.put(transCode, tranSave == null ? toRequest(data) : tranSave.strValue());
			if (log.isDebugEnabled())
				log.debug("暂存交易[" + transCode + "]");
		}
		else if ("2".equals(tranSaveType))
		{
			String tranSave = (String) saved.get(transCode);
			// When nothing has been saved, both outputs are empty strings rather than absent
			// fields.
			out.addField("tranSave", field(tranSave == null ? "" : tranSave));
			out.addField("templetSave", field(tranSave == null ? "" : tranSave));
		}
		// Any tranSaveType other than 0 or 2 gets only this errorCode.
		out.addField("errorCode", field("000000"));
		ServiceResult result = new ServiceResult();
		result.setOutput(out);
		result.setStatus(ServiceResultStatus.SUCCESS);
		return result;
	}

	/**
	 * 把数据写成请求报文的样子,ROOT 即 data
	 */
	private String toRequest(CompositeData data)
	{
		// The XML sits in a CDATA section, so its own markup is kept as text.
		return "<dcfs><page><piece><data><![CDATA[" + toXml("ROOT", data)
				+ "]]></data></piece></page></dcfs>";
	}

	private String toXml(String name, AtomData atom)
	{
		StringBuffer sb = new StringBuffer();
		// A field becomes a self-closing element with its value escaped; a null value is written
		// as "".
		if (atom.isField())
		{
			Object value = ((Field) atom).getValue();
			return sb.append("<Field name=\"").append(name).append("\" value=\"")
					.append(escape(value == null ? "" : value.toString())).append("\"/>").toString();
		}
		if (atom.isStruct())
		{
			CompositeData struct = (CompositeData) atom;
			sb.append("<CompositeData name=\"").append(name).append("\">");
			for (Iterator it = struct.iterator(); it.hasNext();)
			{
				String member = (String) it.next();
				// Members are written in the struct's iteration order, each under its own name.
				sb.append(toXml(member, struct.getObject(member)));
			}
			return sb.append("</CompositeData>").toString();
		}
		// Anything that is neither a field nor a struct is handled as an array, and each element
		// repeats the array's name, e.g. list with two structs gives two CompositeData elements
		// named list.
		Array array = (Array) atom;
		sb.append("<Array name=\"").append(name).append("\">");
		for (int i = 0; i < array.size(); i++)
			sb.append(toXml(name, array.getObject(i)));
		return sb.append("</Array>").toString();
	}

	private String escape(String value)
	{
		// "&" goes first so the entities added later are not escaped again: "<" becomes "&lt;",
		// not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Field field(String value)
	{
		// The length follows the text, so "000000" becomes a string field of length 6.
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, value.length()));
		field.setValue(value);
		return field;
	}
}

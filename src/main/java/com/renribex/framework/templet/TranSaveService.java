package com.renribex.framework.templet;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.framework.security.Normalsecurity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 交易暂存服务(TranSaveTempletDispatcher 的服务),按 APP_HEAD.transCode 在本节点内存中暂存交易:<br>
 * tranSaveType 0: 保存请求中的 tranSave(暂存的原始请求); 2: 返回保存的 tranSave(没有时为空串)。<br>
 * 输出 errorCode 000000。
 */
public class TranSaveService extends Normalsecurity
{
	private static Log log = LogFactory.getLog(TranSaveService.class);

	/** 交易码 -> 暂存的请求 */
	private final Map saved = new ConcurrentHashMap();

	public ServiceResult execute(CompositeData data)
	{
		CompositeData head = data.getStruct("APP_HEAD");
		String transCode = head.getField("transCode").strValue();
		String tranSaveType = head.getField("tranSaveType").strValue().trim();
		CompositeData out = new CompositeData();
		if ("0".equals(tranSaveType))
		{
			saved.put(transCode, data.getField("tranSave").strValue());
			if (log.isDebugEnabled())
				log.debug("暂存交易[" + transCode + "]");
		}
		else if ("2".equals(tranSaveType))
		{
			String tranSave = (String) saved.get(transCode);
			out.addField("tranSave", field(tranSave == null ? "" : tranSave));
		}
		out.addField("errorCode", field("000000"));
		ServiceResult result = new ServiceResult();
		result.setOutput(out);
		result.setStatus(ServiceResultStatus.SUCCESS);
		return result;
	}

	private Field field(String value)
	{
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, value.length()));
		field.setValue(value);
		return field;
	}
}

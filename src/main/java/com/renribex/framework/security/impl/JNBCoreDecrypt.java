/*
 * Implements ExtSecurityInterface, where only the three-argument DecryptData and
 * DecryptDataDirectness do work; the other DecryptData and EncryptData overloads return null.
 * DecryptData decrypts a field value with the local application key. If the field's SecurityConfig
 * lists services, it reads SERVICE_CODE, MESSAGE_TYPE and MESSAGE_CODE from the SYS_HEAD struct. A
 * service listed as pass-through for that field gets the original encrypted value back. A matching
 * configured service has its key expression evaluated against the message, and the plaintext is
 * re-encrypted through the HSM adapter by HSMEncryptData, which builds the request with
 * HsmMessages and slices the reply.
 */
package com.renribex.framework.security.impl;

import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.expr.Exp;
import com.dc.expr.Expr;
import com.renribex.framework.processor.condition.ConditionExprData;
import com.renribex.framework.security.DataProcess;
import com.renribex.framework.security.ExtSecurityInterface;
import com.renribex.framework.security.KeyStoreFactory;
import com.renribex.framework.security.SecurityConfig;
import com.renribex.framework.security.SecurityNormalException;
import com.renribex.framework.security.ServiceCfg;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sample security decrypt implementation class
 */ 
public class JNBCoreDecrypt implements ExtSecurityInterface 
{
	private static final String adapterName = "security-hsm-tcp-adapter";
	/**
	 * Filled lazily by isThroughSvc from FieldFilterFactory and reused afterwards.
	 */
	private IFieldFilter fieldFilter = null;

	private static Log log = LogFactory.getLog(JNBCoreDecrypt.class);

	public String DecryptData(CompositeData input, String fldName) { 
		return null;
	}

	public String DecryptData(String srcData) {
		return null;
	}

	public String EncryptData(CompositeData input, String fldName) {
		return null;
	}

	public String EncryptData(String srcData) {
		return null;
	} 
	
	public String DecryptData(CompositeData source, String fieldName , String fieldValue) {
		if (log.isDebugEnabled()) {
			if (source != null) { 
				log.debug("Before decrypt{" + source.toString() + "}");
			} else {
				log.warn("Before decrypt{Input=Null}");
			}
		}
		
		String orgID = KeyStoreFactory.getLocalNodeID();
		//获得所有加密字段(以及各字段的配置信息)
		Map field2encrypt = KeyStoreFactory.getField2encrypt().getConfigSet();
		SecurityConfig config = (SecurityConfig)(field2encrypt.get(fieldName));
		// The config is looked up by field name in the field-to-encrypt map, and its keyType must
		// parse as an int.
		int keytype =Integer.parseInt(config.getkeyType());
		
		//在应用机用应用密钥解密
		String decrypted = null;
		try{ 
			// Decrypts with the local application key for the field's configured key type.
			// Exceptions are printed and raised as SecurityNormalException.
			decrypted = DataProcess.decryptData(fieldValue, fieldValue.length(),  keytype, orgID);	
			
		}catch(Exception e){
			e.printStackTrace();
			throw new SecurityNormalException("应用密钥解密异常");
		}
		//空值，直接返回
		if((decrypted == null) ||("".equals(decrypted))){
			// A null or empty result is returned as is, skipping service lookup and the HSM.
			return decrypted;		
		}
		
		List svcList = config.getServiceList().getCfgList();
		int size = svcList.size();
		if (size < 1) { // 无关联服务信息 ==> 无需要转加密
			return decrypted;
		}
		
		// These checks only log at debug level; the header lookups below run whatever they find.
		if (log.isDebugEnabled()) {
			if (source == null || source.getStruct("SYS_HEAD") == null) {
				if (source == null) {
					log.warn("上送数据" + "[Source]");
				} else if (source != null && source.getStruct("SYS_HEAD") == null) {
					log.warn("上送数据缺少[SYS_HEAD]{" + source.toString() + "}");
				}
			} else if (source.getStruct("SYS_HEAD").getField("SERVICE_CODE") == null
															|| source.getStruct("SYS_HEAD").getField("MESSAGE_TYPE") == null
															|| source.getStruct("SYS_HEAD").getField("MESSAGE_CODE") == null) {
				log.warn("缺少[服务信息]{" + source.toString() + "}");
			}
		}

		String service_code = source.getStruct("SYS_HEAD").getField("SERVICE_CODE").strValue();
		String message_type = source.getStruct("SYS_HEAD").getField("MESSAGE_TYPE").strValue();
		String message_code = source.getStruct("SYS_HEAD").getField("MESSAGE_CODE").strValue();
		
		//透传服务，返回原值
		if (isThroughSvc(fieldName,service_code + "." + message_type + "." + message_code)) {
			return fieldValue;
		}

		//查找匹配的服务，进行转加密
		for (int i=0; i<size; i++) {
			ServiceCfg service = ((ServiceCfg)svcList.get(i));
			// All three parts are compared ignoring case, and the first matching entry decides the
			// result.
			if (service_code.equalsIgnoreCase(service.getServiceCode()) &&
					message_type.equalsIgnoreCase(service.getMessageType()) &&
					message_code.equalsIgnoreCase(service.getMessageCode())) {
				//进行转加密密钥处理
				//取得加密密钥
				ConditionExprData conditionexprdata = new ConditionExprData(source);	
				// The configured key expression is compiled and evaluated against the message on
				// every call. Only a Field result is used: its trimmed value becomes the account
				// argument of the HSM request, and the decrypted value must be a six-digit PIN.
				Exp exp = Expr.compile(service.getEncryptKey());
				Exp exp1 = exp.eval(conditionexprdata);
			    //根据配置的表达式取得字段值
				Object obj = exp1.objectValue();
	            if(null!=obj&&obj instanceof Field)
	            {
	               String id=((Field)obj).strValue().trim();
	               //通过加密机转加密
	               decrypted = HSMEncryptData(decrypted,id);
	            }
				// If the expression does not yield a Field, the decrypted plaintext is returned
				// unchanged.
				return decrypted;
			}
		}
		// When no configured service matches, the plaintext is returned.
		return decrypted;
	}
	
	
    private boolean isThroughSvc(String fieldName, String service) {
		if (fieldFilter == null) {
		    fieldFilter = FieldFilterFactory.getInstance();
		}
		if (fieldFilter == null) {
			return false;
		}
		return fieldFilter.contains(fieldName, service);
	}
    
    /**
     * Skips application-key decryption and service matching and sends value straight to the HSM,
     * with id as the account. A null or empty value is returned as is.
     */
    public String DecryptDataDirectness(String value,String id)
    {
    	String decrypted =value;
		if((decrypted == null) ||("".equals(decrypted))){
			return decrypted;		
		}
		//通过Adapter调用硬件加密机
	    decrypted = HSMEncryptData(decrypted,id);
		return decrypted;
    }
	
	public String EncryptData(CompositeData source, String fieldName , String fieldValue){
		// nothing, default return null, and not convert

		return null;
	}
	
	/**
	 * A new HsmMessages per call rereads HSMConfig. Any failure, including PIN validation, the
	 * adapter call or the slicing, is printed and rethrown as SecurityNormalException.
	 */
	private final String HSMEncryptData(String data,String id) {
		try {
			//1.封装加密信息
			HsmMessages hsmm = new HsmMessages();
			String sendMessages = hsmm.encapMessages(data,id);
			//2.调用Adapter，发送加密报文，接收返回报文
			Adapter hsmsa = (Adapter) ComponentManagerGetter.getManager().getComponent(adapterName);
	    	
			Object receviceMessages = hsmsa.doComm(sendMessages);
			//3.解析返回报文，取得加密后密PIN数据
			String result=hsmm.splitMessages(receviceMessages);
			return result;
					
		}catch(Exception e){
			e.printStackTrace();
			throw new SecurityNormalException("执行硬加密异常");
		}
	}
	
}

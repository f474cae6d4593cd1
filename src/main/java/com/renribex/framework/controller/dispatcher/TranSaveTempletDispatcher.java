/*
 * Handles one HTTP request for a transaction-save flow. The request body is unpacked into a
 * CompositeData tree, validated, and checked against the session content manager. It is then
 * either run through a configured action and forwarded, or run as a service whose output becomes
 * the reply string. setConfig must be called before execute, since the unpack, action, forward,
 * pack and data-conversion class names all come from dispatcherConfig. The APP_HEAD field
 * tranSaveType selects the reply: "0" saves the request text and answers with an error code, "2"
 * returns saved text, and anything else goes through the configured packer.
 */
package com.renribex.framework.controller.dispatcher;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.service.ServiceResult;
import com.dc.frame.servlet.Action;
import com.dc.frame.servlet.ActionConfig;
import com.dc.frame.servlet.Forward;
import com.renribex.framework.controller.action.ActionProcess;
import com.renribex.framework.controller.exception.DispatcherException;
import com.renribex.framework.controller.forward.ForwardProcess;
import com.renribex.framework.controller.util.PackXMLAble;
import com.renribex.framework.controller.util.UnPackXML;
import com.renribex.framework.dataconversion.DataStructProcessorInterface;
import com.renribex.framework.sessioncontext.ContentManger;
import com.renribex.framework.validity.DataValidateManager;
import com.renribex.framework.validity.DataValidateManagerImpl;
import com.renribex.framework.validity.ValidateResult;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TranSaveTempletDispatcher implements Dispatcher {

	private static Log log = LogFactory.getLog(TranSaveTempletDispatcher.class);
	/**
	 * Set by setConfig. The keys read from it are "UnPackXMLAble", "ActionProcess",
	 * "ForwardProcess", "data-conversion" and "PackXMLAble"; pack also hands the whole map to the
	 * packer.
	 */
	Map dispatcherConfig;

	private ContentManger manger;
	/**
	 * Created on the first process call and kept on the instance, so later requests reuse the same
	 * unpacker.
	 */
	private UnPackXML requestToCpd;
	private ForwardProcess forwardProcess;
	private ActionProcess actionProcess;
	/**
	 * Holds the latest content-manager reply; its first character is a tag and the rest may be a
	 * ready-made response.
	 */
	private String strID = "";
	
	
	/**
	 * Returns process's result unchanged. It is null when validation fails, when the request was
	 * forwarded, or when the service produced no output.
	 */
	public String execute(HttpServletRequest request,HttpServletResponse response, ServletContext context) throws DispatcherException {
		if (log.isInfoEnabled()) {log.info("执行交易暂存应用调度流程控制开始...");}
		String responseData = process(request, response,context);
		if (log.isInfoEnabled()) {log.info("执行交易暂存应用调度流程控制结束");}
		return responseData;
	}

	/**
	 * 错误信息打包
	 */
	@SuppressWarnings("unchecked")
	private String doError(DispatcherException e, String flag){
		
		// Wraps the error code in the same dcfs envelope as normal replies, with empty body, data
		// and message parts; for example ERROR_3009 gives <respid code="ERROR_3009" />.
		if(log.isDebugEnabled()){log.debug("系统级错误打包操作开始,异常信息["+e.getMessage()+"]");}
		
		StringBuffer str = new StringBuffer();
		String respid = e.errCode();

		str.append("<dcfs>")
			.append("<page>")
				.append("<piece>")
					.append("<body><![CDATA[]]>").append("</body>")
					.append("<data><![CDATA[]]>").append("</data>")
					.append("<js></js>")
					.append("<event></event>")
					.append("<status></status>")
					.append("<errormsg><![CDATA[ ]]>").append("</errormsg>")
				.append("</piece>")
			.append("</page>")
			.append("<respid code=\"" + respid + "\" />")
			.append("</dcfs>");
		
		if(log.isDebugEnabled()){log.debug("系统级错误打包操作结束,打包结果["+str.toString()+"]");}
		
		return str.toString();
	}

	private String process(HttpServletRequest request, HttpServletResponse response, ServletContext context) {
		//输入数据转换接口
		if (requestToCpd == null) {
			// The unpacker class is loaded by name, and load errors are only printed, not
			// rethrown.
			String unpackClass = (String) dispatcherConfig.get("UnPackXMLAble");
			try {
				requestToCpd = (UnPackXML) Class.forName(unpackClass).newInstance();

			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		CompositeData data = null;

		String tranSaveType = "";  //暂存类型
		
		if (log.isInfoEnabled()) {log.info("转换接收信息为CompositeData开始...");}
		
		try {
			data = requestToCpd.streamToComps(request.getInputStream());
			// Re-roots the tree at ROOT, so every later APP_HEAD lookup is relative to that
			// struct.
			data=data.getStruct("ROOT");
			tranSaveType = (String) data.getStruct("APP_HEAD").getField("tranSaveType").getValue();
			
			//暂存交易情况，保存前台送来信息
			if(tranSaveType.trim().equalsIgnoreCase("0")){
				// For save type "0", the raw request text kept by the unpacker is attached as
				// field tranSave, sized to its length, so the service receives the original
				// request.
				String str=requestToCpd.getRequestString();
				FieldAttr fa =new FieldAttr(FieldType.FIELD_STRING,str.length());
				Field f=new Field(fa);
				f.setValue(str);
				data.addField("tranSave", f);
			}
			
			if (log.isInfoEnabled()) {log.info("转换接收信息为CompositeData结束");}
			
		} catch (IOException e1) {
			e1.printStackTrace();
			// Only an IOException while reading becomes the ERROR_3009 envelope.
			DispatcherException ext = new DispatcherException("ERROR_3009");
			return doError(ext, "");
		}
		
		if (log.isInfoEnabled()) {log.info("执行数据校验开始...");}
		
		DataValidateManager manager = new DataValidateManagerImpl();
		//对数据信息进行校验
		ValidateResult vr = manager.validateData(data);
		
		if (log.isInfoEnabled()) {log.info("执行数据校验结束，校验结果："+vr.isValidateResultStatus());}

		// A failed validation skips everything below and ends in the final return null.
		if (vr.isValidateResultStatus()) { //校验成功

		//会话管理	
			if (log.isDebugEnabled()) {log.debug("会话管理开始...");}
			
			manger = ContentManger.getInstance();
			
			// The content manager compares this request's data with session history and replies
			// with a tag character followed by optional content.
			strID = manger.requestContent(request, data.toString());
			
			//以f或n开头表示与历史请求数据不同，否则其后为直接返回的内容
			String tag = strID.substring(0, 1);

			// "f" or "n" means the data differs from history and must be processed; any other tag,
			// e.g. "x<dcfs>…", returns "<dcfs>…" at once.
			if(tag.equalsIgnoreCase("f") || tag.equalsIgnoreCase("n")){
				if (log.isDebugEnabled()) {log.debug("与历史请求数据不同");}

				ActionConfig config = ActionConfig.getInstance();

				String actionName = getActionName(request);
				Action action = config.getAction(actionName);
				// 查看是否是发起了Action请求
				String actionClass = action.getClassName();
				// A null or empty class name means no action is configured for this path, so the
				// service branch runs instead.
				if (actionClass != null && !"".equals(actionClass)) {  //执行Action请求
					Forward fw = null;
					try {
						if (log.isDebugEnabled()) {log.debug("执行Action请求开始...");}
						actionProcess = (ActionProcess) Class.forName((String) dispatcherConfig.get("ActionProcess")).newInstance();
						fw = actionProcess.execute(config, action, data, request, response);
						if (log.isDebugEnabled()) {log.debug("执行Action请求结束");}
					} catch (Exception e) {
						if (log.isDebugEnabled()) {log.debug("执行Action请求失败！！！");}
						e.printStackTrace();
					}
					
					if (fw == null) {
						// If the action threw or gave no forward, the "sys_frame_remote" forward
						// is used.
						fw = config.getForward("sys_frame_remote");	
					}

					String forwardProcessClass = (String) dispatcherConfig.get("ForwardProcess");

					try {
						// A new ForwardProcess instance is made for every forwarded request.
						forwardProcess = (ForwardProcess) Class.forName(forwardProcessClass).newInstance();
					} catch (InstantiationException e) {
						if (log.isDebugEnabled()) {log.debug("获取ForwardProcess类失败！！！");}
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						if (log.isDebugEnabled()) {log.debug("获取ForwardProcess类失败！！！");}
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						if (log.isDebugEnabled()) {log.debug("获取ForwardProcess类失败！！！");}
						e.printStackTrace();
					}
					
					//转发请求
					forwardProcess.forward(fw, request, response, context);
				} else {  //执行非Action请求
					if (log.isDebugEnabled()) {log.debug("执行非Action请求开始...");}
					ComponentManager componentManager = ComponentManagerGetter.getManager();

					DataStructProcessorInterface dataStructProcessor = 
						(DataStructProcessorInterface) componentManager.getComponent((String) dispatcherConfig.get("data-conversion"));

					// service_id in APP_HEAD picks which service the data-conversion component
					// runs.
					String serviceID = (String)data.getStruct("APP_HEAD").getField("service_id").getValue();
					if (log.isDebugEnabled()) {log.debug("获取serviceID为："+serviceID);}
					if (log.isDebugEnabled()) {log.debug("开始执行serviceID对应的服务...");}
					
					ServiceResult serviceResult = dataStructProcessor.doService(serviceID, data);
					
					if (log.isDebugEnabled()) {log.debug("执行serviceID对应的服务结束！！！");}
					
					CompositeData dt = serviceResult.getOutput();
					Exception e = serviceResult.exception();
					// errormsg always gets added to the output: the service exception's message,
					// or an empty string.
					Field field = new Field(new FieldAttr(FieldType.FIELD_STRING,0));
					if(e!=null){
						field.setValue(e.getMessage());
					}else{
						field.setValue("");
					}
					
					// A service with no output gives a null reply.
					if (dt != null) {
						dt.addField("errormsg",field);
						if(log.isDebugEnabled()){log.debug("调度请求执行后的数据"+dt);}
						
						String xmlString = "";
						
						if(tranSaveType.trim().equalsIgnoreCase("0")){
							// Save type "0" answers only with the service's errorCode field
							// wrapped by getReturn.
							String errorCode = (String) dt.getField("errorCode").getValue();
							xmlString = getReturn(errorCode);
							if(log.isDebugEnabled()){log.debug("交易暂存返回内容为："+xmlString);}
						}else if(tranSaveType.trim().equalsIgnoreCase("2")){
							// Type "2" (query) returns the saved tranSave text from the output as
							// is.
							xmlString = (String)dt.getField("tranSave").getValue();
							if(log.isDebugEnabled()){log.debug("交易查询内容为："+xmlString);}
						}else{
							xmlString = pack(dt,request,response);
						}
						
						return xmlString;
					}
				}

			}else{
				// Drops the one-character tag; e.g. "x<dcfs/>" becomes "<dcfs/>".
				String xmlString = strID.substring(1, strID.length());
				if(log.isDebugEnabled()){log.debug("与历史请求数据相同或执行交易暂存功能");}
				return xmlString;
			}
			
		}
		return null;

	}
	
	/**
	 * 交易暂存返回错误码打包
	 */
	@SuppressWarnings("unchecked")
	private String getReturn(String errorCode) {
		// Same envelope as doError but without an errormsg part, and with the code in single
		// quotes.
		StringBuffer bf = new StringBuffer();
		
		bf.append("<dcfs>").append("<page>")
		.append("<piece>").append("<body><![CDATA[]]></body>")
		.append("<data><![CDATA[]]></data>")
		.append("<js></js>")
		.append("<event></event>")
		.append("<status></status>")
		.append("</piece>")
		.append("</page>")
		.append("<respid code='"+errorCode+"' />").append("</dcfs>");
				
		return bf.toString();
		
	}
	private String pack(CompositeData data,HttpServletRequest request,HttpServletResponse response) {
		// The packer is created per call from config; if none is configured or packing throws, the
		// result is null.
		String sendClass = (String) dispatcherConfig.get("PackXMLAble");
		
		String rxml = null;
		
		//从请求头中的type域获取打包类型
		String type = request.getHeader("type");
		
		if (sendClass != null && !sendClass.equals("")) {
			try {
				PackXMLAble act = (PackXMLAble)Class.forName(sendClass).newInstance();
				act.setConfig(dispatcherConfig);
				rxml = act.composToXMl(data,type);
			} catch(Exception e) {
				if(log.isErrorEnabled()) {log.error("pack error", e);}
			}
		}
		return rxml;
	}
	
	private String getActionName(HttpServletRequest request) {
		String path = request.getServletPath();
		log.info("ServletPath=" + path);
		// Strips the leading slash and any extension, e.g. "/login.do" gives "login" and "/login"
		// gives "login".
		int dotIndex = path.indexOf('.');
		if (dotIndex > 0) {
			return path.substring(1, dotIndex);
		} else {
			return path.substring(1);
		}
	}

	/**
	 * Must run before the first execute, because process reads class names from this map.
	 */
	public void setConfig(Map config) {
		dispatcherConfig = config;
	}

}

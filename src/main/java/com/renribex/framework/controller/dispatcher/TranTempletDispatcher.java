/*
 * Handles one posted transaction-template request from start to end. execute delegates to process
 * and turns any DispatcherException into a fixed XML error envelope. process unpacks the request
 * body into a CompositeData and validates it. It then asks ContentManger whether an identical
 * request was seen: a repeat returns the stored reply, otherwise the request runs through a
 * configured Action and Forward or through the DispatcherProcess component in one of its save
 * modes. Components are looked up by key in the map given to setConfig, and manger and strID carry
 * the current request's session state from process into doError.
 */
package com.renribex.framework.controller.dispatcher;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.frame.servlet.Action;
import com.dc.frame.servlet.ActionConfig;
import com.dc.frame.servlet.Forward;
import com.renribex.framework.controller.action.ActionProcess;
import com.renribex.framework.controller.exception.DispatcherException;
import com.renribex.framework.controller.forward.ForwardProcess;
import com.renribex.framework.controller.util.PackXMLAble;
import com.renribex.framework.controller.util.UnPackXML;
import com.renribex.framework.sessioncontext.ContentManger;
import com.renribex.framework.templet.TempletGetRule;
import com.renribex.framework.validity.DataValidateManager;
import com.renribex.framework.validity.DataValidateManagerImpl;
import com.renribex.framework.validity.ValidateResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 交易模板操作实现类
 */
public class TranTempletDispatcher implements Dispatcher {
	/**
	 * <code>log</code>日志输出方法，使用apache的log.
	 */
	private static Log log = LogFactory.getLog(TranTempletDispatcher.class);
	
	private boolean co = false;
	/**
	 * 组件配置对象
	 */
	Map dispatcherConfig;
	
	/**
	 * 会话管理对象
	 */
	private ContentManger manger;
	
	/**
	 * Action处理对象
	 */
	private ActionProcess actionProcess = null;
	/**
	 * 拆包处理对象
	 */
	private UnPackXML requestToCpd = null;
	
	/**
	 * Forward处理对象
	 */
	private ForwardProcess forwardProcess = null;

	/**
	 * Session id returned by ContentManger.requestContent for the current request, with its
	 * leading tag character kept; doError and the final write in process both store replies under
	 * it.
	 */
	private String strID = "";
	
	/**
	 * @param request 请求数据对象
	 * @param response 响应数据对象
	 * @param context ServletContext对象
	 * @throws DispatcherException
	 * @return String
	 */
	public String execute(HttpServletRequest request,
			HttpServletResponse response,
			ServletContext context) throws DispatcherException {
		
		// Read here only for the debug log; process reads the same header again, and pack passes
		// it with the data to the packer.
		String type = request.getHeader("type");
		if (log.isDebugEnabled()) {
			log.debug("请求类型:" + type);
		}
		String responseData = null;
		
		try {
			responseData = process(request, response, context);
		} catch (DispatcherException e) {
			if (log.isErrorEnabled()) {
				log.error("交易模版调度异常信息:[" + e + "]");
			}
			// DispatcherException is thrown from process without a throws clause, so it is
			// unchecked; each one raised there, including those from getComponent and the unpack
			// step, ends here and becomes an error envelope carrying its errCode.
			return doError(e, "");
		}
		return responseData;
	}

	/**
	 * @param request 请求数据对象
	 * @param response 响应数据对象
	 * @param context ServletContext对象
	 * @return String
	 * @throws com.renribex.framework.controller.exception.DispatcherException
	 */
	private String process(HttpServletRequest request,
			HttpServletResponse response,
			ServletContext context) {

		if (log.isInfoEnabled()) {
			log.info("调度开始执行");
		}
		String type = request.getHeader("type");
		if (log.isDebugEnabled()) {
			log.debug("请求类型:" + type);
		}

		// No session step yet for this request: doError leaves the stored replies alone until then.
		manger = null;
		// Kept in a field because mode 2 uses the same unpacker again to parse the saved template
		// string.
		requestToCpd = (UnPackXML) getComponent("UnPackXML");
		if (log.isDebugEnabled()) {
			log.debug("调度拆包操作开始...");
		}

		CompositeData data = null;

		try {
			// An IOException while reading the body is rewrapped as ERROR_3009; data is still null
			// at that point, so the error log prints null.
			data = requestToCpd.streamToComps(request.getInputStream());
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("调度拆包操作出错...\n 拆包后结果:[" + data + "]");
			}
			throw new DispatcherException("ERROR_3009", e);
		}

		if (log.isDebugEnabled()) {
			log.debug("调度拆包结束...\n 拆包后结果:[" + data + "]");
		}

		if (log.isDebugEnabled()) {
			log.debug("数据校验开始...");
		}
		// 对解包后的对象进行数据校验
		DataValidateManager manager = new DataValidateManagerImpl();
		ValidateResult vr = manager.validateData(data);
		if (vr.isValidateResultStatus()) {
			if (log.isDebugEnabled()) {
				log.debug("数据校验成功");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("数据校验失败！");
			}
			// 数据校验失败，返回错误报文
			DispatcherException ext = new DispatcherException("ERROR_3014");
			// manger is still null here, so doError stores no reply for this request.
			return doError(ext, "");
		}
		
		/**
		 * 会话管理开始
		 */
		if(log.isDebugEnabled()){
			log.debug("会话管理开始");
		}
		manger = ContentManger.getInstance();
		// The unpacked data's string form is the comparison key; the returned id starts with a
		// one-letter tag, and for a repeated request the stored reply text follows that letter.
		strID = manger.requestContent(request,data.toString());
		String xmlString = "";
		String tag = strID.substring(0, 1);
		// Tag f or n in either case means the request must be executed; any other tag counts as a
		// repeat, and the reply is everything after the first character, e.g. an id "s<dcfs/>"
		// yields "<dcfs/>".
		if(tag.equalsIgnoreCase("f") || tag.equalsIgnoreCase("n")){
		

			if(log.isDebugEnabled()){
				log.debug("与历史请求数据不同");
			}
			// 从配置文件获取ActionInfo
			ActionConfig config =  ActionConfig.getInstance();
			// The action name comes from the servlet path, e.g. /ins.do gives ins, and selects the
			// Action entry in ActionConfig.
			String actionName = getActionName(request);
			// 获取系统接口编号
			Action action = config.getAction(actionName);
			// 获得Action组件类名
			String actionClass = action.getClassName();
		
			// A non-empty class name routes the request through ActionProcess and ForwardProcess,
			// which write to the response themselves; xmlString stays empty, so an empty reply is
			// what gets stored for this id.
			if (actionClass != null && !"".equals(actionClass)) {
				
				// ############### Action组件执行 ###############
				// 获取接口调度Action组件对象实例
				actionProcess = (ActionProcess) getComponent("ActionProcess");
				
				// 从Action组件执行方法，获得Forward跳转对象
				Forward fw = null;
				if (log.isDebugEnabled()) {
					log.debug("执行action 操作开始...");
				}
				fw = actionProcess.execute(config, action, data, request,
						response);
				if (log.isDebugEnabled()) {
					log.debug("执行action 操作结束...");
				}
				
				// ############### Forward组件执行 ###############
				// 未返回Forward时使用系统默认配置项
				if (fw == null) {
					// An Action that returns no Forward falls back to the forward configured as
					// sys_frame_remote.
					fw = config.getForward("sys_frame_remote");
				}
	            
				forwardProcess = (ForwardProcess) getComponent("ForwardProcess");
				if (log.isDebugEnabled()) {
					log.debug("执行跳转操作开始...");
				}
				forwardProcess.forward(fw, request, response, context);
				if (log.isDebugEnabled()) {
					log.debug("执行跳转操作结束...");
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("调用调度特殊处理操作开始");
				}
				// 判断是否需要缓存数据
				String tranType = (String)data.getStruct("ROOT").getStruct("APP_HEAD").getField("tranSaveType").getValue();
				
				// #################调度处理开始#################
				DispatcherAble dispatcherAble = (DispatcherAble) this
						.getComponent("DispatcherProcess");
				CompositeData responseData = null;
				// tranSaveType 0 drops the fields listed for this service_id, dispatches the data,
				// and replies with a bare return-code envelope whose code is the response's
				// errorCode field, or ERROR_6003 when that field is absent. Values other than 0, 1
				// and 2 run no dispatch and leave xmlString empty.
				if(tranType.equals("0")){
					if(log.isDebugEnabled()){
						log.debug("开始数据过滤...");
					}
					String serviceID = (String)data.getStruct("ROOT").getStruct("FRAME_HEAD").getField("service_id").getValue();
					// The rule list names fields to remove; when it is null or empty the
					// unfiltered request is dispatched as it came in.
					ArrayList al = TempletGetRule.getFieldName(serviceID);
					//设置返回CompositeData对象
					CompositeData newData = new CompositeData();
					if(al != null && al.size() > 0){
						// getMatching works on the inner ROOT struct and edits it in place; the
						// result is wrapped again under a new ROOT before dispatch.
						data = data.getStruct("ROOT");
						data = (CompositeData)getMatching(data,null,"",al);
						newData.addStruct("ROOT", data);
						
						if(log.isDebugEnabled()){
							log.debug("数据过滤返回结果："+newData);
						}
						if(log.isDebugEnabled()){
							log.debug("数据过滤结束");
						}
						//#####################调度处理调用#####################
						responseData = dispatcherAble.execute(
								newData, request, response, "data");
					}else{
						if(log.isDebugEnabled()){
							log.debug("未设置过滤信息！");
						}
						responseData = dispatcherAble.execute(data, request, response, "data");
					}

					//response中的取值，如果返回的response对象
					//resp中不存在errorCode的值，给出默认的错误码（目前设定的默认值错误码为[ERROR_6003]），
					String errorCode = (responseData.getField("errorCode") == null)?"ERROR_6003":(String)responseData.getField("errorCode").getValue();
					//拼装返回码报文
					xmlString = getReturn(errorCode);
					if(log.isDebugEnabled()){
						log.debug("交易暂存返回内容为："+xmlString);
					}
				}else if(tranType.equals("1")){
						// Mode 1 dispatches the data but keeps no reply text, so xmlString stays
						// empty and an empty reply is stored.
						responseData = dispatcherAble.execute(data, request, response, "data");
						}else if(tranType.equals("2")){
							// Mode 2 replays a saved template: the dispatch returns it as a string
							// in templetSave, which is parsed back into a CompositeData whose
							// ROOT.templetStep holds one struct per step keyed "0", "1", "2" and
							// so on.
							responseData = dispatcherAble.execute(data, request, response, "data");
							responseData = requestToCpd.getStringToCo((String)responseData.getField("templetSave").getValue());
							CompositeData res = responseData.getStruct("ROOT").getStruct("templetStep");
							CompositeData csdata = new CompositeData();
							CompositeData st = null;
							// The remaining ROOT, with templetStep removed, is the shared body;
							// each loop pass swaps in that step's FRAME_HEAD and dispatches it in
							// page mode.
							responseData = responseData.getStruct("ROOT");
							responseData.removeObject("templetStep");
							DispatcherAble disAble = (DispatcherAble) this
									.getComponent("DispatcherProcess");
							Array order = new Array();
							for(int i=0;i<res.size();i++){
								st = new CompositeData();
								responseData.removeObject("FRAME_HEAD");
								responseData.addStruct("FRAME_HEAD", res.getStruct(String.valueOf(i)));
								st.addStruct("ROOT", responseData);
								if (log.isDebugEnabled()) {
									log.debug("调用调度特殊处理操作开始...");
								}
								st = disAble.execute(st, request, response, "page");
								if (log.isDebugEnabled()) {
									log.debug("调用调度特殊处理操作结束，执行结果："
											+ "[" + responseData + "]");
								}
								// Each page-mode result carries an order array and a page struct;
								// the order array is attached inside the page only when it has
								// entries.
								order = st.getArray("order");
								st = st.getStruct("page");
								if(order.size()!=0){
									st.addArray("order", order);
								}
								// Only the last step gets the body data: after the header structs
								// are removed, each remaining ROOT entry is copied into
								// page.piece.<first piece key>.data. dataF is the same object as
								// responseData, so the removals also change the shared body, which
								// no later pass reads.
								if(i==res.size()-1){
									if(st != null){
										CompositeData dataF = responseData;
										dataF.removeObject("SYS_HEAD");
										dataF.removeObject("FRAME_HEAD");
										dataF.removeObject("APP_HEAD");
										dataF.removeObject("FRAME_HEAD");
										Iterator its = dataF.iterator();
										AtomData atom = null;
										// The piece struct's first key names the piece that
										// receives the copied entries.
										String tolValue = (String)st.getStruct("piece").iterator().next();
										String name = "";
										while(its.hasNext()){
											name = its.next().toString();
											atom = dataF.getObject(name);
											// A name for which getObject gives null is still
											// added, as an empty string field of length 0.
											if(atom != null){
												if(atom.isField()){
													st.getStruct("piece").getStruct(tolValue).getStruct("data").addField(name, (Field)atom);
												}else if(atom.isArray()){
													st.getStruct("piece").getStruct(tolValue).getStruct("data").addArray(name, (Array)atom);
												}else if(atom.isStruct()){
													st.getStruct("piece").getStruct(tolValue).getStruct("data").addStruct(name, (CompositeData)atom);
												}
											}else{
												FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING,0);
												Field f = new Field(fa);
												st.getStruct("piece").getStruct(tolValue).getStruct("data").addField(name, f);
											}
										}
									}
								}
								// Pages are collected under their step index, and the step list
								// itself is added under templetStep before the whole set is packed
								// to XML.
								csdata.addStruct(String.valueOf(i),st);
							}
							if (log.isDebugEnabled()) {
								log.debug("组合CompositeData对象:"+csdata);
							}
							csdata.addStruct("templetStep", res);
							xmlString = pack(csdata, request, response);
					}
				if (log.isDebugEnabled()) {
					log.debug("调用调度特殊处理操作结束，执行结果：" + "[" + responseData
							+ "]");
				}

				if (log.isDebugEnabled()) {
					log.debug("执行结果组包操作开始");
				}
				
				if (log.isDebugEnabled()) {
					log.debug("执行结果组包操作结束，组包结果:[" + xmlString + "]");
				}
			}
		} else {
			// 与历史请求相同时直接使用缓存的响应报文
			xmlString = strID.substring(1, strID.length());
			if(log.isDebugEnabled()){
				log.debug("与历史请求数据相同");
			}
		}
		// Replies for the ins action are not written back; for every other action xmlString is
		// stored under strID, which for an Action-routed or mode 1 request is an empty string and
		// for a repeated request is the reply already stored.
		String actionName = getActionName(request);
		//ins请求不缓存响应
		if(!actionName.equals("ins")){
			//获取响应返回报文，并进行缓存操作
			manger.responseContent(strID,xmlString);
		}
		return xmlString;
	}
	
	/**
	 * Removes, in place and recursively, each field whose name appears in al, walking through
	 * structs and arrays. data is handled when it is non-null, otherwise ar. The modified node is
	 * returned so the caller can put it back under the same name.
	 */
	private AtomData getMatching(CompositeData data, Array ar, String arrayName,
			ArrayList al) {
		String fieldName = "";
		String name = "";
		AtomData atom = null;
		if (data != null) {
			Iterator it = data.iterator();
			while (it.hasNext()) {
				name = it.next().toString();
				atom = data.getObject(name);
				if (atom.isField()) {
					for (int i = 0; i < al.size(); i++) {
						fieldName = al.get(i).toString();
						if (name.equals(fieldName)) {
							data.removeObject(name);
							// Removing an entry invalidates the iterator, so the walk restarts
							// from the first entry, and earlier structs and arrays are filtered
							// and re-added again.
							it = data.iterator();
							break;
						}
					}
				} else if (atom.isStruct()) {
					data.addStruct(name, (CompositeData) getMatching(data
							.getStruct(name), null, "", al));
				} else if (atom.isArray()) {
					// Arrays have no field names inside, so the array's own name is passed down
					// for matching field elements.
					data.addArray(name, (Array) getMatching(null, (Array) atom,
							name, al));
				} else {
					if (log.isDebugEnabled()) {
						log
								.debug("CompositeData对象错误，包含未知类型节点！");
					}
				}
			}
		} else if (ar != null) {
			// The element kind is judged from element 0 alone. For field elements the whole array
			// is replaced by an empty one when its name is listed, e.g. a listed name amt turns a
			// three-element field array named amt into an empty array.
			if (ar.getObject(0).isField()) {
				name = arrayName;
				for (int i = 0; i < al.size(); i++) {
					fieldName = al.get(i).toString();
					if (name.equals(fieldName)) {
						return new Array();
					}
				}
			} else if (ar.getObject(0).isArray()) {
				// Nested arrays are named by their index, so a listed name "0" would empty the
				// first inner array of fields.
				for (int i = 0; i < ar.size(); i++) {
					name = String.valueOf(i);
					ar.addArray(i, (Array) getMatching(null, ar
							.getArray(i), name, al));
				}
			} else if (ar.getObject(0).isStruct()) {
				for (int i = 0; i < ar.size(); i++) {
					ar.addStruct(i, (CompositeData) getMatching(ar
							.getStruct(i), null, "", al));
				}
			}
			return ar;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("TranTempletDispatcher.getMatching方法递归调用中，参数错误！");
			}
		}
		return data;
	}
	
	private CompositeData getMatching1(CompositeData data, ArrayList al) {
		String fieldName = "";
		String name = "";
		AtomData atom = null;
		boolean mark = true;
		if(data.getStruct("ROOT") != null){
			data = (CompositeData)data.getObject("ROOT");
		}
		Iterator it = data.iterator();
		while (it.hasNext()) {
			mark = true;
			name = it.next().toString();
			atom = data.getObject(name);
			if (atom.isStruct()) {
				for (int i = 0; i < al.size(); i++) {
					fieldName = (String) al.get(i);
					if (name.equals(fieldName)) {
						mark = false;
						break;
					}
				}
				if (!mark) {
					continue;
				}
				CompositeData childData = data.getStruct(name);
				data.addStruct(name, getMatching1(childData, al));
			} else {
				for (int j = 0; j < al.size(); j++) {
					fieldName = (String) al.get(j);
					if (name.equals(fieldName)) {
						mark = false;
						break;
					}
				}
				if (mark) {
					data.removeObject(name);
					it = data.iterator();
				}
			}
		}
		return data;
	}
	
	private CompositeData delNullCD(CompositeData data){
		co = false;
		AtomData atom = null;
		Iterator it = data.iterator();
		String name = "";
		while (it.hasNext()) {
			name = it.next().toString();
			atom = data.getObject(name);
			if (atom.isStruct()) {
				if(((CompositeData)atom).size() == 0){
					data.removeObject(name);
					it = data.iterator();
				}else{
					CompositeData childData = data.getStruct(name);
					delNullCD(childData);
				}
			}
		}
		return data;
	}

	/**
	 * 组包方法
	 * <p>
	 * @param data 组包数据源
	 * @param request 请求类Request对象
	 * @param response 响应类Response对象
	 * @return String
	 */
	private String pack(CompositeData data,
			HttpServletRequest request, HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("组包开始...");
		}

		// The packer is the component configured under PackXML; the request's type header is
		// passed to it together with the data.
		PackXMLAble act = (PackXMLAble) this.getComponent("PackXML");
		String rxml = act.composToXMl(data, request.getHeader("type"));

		if (log.isDebugEnabled()) {
			log.debug("组包结束..." + "\n 组包后信息:[" + rxml + "]");
		}
		return rxml;
	}


	/**
	 * 获取请求调用接口名称
	 * <p>
	 * @param request 请求Request对象
	 * @return String
	 */
	private String getActionName(HttpServletRequest request) {
		String path = request.getServletPath();
		if (log.isInfoEnabled()) {
			log.info("ServletPath=" + path);
		}
		// Drops the leading character and everything from the first dot on: /tran.do gives tran,
		// /a.b.c gives a, and /tran with no dot gives tran.
		int dotIndex = path.indexOf('.');
		if (dotIndex > 0) {
			return path.substring(1, dotIndex);
		}
		return path.substring(1);
	}
	/**
	 * 处理执行过程中的异常信息
	 * <p>
	 * @param e 异常Exception对象
	 * @param flag 标记
	 * @return String
	 */
	private String doError(DispatcherException e, String flag) {
		if (log.isDebugEnabled()) {
			log
					.debug("系统级错误打包操作开始,异常信息[" + e.getMessage()
							+ "]");
		}
		
		// Once session handling has begun, the stored reply for this id is overwritten with an
		// empty string; the packerr flag skips this, and both calls in this class pass an empty
		// flag.
		if(!flag.equals("packerr") && manger != null){
			manger.responseContent(strID, "");
		}
		
		StringBuffer sb = new StringBuffer();
		// The error code becomes the respid code attribute, e.g. a failed validation yields
		// <respid code="ERROR_3014" />, with every piece element left empty.
		String respid = e.errCode();
		
		sb.append("<dcfs>").append("<page>").append("<piece>").append(
				"<body><![CDATA[]]>").append("</body>").append(
				"<data><![CDATA[]]>").append("</data>").append("<js></js>")
				.append("<event></event>").append("<status></status>").append(
						"<errormsg><![CDATA[ ]]></errormsg>").append("</piece>")
				.append("</page>").append("<respid code=\"" + respid + "\" />")
				.append("</dcfs>");

		if (log.isDebugEnabled()) {
			log.debug("系统级错误打包操作结束,打包结果[" + sb.toString() + "]");
		}
		return sb.toString();
	}
	
	/**
	 * 获取服务组件对象方法
	 * <p>
	 * @param initParam 初始化调用参数
	 * @return Object
	 */
	private Object getComponent(String initParam) {
		if (log.isDebugEnabled()) {
			log.debug("根据参数名称:[" + initParam + "]，获取对象实例开始");
		}

		// initParam is a key into the map from setConfig whose value is the component name; the
		// component manager must contain that name or ERROR_3017 is thrown, which execute turns
		// into an error envelope.
		String name = (String) this.dispatcherConfig.get(initParam);
		ComponentManager componentManager = ComponentManagerGetter.getManager();

		boolean hasService = componentManager.containsComponent(name);

		if (!hasService) {
			if (log.isDebugEnabled()) {
				log.debug("服务组件[" + name + "]为不存在");
			}
			DispatcherException ext = new DispatcherException("ERROR_3017");
			throw ext;
		}

		return componentManager.getComponent(name);
	}

	/**
	 * 返回码结果拼装方法
	 * <p>
	 * @param errorCode 错误码
	 * @return String
	 */
	private String getReturn(String errorCode){
		StringBuffer bf = new StringBuffer();
		// Unlike the envelope built in doError, this one has no errormsg element and quotes the
		// code attribute with single quotes.
		bf.append("<dcfs>")
			.append("<page>")
				.append("<piece>")
					.append("<body><![CDATA[]]></body>")
					.append("<data><![CDATA[]]></data>")
					.append("<js></js>")
					.append("<event></event>")
					.append("<status></status>")
				.append("</piece>")
			.append("</page>")
			.append("<respid code='" + errorCode + "' />")
		.append("</dcfs>");
		return bf.toString();
	}

	/**
	 * 设置配置映射的方法
	 * <P>
	 * @param config 配置信息Map对象
	 */
	public void setConfig(Map config) {
		// Must be called before execute, since every getComponent lookup reads this map.
		this.dispatcherConfig = config;
	}
}

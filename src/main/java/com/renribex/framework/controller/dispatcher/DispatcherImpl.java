/*
 * Routes a CompositeData request, wrapped in a ROOT struct, by the type string passed to execute.
 * For "data", a blank FRAME_HEAD service_id sends the request to the component named by the
 * "appStructProcessor" config key; otherwise it goes to the one named by "sysStructProcessor". For
 * "onlyPage", it builds one page instance and packs it with its optional init-service result. Any
 * other type runs RuleProcessorImp, then builds each returned page service, merges its status and
 * event config and packs everything into a root/page/piece tree with datacopy, order and rule
 * data. setConfig must run before any path that reads dispatcherConf.
 */
package com.renribex.framework.controller.dispatcher;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.framework.controller.exception.DispatcherException;
import com.renribex.framework.controller.util.BasiceGlobal;
import com.renribex.framework.dataconversion.DataStructProcessorInterface;
import com.renribex.framework.dataconversion.exception.DataStructProcessorUtilException;
import com.renribex.framework.pageservice.config.CtrlEventConfig;
import com.renribex.framework.pageservice.config.CtrlStatusConfig;
import com.renribex.framework.pageservice.config.EventItem;
import com.renribex.framework.pageservice.config.PageServiceConfig;
import com.renribex.framework.pageservice.config.StatusItem;
import com.renribex.framework.pageservice.manage.PageServiceManager;
import com.renribex.framework.processor.Exception.RuleProcessorException;
import com.renribex.framework.processor.action.DataCopy;
import com.renribex.framework.processor.action.DataCopyItem;
import com.renribex.framework.processor.process.RuleProcessorImp;
import com.renribex.framework.processor.process.ServiceActionResult;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Class:DispatcherImpl Title:应用调度请求流程控制类 Description: 可以实现以下流程:数据流,页面流,事件流,状态流
 */
public class DispatcherImpl implements DispatcherAble {
/**
 * 日志记录Log
 */
	private static  Log log = LogFactory.getLog(DispatcherImpl.class);
/**
 * 调度配置参数
 */
	Map dispatcherConf;

	/**
	 * Declared length of every name/value field built by getStArray and getEvArray, and of each
	 * controlID field that updataStatus adds.
	 */
	public static final int SIZE = 15;

	/**
	 * 业务流程,数据流程功能调用的具体实现。
	 * 
	 * @param in
	 *            输入的CompositeData参数
	 * @param request
	 *            httpServletRequest
	 * @param response
	 *            httpServletResponse
	 * @param type
	 *            数据类型(数据请求,页面请求,规则请求....)
	 * @return 返回兼容报文格式的CompositeData
	 */
	public CompositeData execute(CompositeData in,
			HttpServletRequest request, HttpServletResponse response,
			String type) throws  DispatcherException {
		
		

		if (log.isInfoEnabled())
			log.info("执行应用调度流程控制开始...");
		// Singleton manager whose getPageServiceInstance builds the page containers used by both
		// the onlyPage and rule branches.
		PageServiceManager sm = PageServiceManager.getInstance();
		if (log.isDebugEnabled())
			log.debug("请求类型!" + type);

		// 判断请求类型
		if ("data".equals(type)) {
			if (log.isDebugEnabled()) {
				log.debug("数据请求开始执行...");
			}
			in = in.getStruct("ROOT");
			/* PART 1 判断是应用级别请求，还是平台级别请求 */
			ServiceResult result = new ServiceResult();
			
			//获取FRAME_HEAD节点的service_id节点
			String sys_service = (String)in.getStruct("FRAME_HEAD").getField("service_id").getValue();
			if(log.isDebugEnabled()){
				log.debug("FRAME_HEAD 中的服务名称为:["+sys_service+"]");
			}
			// A blank or whitespace-only platform service_id, such as "  ", selects the
			// application-level path, where the service name comes from APP_HEAD instead.
			if(sys_service == null || "".equals(sys_service.trim())){//应用级服务
				//获取APP_HEAD节点的service_id节点
				String serviceID = (String)in.getStruct("APP_HEAD").getField("service_id").getValue();
				if(log.isDebugEnabled()){
					log.debug("应用级服务名称为:["+serviceID+"]");
				}
				// FRAME_HEAD is removed from the unwrapped ROOT struct before the
				// application-level processor sees it, so only the remaining nodes are passed on.
				in.removeObject("FRAME_HEAD");
				result = doService(serviceID,in,"appStructProcessor");
			}else{//平台级服务
				if(log.isDebugEnabled()){
					log.debug("平台级服务名称为:["+ sys_service+"]");
				}
				// The platform-level path keeps FRAME_HEAD in the data handed to the processor,
				// and its service_id is the service name.
				result  = doService(sys_service,in,"sysStructProcessor");
			}
			in = result.getOutput();
		} else if("onlyPage".equals(type)){//专门用于只请求页面的调度
			in = in.getStruct("ROOT");
			/* 只加载页面请求 */
			String pageModuleName = (String) in.getStruct("FRAME_HEAD")
					.getField("pageModuleName").getValue();
			String pageName = (String) in.getStruct("FRAME_HEAD").getField(
					"pageName").getValue();
			// The page module and page name are both read from the request's FRAME_HEAD, and the
			// same pair is used to look up the page config just below.
			CompositeData dom = sm
					.getPageServiceInstance(request, response, pageModuleName,
							pageName);
			PageServiceConfig config = PageServiceManager.getInstance()
					.getPageServiceConfig(pageModuleName, pageName);
			// The init service is optional: when it is null or empty, doserver is skipped and
			// cdata becomes an empty CompositeData.
			String service = config.getInitservice();

			CompositeData cdata = null;
			if (service != null && !service.equals("")) {
				try {
					if (log.isDebugEnabled())
						log.debug("服务请求的数据对应的service的名字:" + service);
					// This branch passes the ROOT content, already unwrapped, to the service. The
					// rule branch passes the whole message instead.
					cdata = doserver(service, in);
				} catch (DispatcherException e) {
					doError(e, "");
					throw e;
				}
			}
			if (cdata == null) {
				cdata = new CompositeData();
			}

			/* PART 5 打包流程 */
			CompositeData data = cdata.getStruct("serviceResult");
			// doserver adds errormsg and respid only when the service status is not SUCCESS, so on
			// success both lookups come back empty and nothing is copied onto the page.
			Field errormsg = cdata.getField("errormsg");
			Field respid = cdata.getField("respid");

			/* 新打包的代码 */
			CompositeData page = new CompositeData();
			CompositeData root = new CompositeData();
			CompositeData pice = new CompositeData();
			CompositeData cd = in.getStruct("FRAME_HEAD");
			// The request's own FRAME_HEAD is echoed back inside the service data. The rule branch
			// instead rebuilds FRAME_HEAD from the processor result.
			data.addStruct("FRAME_HEAD",cd);
			dom.addStruct("data", data);
			// The key keeps the same four "&"-separated parts as the rule branch
			// (page&tran&desc&layout), with single spaces in the last three, for example "login& &
			// & ".
			page.addStruct(pageName + "&" + " " + "&" + " "
					+ "&" + " ", dom);
			if (errormsg != null) {
				page.addField("errormsg", errormsg);
			}
			if (respid != null) {
				page.addField("respid", respid);
			}
			pice.addStruct("piece", page);
			if (log.isDebugEnabled())
				log.debug("处理" + service + "服务结果结束");

			// The finished shape is root → "page" → "piece" → page-key → dom, with the service
			// data under dom's "data" node.
			root.addStruct("page", pice);
			in = root;
		} 
		
		/* PART 1 判断是数据请求，还是规则请求 */
		/* 如果是数据请求则走应用调度流程，否则规则请求则走规则处理器流程 */
		else {
			if (log.isDebugEnabled()) {
				log.debug("规则请求开始执行...");
			}
			/* 产生规则处理器 */
			RuleProcessorImp imp = new RuleProcessorImp();
			/* PART 2 判断FREAM_HEAD节点的合法性 */
			CompositeData frameHead = in.getStruct("ROOT").getStruct("FRAME_HEAD");
			// Only the missing-FRAME_HEAD case is checked here, and it fails with ERROR_6003. A
			// missing ROOT struct is not checked.
			if (frameHead == null) {
				if (log.isDebugEnabled())
					log.debug("获取FRAME_HEAD节点信息错误！！！");
				DispatcherException ext = new DispatcherException("ERROR_6003");
				doError(ext, "");
				throw ext;
			} else {
				/* PART 3 获取规则处理器处理参数 */
				if (log.isDebugEnabled())
					log.debug("获取规则处理器参数开始...");
				// getFieldName turns a null field value into "", so absent routing values reach
				// the rule processor as empty strings rather than null.
				String busRuleModuleName = getFieldName(frameHead,
						"busRuleModuleName");
				String tranModuleName = getFieldName(frameHead,
						"tranModuleName");
				String busName = getFieldName(frameHead, "busName");
				String tranActionName = getFieldName(frameHead,
						"tranActionName");
				String nextTranActionName = getFieldName(frameHead,
						"nextTranActionName");
				String tranName = getFieldName(frameHead, "tranName");
				String nextServiceActionName = getFieldName(frameHead,
						"nextServiceActionName");
				if (log.isDebugEnabled())
					log.debug("获取规则处理器参数结束");

				/* PART 4 调用规则处理器 */
				ServiceActionResult result = null;
				try {
					// The rule processor receives the complete message, including its ROOT
					// wrapper, not the unwrapped struct.
					result = imp.execute(busRuleModuleName, busName,
							tranActionName, nextTranActionName, tranModuleName,
							tranName, nextServiceActionName, in);

					// The routing values are replaced by the ones the processor settled on. Of
					// these, only tranName is used later in this method, in the page key.
					busRuleModuleName = result.getBusRuleModuleName();
					tranModuleName = result.getTranModuleName();
					busName = result.getBusName();
					tranActionName = result.getTranActionName();
					nextTranActionName = result.getNextTranActionName();
					tranName = result.getTranName();
					nextServiceActionName = result.getNextServiceActionName();
				} catch (RuleProcessorException e) {
					if (log.isDebugEnabled())
						log.error("规则处理器处理异常" + e);
					// The rule processor's error code and cause are carried into the
					// DispatcherException that is thrown to the caller.
					DispatcherException ext = new DispatcherException(e
							.errCode(), e);
					doError(ext, "");
					throw ext;
				}
				/* PART 5 获取规则处理器处理结果 */
				List list = result.getTranServiceList();

				/* 新打包的代码 */
				CompositeData page = new CompositeData();
				CompositeData root = new CompositeData();
				CompositeData dom = null;
				CompositeData pice = new CompositeData();
				int size = 0;
				
				/* PART 5.1 进行数据拷贝处理 */
				if (log.isDebugEnabled())
					log.error("业务规则中的数据拷贝处理开始...");

				// Collects one struct per DataCopy, keyed by that DataCopy's source, each holding
				// "&"-joined source and target lists.
				CompositeData dataC = new CompositeData();
				try {
					List dataCopyList = result.getDataCopyList();
					String source = "";
					String target = "";
					Iterator it = dataCopyList.iterator();
					while (it.hasNext()) {
						CompositeData cp = new CompositeData();
						DataCopy dc = (DataCopy) it.next();
						Iterator its = dc.getDataCopyItemIterator();
						while (its.hasNext()) {
							DataCopyItem item = (DataCopyItem) its.next();
							// Items are joined with a trailing separator. Items a→x and b→y give
							// source "a&b&" and target "x&y&" before trimming.
							source += item.getSource() + "&";
							target += item.getTarget() + "&";
						}

						// Drops the trailing "&", so "a&b&" becomes "a&b". Each DataCopy needs at
						// least one item; otherwise the string is empty and the end index is -1,
						// which String.substring rejects.
						source = source
								.substring(0, source.length() - 1);
						target = target
								.substring(0, target.length() - 1);
						FieldAttr fa = new FieldAttr(FieldType.FIELD_STRING,
								source.length());
						Field f = new Field(fa);
						f.setValue(source);
						cp.addField("source", f);
						fa = new FieldAttr(FieldType.FIELD_STRING, target
								.length());
						f = new Field(fa);
						f.setValue(target);
						cp.addField("target", f);
						// Both accumulators are reset here so the next DataCopy does not inherit
						// this one's items.
						source = "";
						target = "";
						dataC.addStruct(dc.getSource(), cp);
					}

				} catch (DispatcherException ext) {
					// A DispatcherException during data copy is replaced by ERROR_2015 and logged
					// through doError. It is not rethrown, so packing continues with whatever
					// dataC holds.
					DispatcherException ext1 = new DispatcherException(
					"ERROR_2015");
					doError(ext1, "");
				}
				if (log.isDebugEnabled()) {
					log.debug("处理规则请求的结果开始...");
					log
					.debug("规则请求的结果的SIZE\uff1a\uff1a"
							+ list.size());
				}
				/* PART 6 判断规则处理器的处理结果 */
				if (list == null || list.size() <= 0) {
					// A rule result with no page services fails with ERROR_3003 before any page is
					// built.
					DispatcherException ext = new DispatcherException("ERROR_3003");
					doError(ext, "");
					throw ext;
				}

				/* PART 7 遍历处理结果 */
				size = list.size();
				String pageServiceName = "";
				String moduleName = "";
				String desc = "";
				String layout = "";
				String mindesc = "";
				// Each iteration builds one page service in list order, and all of them are added
				// to the same page and pice objects created above.
				for (int i = 0; i < size; i++) {
					pageServiceName = (String) result.getTranServiceList()
					.get(i);
					desc = result.getTranDescription();
					// An empty layout becomes a single space, which keeps the last segment of the
					// "&"-joined page key non-empty.
					layout = result.getServiceLayout().equals("")?" ":result.getServiceLayout();
					// The result's service map must hold a PageServiceConfig for every name in the
					// service list, because its module name and description are read directly.
					PageServiceConfig pageSC = (PageServiceConfig) result
					.getServiceMap().get(pageServiceName);
					moduleName = pageSC.getModuleName();
					mindesc = pageSC.getDesc();

					/* PART 4 执行主页面组件 */
					try {
						if (log.isDebugEnabled())
							log
							.debug("执行第" + (i) + 1 + "个原子服务开始，服务名称为"
									+ pageServiceName);
						// The page container is built from the module name taken from the result's
						// config together with the page service name.
						dom = sm
						.getPageServiceInstance(request, response,
								moduleName, pageServiceName);
						if (log.isDebugEnabled())
							log
							.debug("第" + (i) + 1 + "个服务容器返回的数据为"
									+ dom);
						/*
						 * PART 5 获取返回信息 判断容器的返回信息 如果该服务容器没有取到值，则抛出异常
						 */
						if (dom == null || dom.size() < 1) {
							if (log.isDebugEnabled())
								log.error("ERROR_3001");
							// A null or empty container fails with ERROR_3001, so updataStatus is
							// never given an empty page.
							DispatcherException ext = new DispatcherException(
							"ERROR_3001");
							doError(ext, "");
							throw ext;
						}
						/* PART 6 更新页面域属性 */
						if (log.isDebugEnabled())
							log.debug("更新页面域属性开始...");
						// Merges the configured control statuses and events into dom's statusInfo
						// and eventInfo arrays before dom is packed.
						dom = updataStatus(result, dom,
								pageServiceName);
						if (log.isDebugEnabled())
							log.debug("更新页面域属性结束");
					} catch (DispatcherException e) {
						if (log.isDebugEnabled())
							log.error("ERROR_3002");
						// Both ERROR_3001 and failures inside updataStatus are logged through
						// doError here and rethrown unchanged.
						doError(e, "");
						throw e;
					}
					/* PART 4 查找页面服务对应的服务名称 */
					if (log.isDebugEnabled())
						log.debug("执行服务配置开始...");
					// The init service is read from the manager's config for this module/page
					// pair, not from the PageServiceConfig held in the rule result.
					PageServiceConfig config = PageServiceManager.getInstance()
					.getPageServiceConfig(moduleName, pageServiceName);
					if (log.isDebugEnabled())
						log.debug("执行服务配置结束");
					String service = config.getInitservice();
					CompositeData cdata = null;
					if (service != null && !service.equals("")) {
						try {
							if (log.isDebugEnabled())
								log.debug("服务请求的数据对应的service的名字:" + service);
							// The rule path passes the full message, with its ROOT wrapper, to the
							// init service.
							cdata = doserver(service, in);
						} catch (DispatcherException e) {

							doError(e, "");
							throw e;
						}
					}
					if (cdata == null) {
						cdata = new CompositeData();
					}

					/* PART 5 打包流程 */
					if (log.isDebugEnabled())
						log.debug("处理" + service + "服务结果开始...");
					CompositeData data = cdata.getStruct("serviceResult");
					Field errormsg = cdata.getField("errormsg");
					Field respid = cdata.getField("respid");
	
					// 添加新的FRAME_HEAD节点
					CompositeData cd = createFreamHead(result);
					// FRAME_HEAD is rebuilt from the rule result, so the client receives the
					// routing values the processor chose, not the ones it sent.
					data.addStruct("FRAME_HEAD", cd);
					// 增加新增子标题
					Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, 20));
					field.setValue(mindesc);
					cd.addField("panelname", field);
					dom.addStruct("data", data);
					// Example key: service "custInfo", tranName "T01", desc "Query", empty layout
					// gives "custInfo&T01&Query& ".
					page.addStruct(pageServiceName + "&" + tranName
							+ "&" + desc + "&" + layout,
							dom);
					if (errormsg != null) {
						page.addField("errormsg", errormsg);
					}
					if (respid != null) {
						page.addField("respid", respid);
					}
					// The same page object is added under "piece" on every iteration, after this
					// iteration's dom has been added to it.
					pice.addStruct("piece", page);

					if (log.isDebugEnabled()) {
						log.debug("处理" + service + "服务结果结束");
					}
				}
				
				/* PART 6 判断pageService的统一调用顺序 */
				if (size > 1) {
					// The explicit call order is packed only when there are two or more page
					// services. A single page has no "order" array.
					root.addArray("order", dolist(list));
				}
				/* PART 6.1 声明datacopy属性 */
				pice.addStruct("datacopy", dataC);
				/* PART 7 将规则节点打包 */
				root.addStruct("page", pice);
				/* PART 7.1 将规则添加到打包的DATA里 */
				root.getStruct("page").addField("rule", creatRule(result));
				/* PART 8 输出信息集合 */
				in = root;
			}
		}
		// Returns the service output for "data", and the freshly packed root for the other types.
		return in;
	}

	/**
	 * 数据结构处理器执行功能
	 * @param serviceID 服务名称
	 * @param data 输入参数
	 * @param dataProcessorName ：调度配置中的结构处理器参数名 (appStructProcessor：用于处理是应用级请求;sysStructProcessor:用于处理是平台级请求)
	 * @return 数据结构处理器执行结果
	 */
	private ServiceResult doService(String serviceID,
										CompositeData data 	,
										String dataProcessorName	) 
	{
		if(log.isDebugEnabled()){
			log.debug("数据结构处理器执行开始，serviceID:["+serviceID+"]");
		}
		// This is replaced by the processor's result; it is returned as-is only if no exception
		// escapes.
		ServiceResult result = new ServiceResult();
		try{
			//根据服务请求的类型获取对应的数据结构处理器服务:appStructProcessor/sysStructProcessor
			String dataStructProcessorName = (String)dispatcherConf.get(dataProcessorName);
			if(log.isDebugEnabled()){
				log.debug("调度配置参数:["+dataProcessorName+"]的值为:["+dataStructProcessorName+"]");
			}
			DataStructProcessorInterface dataStructProcessor = this.getServiceComponent(dataStructProcessorName);
			//调用数据结构处理器
			result = dataStructProcessor.doService(serviceID, data);
			if(log.isDebugEnabled()){
				log.debug("数据结构处理器执行完成.");
			}
		}catch(DispatcherException ext){
			// Any DispatcherException, including ERROR_3015 from a missing component, is replaced
			// by ERROR_4006 with no cause attached. DispatcherException needs no throws clause
			// here, so it is unchecked.
			DispatcherException ext1 = new DispatcherException("ERROR_4006");
			doError(ext1, "");
			throw ext1;
		}
		return result;
	}

	/**
	 * 创建流程异常信息处理操作
	 * @param e 流程异常
	 * @param flag 标志
	 * @return 错误报文
	 */
	private String doError(DispatcherException e, String flag) {
		if(log.isDebugEnabled())
			log.debug("系统级错误打包操作开始,异常信息[" + e.getMessage() + "]");

		// Builds a fixed XML skeleton: dcfs/page/piece with empty body, data, js, event, status
		// and errormsg nodes, plus a respid element.
		StringBuffer str = new StringBuffer();
		// The exception's error code becomes the code attribute. For ERROR_3001 the output ends
		// with <respid code="ERROR_3001" />.
		String respid = e.errCode();
		str.append("<dcfs>").append("<page>").append("<piece>").append(
		"<body><![CDATA[]]>").append("</body>").append(
				"<data><![CDATA[]]>").append("</data>").append("<js>")
				.append("</js>").append("<event>").append("</event>").append(
						"<status>").append("</status>").append(
								"<errormsg><![CDATA[ ]]></errormsg>").append(
				"</piece>").append("</page>").append(
						"<respid code=\"" + respid + "\" />").append("</dcfs>");
		if(log.isDebugEnabled())
			log.debug("系统级错误打包操作结束,打包结果[" + str.toString() + "]");
		return str.toString();

	}

	/**
	 * 数据结构处理器组件获取组件操作
	 * @param dataStructProcessorName 组件名称
	 * @return 数据结构处理器组件
	 */
	private DataStructProcessorInterface getServiceComponent(
			String dataStructProcessorName) 
	{
		if (log.isInfoEnabled())
			log.info("获取服务组件[" + dataStructProcessorName + "]开始");
		ComponentManager componentManager = ComponentManagerGetter
		.getManager();
		// Checks for the component before fetching it, so an unregistered name fails with
		// ERROR_3015 instead of reaching the cast.
		boolean hasService = componentManager
		.containsComponent(dataStructProcessorName);
		if (!hasService) {
			if (log.isDebugEnabled())
				log.debug("服务组件[" + dataStructProcessorName + "]为不存在");
			DispatcherException ext = new DispatcherException("ERROR_3015");
			throw ext;
		}
		// The registered component must implement DataStructProcessorInterface, or this cast
		// fails.
		DataStructProcessorInterface dataStructProcessor = (DataStructProcessorInterface) componentManager
		.getComponent(dataStructProcessorName);
		if (log.isInfoEnabled())
			log.info("获取服务组件[" + dataStructProcessorName + "]结束");
		return dataStructProcessor;
	}

	/**
	 * 打包动作顺序流程
	 * 
	 * @param list
	 *            pageService的调用顺序
	 * @return 打包后的数组
	 */
	private Array dolist(List list) {
		// Copies the page service names into an array in list order, so index i holds the i-th
		// service to call.
		Array array = new Array();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			String name = (String) list.get(i);
			// Each field's length equals its name's length, so the declared size always fits the
			// value.
			Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING, name
					.length()));
			fld.setValue(name);
			array.addField(i, fld);
		}
		return array;
	}

	/**
	 * 打包规则节点
	 * 
	 * @param result
	 *            规则处理器执行结果
	 * @return 域属性rule
	 */
	private Field creatRule(ServiceActionResult result) {
		if (log.isDebugEnabled())
			log.debug("构建返回报文中rule节点开始...");
		String busName = result.getBusName();
		String tranActionName = result.getTranActionName();
		String tranName = result.getTranName();
		String serviceName = result.getServiceActionName();
		String ds=result.getTranDescription();
		String str;
		// With busName set and tranActionName "A", tranName "T", serviceName "S", description "D",
		// this gives "AT~TS^D". With busName empty it gives "T~S^D".
		if (!busName.equals("")) {
			str = tranActionName + tranName + "~" + tranName + serviceName+"^"+ds;
		} else {
			str = tranName + "~" + serviceName+"^"+ds;
		}
		// The field is sized to the exact length of the rule string.
		Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING, str
				.length()));
		fld.setValue(str);
		if (log.isDebugEnabled())
			log.debug("构建返回报文中rule节点结束");
		return fld;
	}

	/**
	 * 这个方法用于打包页面状态域的状态信息
	 * 
	 * @param info
	 *            页面域的状态配置信息
	 * @return 打包后返回的域信息
	 */
	private Array getStArray(CtrlStatusConfig info) {
		// Builds one name/value struct for each StatusItem of a control, in the config's iteration
		// order.
		Array items = new Array();
		Iterator iterator = info.getItems().iterator();
		while (iterator.hasNext()) {
			CompositeData dataItem = new CompositeData();
			// Both fields are declared SIZE long whatever the item's name or value length is.
			Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, SIZE));
			Field value = new Field(new FieldAttr(FieldType.FIELD_STRING, SIZE));
			StatusItem item = (StatusItem) iterator.next();
			name.setValue(item.getName());
			value.setValue(item.getValue());
			dataItem.addField("name", name);
			dataItem.addField("value", value);
			items.addStruct(dataItem);
		}
		return items;
	}

	/**
	 * 打包动作域的事件信息
	 * 
	 * @param info
	 *            页面域的动作域事件配置信息
	 * @return 打包后返回的域信息
	 */
	private Array getEvArray(CtrlEventConfig info) {
		// Mirrors getStArray, but stores each EventItem's action under "action" and its type under
		// "type".
		Array items = new Array();
		Iterator iterator = info.getItems().iterator();
		while (iterator.hasNext()) {
			CompositeData dataItem = new CompositeData();
			Field name = new Field(new FieldAttr(FieldType.FIELD_STRING, SIZE));
			Field value = new Field(new FieldAttr(FieldType.FIELD_STRING, SIZE));
			EventItem item = (EventItem) iterator.next();
			name.setValue(item.getAction());
			value.setValue(item.getType());
			dataItem.addField("action", name);
			dataItem.addField("type", value);
			items.addStruct(dataItem);
		}
		return items;
	}

	/**
	 * 这个方法用于更新页面域的状态和事件信息
	 * 
	 * @param result
	 *            规则处理的结果
	 * @param data
	 *            页面域的状态配置信息
	 * @param name
	 *            某个原子服务的名字
	 * @return 改变后的页面域状态配置信息
	 */
	private CompositeData updataStatus(ServiceActionResult result,
			CompositeData data, String name) {
		// Both status and event configs come from the result's PageServiceConfig for this page
		// service name.
		Map map = result.getServiceMap();
		/* PART 1 取得原子服务的值 */
		PageServiceConfig pageServiceConfig = (PageServiceConfig) map
		.get(name);
		// The container must already carry a statusInfo array, and later an eventInfo array, that
		// this method appends to in place.
		Array sarray = data.getArray("statusInfo");
		List controlConfigs = pageServiceConfig.getStatusList();
		Iterator iterator = controlConfigs.iterator();
		String resultID = "";
		String dataID = "";
		CompositeData dataTemp = null;
		/* PART 2 遍历pageServiceConfig的statuseList,取出控件ID */
		while (iterator.hasNext()) {
			CtrlStatusConfig infoStatus = (CtrlStatusConfig) iterator.next();
			resultID = infoStatus.getControlID();
			int i = 0;
			// size is re-read for every config, so a struct appended for an earlier config can be
			// matched by a later config with the same control ID.
			int size = sarray.size();
			/* PART 3 遍历Data中的statusinfo,取出控件ID */
			for (i = 0; i < size; i++) {
				dataTemp = sarray.getStruct(i);
				dataID = (String) dataTemp.getField("controlID").getValue();
				/* PART 4 匹配控件ID，如果匹配成功,结束循环 */
				if (resultID.equals(dataID)) {
					dataTemp.addArray("statusList", getStArray(infoStatus));
					break;
				}
			}
			/* PART 5 如果没跟已有的控件ID匹配成功，新增一个域 */
			if (i == size) {
				// The new entry is appended to the existing statusInfo array, which changes the
				// container that was passed in.
				CompositeData datas = new CompositeData();
				Field controlID = new Field(new FieldAttr(
						FieldType.FIELD_STRING, SIZE));
				controlID.setValue(resultID);
				datas.addField("controlID", controlID);
				datas.addArray("statusList", getStArray(infoStatus));
				sarray.addStruct(datas);
			}
		}
		/* PART 6 取得原子服务的事件值 */
		sarray = data.getArray("eventInfo");
		// The same match-or-append merge is repeated for events, writing an "eventList" into
		// eventInfo entries.
		controlConfigs = pageServiceConfig.getEventList();
		iterator = controlConfigs.iterator();
		/* PART 7 遍历pageServiceConfig的eventList,取出控件ID */
		while (iterator.hasNext()) {
			CtrlEventConfig infoEvent = (CtrlEventConfig) iterator.next();
			resultID = infoEvent.getControlID();
			int i = 0;
			int size = sarray.size();
			/* PART 8 遍历Data中的eventinfo,取出控件ID */
			for (i = 0; i < size; i++) {
				dataTemp = sarray.getStruct(i);
				dataID = (String) dataTemp.getField("controlID").getValue();
				/* PART 9 匹配控件ID,如果匹配成功,结束循环 */
				if (resultID.equals(dataID)) {
					dataTemp.addArray("eventList", getEvArray(infoEvent));
					break;
				}
			}
			/* PART 10 如果没跟已有的控件ID匹配成功，新增一个域 */
			if (i == size) {
				CompositeData datas = new CompositeData();
				Field controlID = new Field(new FieldAttr(
						FieldType.FIELD_STRING, SIZE));
				controlID.setValue(resultID);
				datas.addField("controlID", controlID);
				datas.addArray("eventList", getEvArray(infoEvent));
				sarray.addStruct(datas);
			}
		}
		// Returns the same container it received, now changed, not a copy built here.
		return data;
	}

	/**
	 * 统一调用服务对外的接口
	 * 
	 * @param serviceName
	 *            服务名字
	 * @param data
	 *            服务入参
	 * @return 兼容报文格式的服务返回信息
	 */
	private CompositeData doserver(String serviceName,CompositeData data) {
		if (log.isDebugEnabled()) {
			log.debug("执行" + serviceName + "服务开始...");
		}
		// Init services always go through the application-level processor, whichever request type
		// led here.
		String dataStructProcessorName = (String)dispatcherConf.get("appStructProcessor");
		DataStructProcessorInterface dataProce = this.getServiceComponent(dataStructProcessorName);
		CompositeData in = new CompositeData();
		String respid = "";
		String errormsg = "";
		try {
			ServiceResult result = dataProce.doService(serviceName, data);
			ServiceResultStatus status = result.status();
			// The processor output is always stored under "serviceResult", even when the status is
			// not SUCCESS.
			in.addStruct("serviceResult",result.getOutput());
			Exception e = result.exception();
			if(!ServiceResultStatus.SUCCESS.equals(status)){
				// The exception message is wrapped in CDATA markers inside the field value, so
				// "bad id" becomes "<![CDATA[bad id]]>".
				errormsg = "<![CDATA[" + e.getMessage() + "]]>";
				Field errorfld = new Field(new FieldAttr(
						FieldType.FIELD_STRING, errormsg.length()));
				errorfld.setValue(errormsg);
				in.addField("errormsg", errorfld);
				// respid is still "" here, so the field is declared length 0 and carries an empty
				// code.
				Field errorCode = new Field(new FieldAttr(
						FieldType.FIELD_STRING, respid.length()));
				errorCode.setValue(respid);
				in.addField("respid", errorCode);
			}
		} catch (DataStructProcessorUtilException e) {
			if (log.isDebugEnabled())
				log.debug("执行服务有误！！！");
			/* 如果执行服务返回异常 */
			DispatcherException ext = new DispatcherException(e
					.errCode(), e);
			// A processor exception is converted with its error code and cause kept, logged
			// through doError, then rethrown.
			doError(ext, "");
			throw ext;
		}

		if (log.isDebugEnabled()) {
			log.debug("执行" + serviceName + "服务结束");
		}
		return in;
	}

	/**
	 * 从CompositeData中取得指定域的域名信息
	 * 
	 * @param data
	 *            入参
	 * @param name
	 *            要取出值的域名
	 * @return 域中的数据值
	 */
	private String getFieldName(CompositeData data, String name) {
		// The field must exist in data; only a null value is mapped to "".
		Field tempField = data.getField(name);
		if (tempField.getValue() != null) {
			return (String) tempField.getValue();
		}
		return "";
	}
	/**
	 * 创建field
	 * @param value 
	 * 		Field的值
	 * @return 新的Field
	 */
	private Field createField(String value){
		// Every FRAME_HEAD field uses the shared length from BasiceGlobal, whatever the value's
		// own length is.
		Field field = new Field(new FieldAttr(FieldType.FIELD_STRING, BasiceGlobal.DispatcherAbleFieldSIZE));
		field.setValue(value);
		return field;
	}
	
	/**
	 * 创建新的FreameHead节点
	 * @param result
	 * 		规则处理器结果对象
	 * @return CompositeData
	 * 		新创建的FreameHead节点
	 */
	private CompositeData createFreamHead(ServiceActionResult result){
		if(log.isDebugEnabled()){
			log.debug("创建返回报文中FreameHead节点开始...");
		}
		String busRuleModuleName = result.getBusRuleModuleName();
		String busName = result.getBusName();
		String tranActionName = result.getTranActionName();
		String nextTranActionName = result.getNextTranActionName();
		String tranModuleName = result.getTranModuleName();
		String tranName = result.getTranName();
		String nextServiceActionName = result.getNextServiceActionName();
		// Holds the seven routing fields that execute reads back from an incoming FRAME_HEAD, so
		// the returned head can be sent back as the next request's FRAME_HEAD.
		CompositeData input = new CompositeData();
		// 重新装配FRAME_HEAD节点
		input.addField("busName", createField(
				busName));
		input.addField("tranActionName", createField(
				tranActionName));
		input.addField("tranModuleName", createField(
				tranModuleName));
		input.addField("nextTranActionName", createField(
				nextTranActionName));
		input.addField("busRuleModuleName", createField(
				busRuleModuleName));
		input.addField("tranName", createField(
				tranName));
		input.addField("nextServiceActionName", createField(
				nextServiceActionName));
		if(log.isDebugEnabled()){
			log.debug("创建返回报文中FreameHead节点结束");
		}
		return input;
	}
	
	/**
	 * 初始化配置信息
	 */
	public void setConfig(Map config) {
		// The map is held by reference, and the "appStructProcessor" and "sysStructProcessor" keys
		// are read from it on every data or init-service call.
		this.dispatcherConf = config;
	}
	
}

/*
 * Handles one request as unpack, validate, deduplicate, run and pack: the body is parsed into
 * CompositeData, validated, and then checked against stored history by ContentManger. A new
 * request goes either to a DispatcherProcess component, whose result is packed into XML, or to a
 * configured Action whose Forward is executed, after which a fixed success envelope is returned. A
 * repeated request gets its stored reply back. Components are resolved by key through the map from
 * setConfig, so setConfig must run before execute. A failure becomes an error envelope carrying
 * the exception's code, and once the session step has begun, the stored reply is blanked.
 */
package com.renribex.framework.controller.dispatcher;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.exception.BaseException;
import com.dc.frame.servlet.Action;
import com.dc.frame.servlet.ActionConfig;
import com.dc.frame.servlet.Forward;
import com.renribex.framework.controller.action.ActionProcess;
import com.renribex.framework.controller.exception.DispatcherException;
import com.renribex.framework.controller.forward.ForwardProcess;
import com.renribex.framework.controller.util.PackXMLAble;
import com.renribex.framework.controller.util.UnPackXML;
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

/**
 * Per-request state lives in instance fields: manger and strID are set during process and read by
 * doError to blank the stored reply.
 */
public class DataDispatcher implements Dispatcher {

	/** 定义日志记录器 */
	private static Log log = LogFactory.getLog(DataDispatcher.class);

	/** 配置文件信息 */
	Map dispatcherConfig;

	// 会话内容管理器引用
	private ContentManger manger;

	// 执行Action操作服务对象
	private ActionProcess actionProcess;
	// 定义请求拆包对象
	private UnPackXML requestToCpd;

	// 执行页面重定向服务对象
	private ForwardProcess forwardProcess;

	// 定义会话返回码
	private String strID = "";

	/**
	 * 调度服务执行接口
	 */
	public String execute(HttpServletRequest request,
			HttpServletResponse response, ServletContext context) {

		// 定义请求类型字符串
		String type = request.getHeader("type");
		if (log.isDebugEnabled()) {
			log.debug("请求类型:" + type);
		}
		// 定义请求返回信息流对象
		String responseData = null;
		// DispatcherException is caught before the general handler; getComponent throws it without
		// a throws clause. Other BaseExceptions keep their own code, and anything else is wrapped
		// as ERROR_3019.
		try {
			// 调用调度请求处理操作
			responseData = process(request, response, context);
			return responseData;
		} catch (DispatcherException e) {
			if (log.isErrorEnabled()) {
				log.error("调度异常信息:[" + e + "]");
			}
			return doError(e, "");
		} catch (Exception e) {
			if (e instanceof BaseException) {
				return doError((BaseException) e, "");
			} else {
				return doError(new DispatcherException("ERROR_3019", e), "");
			}
		}
	}

	/**
	 * 执行调度请求处理操作 该方法为调度服务执行请求处理过程 ，完整操作过程为:请求拆包->数据校验->处理执行返回数据->执行结果组包
	 *
	 * @param request
	 *            请求HttpServletRequest对象
	 * @param response
	 *            返回HttpServletResponse对象 *
	 */
	private String process(HttpServletRequest request,
			HttpServletResponse response, ServletContext context) {

		if (log.isInfoEnabled()) {
			log.info("调度开始执行");
		}
		// 定义请求类型字符串
		String type = request.getHeader("type");
		if (log.isDebugEnabled()) {
			log.debug("请求类型:" + type);
		}

		// No session step yet for this request: doError leaves the stored replies alone until then.
		manger = null;
		// 获得调度请求拆包服务
		requestToCpd = (UnPackXML) getComponent("UnPackXML");
		if (log.isDebugEnabled()) {
			log.debug("调度拆包操作开始...");
		}
		// 定义CompositeData类型对象
		CompositeData data = null;
		// The IOException branch also covers a failure of request.getInputStream. Either way the
		// client gets ERROR_3009 and no session step runs.
		try {
			// 执行拆包操作
			data = requestToCpd.streamToComps(request.getInputStream());
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("调度拆包操作出错...\n 拆包后结果:[" + data
						+ "]");
			}
			DispatcherException ext = new DispatcherException("ERROR_3009", e);
			return doError(ext, "");
		}
		if (log.isDebugEnabled()) {
			log.debug("调度拆包结束...\n 拆包后结果:[" + data + "]");
		}
		// 校验拆包后信息是否输入有误
		if (log.isDebugEnabled()) {
			log.debug("数据校验开始...");
		}
		DataValidateManager manager = new DataValidateManagerImpl();
		// 获得ValidateResult 类校验对象
		ValidateResult vr = manager.validateData(data);
		// Invalid data stops here with ERROR_3014, before ContentManger is touched, so no stored
		// reply is blanked.
		if (!vr.isValidateResultStatus()) {
			if (log.isDebugEnabled()) {
				log.debug("数据校验失败！");
			}
			DispatcherException ext = new DispatcherException("ERROR_3014");
			return doError(ext, "");
		} else {
			if (log.isDebugEnabled()) {
				log.debug("数据校验成功");
			}
		}
		// 处理请求对象ID显现业务开始
		if (log.isDebugEnabled()) {
			log.debug("会话管理开始");
		}
		// 获得会话内容管理器
		manger = ContentManger.getInstance();
		// 请求会话内容管理,返回值第一个字符为 f 或 n 时,请求数据与历史请求不相同
		strID = manger.requestContent(request, data.toString());
		String tag = strID.substring(0, 1);
		String xmlString = "";
		if (tag.equalsIgnoreCase("f") || tag.equalsIgnoreCase("n")) {
			if (log.isDebugEnabled()) {
				log.debug("与历史请求数据不同");
			}
			// 获取数据映射文件
			ActionConfig config = ActionConfig.getInstance();
			// 获取Action名称
			String actionName = getActionName(request);
			// 根据名称获取对应Action
			Action action = config.getAction(actionName);
			// A null or empty class name sends the request to the DispatcherProcess component
			// instead of an Action; only that route packs a CompositeData result.
			String actionClass = action.getClassName();
			// actionClass为空时调用调度特殊处理操作，否则执行Action
			if (actionClass == null || "".equals(actionClass)) {
				if (log.isDebugEnabled()) {
					log.debug("调用调度特殊处理操作开始");
				}
				DispatcherAble dispatcherAble = (DispatcherAble) getComponent("DispatcherProcess");
				// 调度特殊处理操作接口响应信息流
				CompositeData responseData = dispatcherAble.execute(data, request, response,
						type);
				if (log.isDebugEnabled()) {
					log
							.debug("调用调度特殊处理操作结束，执行结果：[" + responseData + "]");
				}
				if (log.isDebugEnabled()) {
					log.debug("执行结果组包操作开始");
				}

				// The packed XML becomes xmlString, which is stored under strID below unless the
				// action name is ins.
				xmlString = pack(responseData, request, response);
				if (log.isDebugEnabled()) {
					log.debug("执行结果组包操作结束，组包结果:["
							+ xmlString + "]");
				}
			} else {
				// 获得ActionProcess执行服务对象
				actionProcess = (ActionProcess) getComponent("ActionProcess");
				Forward fw = null;
				if (log.isDebugEnabled()) {
					log.debug("执行action 操作开始...");
				}
				fw = actionProcess.execute(config, action, data, request,
						response);
				if (log.isDebugEnabled()) {
					log.debug("执行action 操作结束...");
				}
				// 没有跳转页面时使用默认跳转 sys_frame_remote
				if (fw == null) {
					fw = config.getForward("sys_frame_remote");
				}
				// 获得页面跳转服务对象
				forwardProcess = (ForwardProcess) getComponent("ForwardProcess");
				if (log.isDebugEnabled()) {
					log.debug("执行跳转操作开始...");
				}
				// 执行页面跳转操作
				forwardProcess.forward(fw, request, response, context);
				if (log.isDebugEnabled()) {
					log.debug("执行跳转操作结束...");
				}
				// The Action route returns this fixed envelope with code 00000 right after
				// forwarding. It therefore never reaches the responseContent step, and nothing is
				// stored for it.
				return new String(
						"<dcfs><page><piece><body><![CDATA[]]></body><data><![CDATA[]]></data><js></js><event></event><status></status><errormsg><![CDATA[ ]]></errormsg></piece></page><respid code=\"00000\"/></dcfs>");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("与历史请求数据相同");
			}
			// Drops the one-character tag. What remains is returned as the reply without running
			// any action.
			xmlString = strID.substring(1, strID.length());
		}
		// 非 ins 请求时保存本次返回结果
		String actionName = getActionName(request);
		// This runs for both new and repeated requests, so a repeated reply is written back under
		// its strID.
		if (!actionName.equals("ins")) {
			// 将xmlString与strID所对应的数据请求结果相关联
			manger.responseContent(strID, xmlString);
		}
		return xmlString;
	}

	/**
	 * 根据调度服务处理返回结果封包 将调度服务处理后的CompositeData类型数据流组包为XML文本格式信息流 并返回XML文本格式信息流
	 *
	 * @param data
	 *            调度服务处理后CompositeData数据
	 * @return String 组包后String类型数据
	 */
	private String pack(CompositeData data, HttpServletRequest request,
			HttpServletResponse response) {
		// The same type header that process read is handed to the packer along with the data.
		if (log.isDebugEnabled()) {
			log.debug("组包开始...");
		}
		// 获得调度服务组包对象
		PackXMLAble act = (PackXMLAble) getComponent("PackXML");
		// 调用组包操作，获得返回信息字符流
		String rxml = act.composToXMl(data, request.getHeader("type"));

		if (log.isDebugEnabled()) {
			log.debug("组包结束...\n 组包后信息:[" + rxml + "]");
		}
		return rxml;
	}

	/**
	 * 获得Action调用的Action代号
	 *
	 * @param request
	 *            请求HttpServletRequest对象
	 * @return Action调用的Action代号
	 */
	private String getActionName(HttpServletRequest request) {
		// 得到ServletPath数据流
		String path = request.getServletPath();
		// Strips the leading character and everything from the first dot on: /query.do gives
		// query, /a.b.c gives a, and /query gives query.
		if (log.isInfoEnabled()) {
			log.info("ServletPath=" + path);
		}
		// 查找字符"."的索引号
		int dotIndex = path.indexOf('.');
		// 索引号大于0表示第一个字符之后存在"."字符
		if (dotIndex > 0) {
			// 从第二个字符开始获得到"."字符之前的所有字符
			return path.substring(1, dotIndex);
		} else {
			// 从第二个字符开始至字符结束获得字符
			return path.substring(1);
		}
	}

	/**
	 * 系统级错误打包操作
	 *
	 * @param e
	 *            异常对象
	 * @param flag
	 *            标志,为"packerr"时不置空会话对应的返回内容
	 * @return String 组包后String类型数据
	 */
	private String doError(BaseException e, String flag) {

		if (log.isDebugEnabled()) {
			log.debug("系统级错误打包操作开始,异常信息["
					+ e.getMessage() + "]");
		}

		// flag 不为 packerr 时，将会话对应的返回内容置空
		if (!flag.equals("packerr") && manger != null) {
			// Every call in this class passes an empty flag, so once the session step has started,
			// the reply stored under strID is replaced with an empty string.
			manger.responseContent(strID, "");
		}
		StringBuffer str = new StringBuffer();
		// 获的错误代码字符
		String respid = e.errCode();
		// Same envelope shape as the success reply in process, with the exception's error code in
		// respid.
		str
				.append("<dcfs><page><piece><body><![CDATA[]]></body><data><![CDATA[]]></data><js></js><event></event><status></status><errormsg><![CDATA[ ]]></errormsg></piece></page><respid code=\""
						+ respid + "\" /></dcfs>"); // 组包返回错误代码
		if (log.isDebugEnabled()) {
			log.debug("系统级错误打包操作结束,打包结果[" + str.toString()
					+ "]");
		}
		return str.toString();
	}

	/**
	 * 根据初始化参数，获取对应调度服务功能组件实例对象
	 *
	 * @param initParam
	 *            参数名称
	 * @return 调度服务功能组件实例对象
	 */
	private Object getComponent(String initParam) {
		// Requires setConfig to have supplied a map with initParam as a key. The value is the
		// component name looked up in the shared ComponentManager.
		if (log.isDebugEnabled()) {
			log.debug("根据参数名称:[" + initParam + "]，获取对象实例开始");
		}
		// 根据调度服务配置文件获得调度服务功能组件名称
		String name = (String) this.dispatcherConfig.get(initParam);
		// 获取组件容器
		ComponentManager componentManager = ComponentManagerGetter
				.getManager();
		// 判断根据组件名称该服务组件是否存在
		boolean hasService = componentManager.containsComponent(name);
		// A missing component fails with ERROR_3017, which execute turns into an error envelope.
		if (!hasService) {

			if (log.isDebugEnabled()) {
				log.debug("服务组件[" + name + "]为不存在");
			}
			DispatcherException ext = new DispatcherException("ERROR_3017");
			throw ext;
		}
		// 返回组件容器中对应组件对应实例对象
		return componentManager.getComponent(name);

	}

	/**
	 * 调度服务配置文件注入接口具体实现
	 */
	public void setConfig(Map config) {
		// Stores the map by reference; each later getComponent call reads it.
		dispatcherConfig = config;
	}
}

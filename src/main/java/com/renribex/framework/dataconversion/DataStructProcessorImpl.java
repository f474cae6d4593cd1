/*
 * Looks up the component registered under the service ID in the node's component manager, runs it
 * as a Security service on the given data, and returns its ServiceResult unchanged.
 */
package com.renribex.framework.dataconversion;

import com.dc.eai.component.ComponentManager;
import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;
import com.renribex.framework.dataconversion.exception.DataStructProcessorUtilException;
import com.renribex.framework.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据结构处理器: 执行本节点上以服务名注册的服务组件(Security),返回其执行结果
 */
public class DataStructProcessorImpl implements DataStructProcessorInterface
{
	private static Log log = LogFactory.getLog(DataStructProcessorImpl.class);

	/**
	 * 服务未注册时抛出 ERROR_3017
	 */
	public ServiceResult doService(String serviceId, CompositeData data)
	{
		ComponentManager componentManager = ComponentManagerGetter.getManager();
		// Checking before the lookup turns an unregistered service ID into the coded error
		// ERROR_3017.
		if (!componentManager.containsComponent(serviceId))
		{
			if (log.isDebugEnabled())
				log.debug("服务组件[" + serviceId + "]不存在");
			throw new DataStructProcessorUtilException("ERROR_3017");
		}
		// A registered component that is not a Security fails here with ClassCastException rather
		// than a coded error.
		Security service = (Security) componentManager.getComponent(serviceId);
		if (log.isDebugEnabled())
			log.debug("执行服务[" + serviceId + "],入参:[" + data + "]");
		ServiceResult result = service.execute(data);
		if (log.isDebugEnabled())
			log.debug("服务[" + serviceId + "]执行结束,状态:[" + result.status() + "]");
		return result;
	}
}

package com.renribex.framework.dataconversion;

import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;

/**
 * 数据结构处理器接口
 */
public interface DataStructProcessorInterface
{
	/**
	 * 执行serviceId对应的服务
	 * 
	 * @param serviceId
	 *            服务名称
	 * @param data
	 *            服务入参
	 * @return 服务的输出、状态和异常
	 */
	public ServiceResult doService(String serviceId, CompositeData data);
}

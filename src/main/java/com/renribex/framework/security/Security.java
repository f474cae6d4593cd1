/*
 * Contract for an encryption service: execute processes a CompositeData, and getConfig exposes the
 * service configuration.
 */
package com.renribex.framework.security;

import com.dc.eai.config.ServiceConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.service.ServiceResult;

/**
 * 加解密服务接口类
 */
public interface Security
{

	public ServiceResult execute(CompositeData data);

	public ServiceConfig getConfig();
}

package com.renribex.framework.validity;

import com.dc.eai.data.CompositeData;

/**
 * 请求数据校验接口
 */
public interface DataValidateManager
{
	/**
	 * 校验拆包后的请求数据
	 * 
	 * @param data
	 *            请求数据
	 * @return 校验结果
	 */
	public ValidateResult validateData(CompositeData data);
}

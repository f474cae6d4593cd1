/*
 * Defines a framework exception for device communication errors, keyed by an error code.
 */
package com.renribex.framework.security.adapter;

import com.dc.exception.BaseException;
import com.dc.util.Message;

/*
 * @功能: 安全机异常转换
 */
public class SecurityTCPException extends BaseException {

	private static final long serialVersionUID = 1L;
	
    private static Message msg = Message.getInstance(SecurityTCPException.class);

	/**
	 * 构造函数
	 * @param errCode
	 */
	public SecurityTCPException(String errCode) {
		super(errCode);
	}
	
	/**
	 * 构造函数
	 * @param errCode
	 * @param e
	 */
	public SecurityTCPException(String errCode, Throwable e) {
		// Message text for errCode comes from this class's Message instance, and addScene attaches
		// the cause under the same code.
		super(errCode, msg.getMessage(errCode));
		this.addScene(errCode, e);
	}

}

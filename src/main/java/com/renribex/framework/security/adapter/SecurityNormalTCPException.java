/*
 * Defines a framework exception keyed by an error code; the two-argument form also resolves
 * message text and records the cause.
 */
package com.renribex.framework.security.adapter;

import com.dc.exception.BaseException;
import com.dc.util.Message;

public class SecurityNormalTCPException extends BaseException {

	private static final long serialVersionUID = 1L;

    private static Message msg = Message.getInstance(SecurityNormalTCPException.class);
	
	
    /**
     * 构造函数
     * @param errCode
     */
    public SecurityNormalTCPException(String errCode) {
        super(errCode);
    }

    /**
     * 构造函数
     * @param errCode
     * @param e
     */
    public SecurityNormalTCPException(String errCode, Throwable e) {
        // Message text for errCode comes from this class's Message instance; addScene stores the
        // cause under that code.
        super(errCode, msg.getMessage(errCode));
        this.addScene(errCode, e);
    }


}

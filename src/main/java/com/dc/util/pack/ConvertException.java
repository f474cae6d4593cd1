/*
 * A conversion error whose message text is looked up by error code through a Message instance tied
 * to this class.
 */
package com.dc.util.pack;

import com.dc.exception.BaseException;
import com.dc.util.Message;

public class ConvertException extends BaseException {
    private static final Message msg = Message.getInstance(ConvertException.class);

    public ConvertException(String errCode)    {
        super(errCode, msg.getMessage(errCode));
    }
}

package com.dc.util.pack;

import com.dc.exception.BaseException;
import com.dc.util.Message;

public class ConvertException extends BaseException {
    static Class convertExceptionClass;
    /**
     * The class is looked up once during static initialisation to select the message source. A
     * ClassNotFoundException is rethrown as NoClassDefFoundError.
     */
    private static final Message msg = Message.getInstance(convertExceptionClass == null ? (convertExceptionClass = classForName("com.dc.util.pack.ConvertException")) : convertExceptionClass);

    public ConvertException(String errCode)    {
        // The message text is looked up by error code.
        super(errCode, msg.getMessage(errCode));
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}

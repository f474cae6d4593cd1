/*
 * Writes one debug line after an advised method returns normally. It reads none of the return
 * value, method, arguments or target, and changes none of them.
 */
package com.renribex.framework.controller.dispatcher.aop.afterdispatcher;

import com.dc.eai.aop.AfterReturningAdvice;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppDispatchAfterInterceptor implements AfterReturningAdvice {
    // 输出调试信息
    private static Log log = LogFactory.getLog(AppDispatchAfterInterceptor.class);

    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) {
        if (log.isDebugEnabled()) {
            log.debug("---AfterReturningAdvice.afterReturning()开始执行！！---");
        }
    }

}

/*
 * Around-interceptor for dispatch calls that logs the target and the result type at debug level,
 * passes the call straight through with proceed, and returns the target's value unchanged. An
 * Exception from the target is logged and rethrown as it is.
 */
package com.renribex.framework.controller.dispatcher.aop.invokedispatcher;

import com.renribex.framework.controller.dispatcher.DispatcherAble;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppDispatchInterceptor implements MethodInterceptor {

    // 输出调试信息
    private static Log log = LogFactory.getLog(AppDispatchInterceptor.class);

    public Object invoke(MethodInvocation invocation) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("******** dispatch 拦截器开始执行 ****************");
            log.debug("  拦截器: " + invocation.toString());
        }
        final Object retVal;
        String compName = "";
        try {
            // The target object must implement DispatcherAble. Otherwise the cast throws
            // ClassCastException, which the catch below logs and rethrows before proceed runs.
            DispatcherAble targetclass =
                (DispatcherAble) invocation.getThis();
            if (log.isDebugEnabled()) {
                log.debug("获取当前拦截的对象：" + targetclass);
                log.debug("被拦截的组件名称：" + compName);
            }

            retVal = invocation.proceed();
            if (log.isDebugEnabled()) {
                log.debug("被拦截方法返回的对象" + (retVal != null ? retVal.getClass() : null));
            }
            
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("被拦截方法抛出异常" + e);
            }
            throw e;
        }
        return retVal;
    }
}

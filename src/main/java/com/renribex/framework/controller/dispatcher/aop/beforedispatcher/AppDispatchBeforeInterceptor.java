/*
 * Before-advice that only writes a debug line when an advised method is about to run. It ignores
 * the method, arguments and target, and never stops the call from going ahead.
 */
package com.renribex.framework.controller.dispatcher.aop.beforedispatcher;

import com.dc.eai.aop.MethodBeforeAdvice;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description: 控制器方法执行前的advice
 * 此拦截类在配置的情况下，在请求到达任何控制器组件中的方法之前都会被执行，所以慎用
 * </p>
 */
public class AppDispatchBeforeInterceptor implements MethodBeforeAdvice {
    // 输出调试信息
    private static Log log = LogFactory.getLog(AppDispatchBeforeInterceptor.class);

    public void before(Method method, Object[] args, Object target) {
        if (log.isDebugEnabled()) {
            log.debug("---BeforeAdvice.before()开始执行！！---");
        }
    }

}

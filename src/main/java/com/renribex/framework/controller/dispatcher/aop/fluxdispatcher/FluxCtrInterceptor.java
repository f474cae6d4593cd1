/*
 * Wraps a service call in flow control. It reads the service id from the first argument's
 * ROOT/APP_HEAD struct, asks ResourceManager.apply for a slot under that id, runs the target, and
 * then hands the slot back with ResourceManager.release. Every granted slot is paired with a
 * release, both after a normal return and, in the catch block, after a thrown Exception. Failures
 * surface as FluxException codes: ERROR_7001 when apply throws, ERROR_7000 when apply refuses, and
 * ERROR_7002 when release refuses.
 */
package com.renribex.framework.controller.dispatcher.aop.fluxdispatcher;

import com.dc.eai.data.CompositeData;
import com.renribex.framework.flux.exception.FluxException;
import com.renribex.framework.flux.resource.ResourceManager;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description: 流量控制入口类
 * </p>
 */
public class FluxCtrInterceptor implements MethodInterceptor {
    private static Log log = LogFactory.getLog(FluxCtrInterceptor.class);

    /**
     * 流量控制拦截器
     */
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("**************** 流量控制拦截器开始执行 ****************");
            log.debug("  拦截器: " + invocation.toString());
        }
        final Object retVal;
        String compName = "";
        // The flag holds the apply result and later the release result. It stays false until a
        // slot is granted, and the catch block relies on that to decide whether anything must be
        // released.
        boolean flag = false;
        CompositeData in = new CompositeData();

        try {
            in = (CompositeData) invocation.getArguments()[0];
            compName = in.getStruct("ROOT").getStruct("APP_HEAD").getField("service_id").strValue();

            if (log.isInfoEnabled()) {
                log.info("执行流量控制申请资源开始......");
            }
            try {
            	if(compName!=null && !compName.equals("")){
            		if (log.isInfoEnabled()) {
            			log.info("执行申请资源"+compName+"开始...");
            		}
                    flag = ResourceManager.apply(compName,in);
            	}else{
            		log.info("服务名为空，不进行流量控制...");
            		// With no service id the call runs without throttling. Setting the flag to
            		// true also lets the later release check pass without calling release.
            		flag = true;
            	}
            }
            catch (Exception e) {
                if (log.isInfoEnabled()) {
                    log.info("流量控制申请异常...");
                }
                // The exception raised by apply is dropped here, so callers see only the code
                // ERROR_7001.
                FluxException fluxexception = new FluxException("ERROR_7001");
                throw fluxexception;
            }
            if (!flag) {
                if (log.isInfoEnabled()) {
                    log.info("流量拒绝...");
                }
                FluxException fluxexception = new FluxException("ERROR_7000");
                throw fluxexception;
            }
            else {
                if (log.isInfoEnabled()) {
                    log.info("执行流量控制申请资源结束...");
                }
            }
            // The target runs only after a slot was granted or flow control was skipped.
            retVal = invocation.proceed();
            if (log.isDebugEnabled()) {
                log.debug("流量控制其被拦截方法返回的对象" + (retVal != null ? retVal.getClass() : null));
            }
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("流量控制其被拦截方法抛出异常" + e);
            }
            // A slot taken before the target threw is given back, or failed calls would use up
            // the service's limit for good.
            if (flag && compName != null && !compName.equals("")) {
                ResourceManager.release(compName, in);
            }
            throw e;
        }

        if (log.isDebugEnabled()) {
            log.info("流量控制释放资源开始...");
        }
        if(compName!=null &&!compName.equals("")){
        	flag = ResourceManager.release(compName,in);
        }else{
        	log.info("服务名为空，不进行流量释放...");
        }

        // For an empty service id the flag is still true from the apply step. If release refuses,
        // ERROR_7002 is thrown, and the target's result is lost even though the target already
        // ran.
        if (!flag) {
            if (log.isInfoEnabled()) {
                log.info("流量控制释放资源异常...");
            }
            FluxException fluxexception = new FluxException("ERROR_7002");
            throw fluxexception;
        }
        else {
            if (log.isDebugEnabled()) {
                log.info("流量控制释放资源结束...");
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("****************  流量控制拦截器执行完毕 ****************");
        }
        return retVal;
    }
}

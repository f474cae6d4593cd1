/*
 * Startup loader for the dispatcher. Each load call creates a new DispatcherImpl and logs the load
 * at debug level.
 */
package com.renribex.framework.controller.dispatcher.dispatcherload;

import com.dc.eai.component.Loader;
import com.renribex.framework.controller.dispatcher.DispatcherImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description: 启动时加载平台处理类
 * </p>
 */
public class APPDispatcherLoader implements Loader {

    // 输出调试信息
    private static Log log = LogFactory.getLog(APPDispatcherLoader.class);

    /**
     * 加载规则处理器的处理类
     */
    public Object load() {
        if (log.isDebugEnabled()) {
            log.debug("规则处理器处理类加载...");
        }
        return new DispatcherImpl();
    }

}

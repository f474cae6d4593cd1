/*
 * Each load call builds and returns a new AppDispatchAfterInterceptor.
 */
package com.renribex.framework.controller.dispatcher.aop.afterdispatcher;

import com.dc.eai.component.Loader;

public class AppDispatchAfterLoader implements Loader {
    public Object load() {
        return new AppDispatchAfterInterceptor();
    }

}

/*
 * Each load call returns a new AppDispatchBeforeInterceptor to the component loader.
 */
package com.renribex.framework.controller.dispatcher.aop.beforedispatcher;

import com.dc.eai.component.Loader;

public class AppDispatchBeforeLoader implements Loader {
    public Object load() {
        return new AppDispatchBeforeInterceptor();
    }
}

/*
 * Each load call returns a new AppDispatchInterceptor for the component loader.
 */
package com.renribex.framework.controller.dispatcher.aop.invokedispatcher;

import com.dc.eai.component.Loader;

public class AppDispatchInterceptorLoader implements Loader {
    public Object load() {
        return new AppDispatchInterceptor();
    }

}

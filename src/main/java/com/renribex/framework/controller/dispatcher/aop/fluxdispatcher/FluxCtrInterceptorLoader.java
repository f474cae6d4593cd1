/*
 * Each load call returns a new FluxCtrInterceptor for the component loader.
 */
package com.renribex.framework.controller.dispatcher.aop.fluxdispatcher;

import com.dc.eai.component.Loader;

public class FluxCtrInterceptorLoader implements Loader {
    public Object load() {
        return new FluxCtrInterceptor();
    }

}

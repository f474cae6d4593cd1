/*
 * Returns a new SecurityDispatch configured with the "urn:obj:securitydispatcher" product from
 * urn-conf.xml, which is read through the thread's context class loader on each load call. The
 * dispatcher is built with its no-argument constructor, and the config is applied afterwards
 * through setConfig.
 */
package com.renribex.framework.security.loader;

import com.dc.eai.component.Loader;
import com.dc.eai.config.NormalDispatchConfig;
import com.dc.eai.load.support.LoadHelper;
import com.dc.xml.loading.LoadResult;
import com.renribex.framework.security.dispatcher.SecurityDispatch;

import java.util.HashMap;

public class SecurityDispatcherLoader implements Loader{
  public SecurityDispatcherLoader() {

  }
  
  public Object load(){
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    LoadResult parts = LoadHelper.load(cl.getResource("urn-conf.xml"),
          cl);

    HashMap products = parts.products;
    NormalDispatchConfig dispatchConfig = (NormalDispatchConfig)products.get("urn:obj:securitydispatcher");
    
    SecurityDispatch dispatcher = new SecurityDispatch();
    dispatcher.setConfig(dispatchConfig);
    return dispatcher;   
  }
  
}

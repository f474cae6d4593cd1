/*
 * Reads urn-conf.xml through the thread's context class loader and returns a SecurityConnector
 * built from its "urn:obj:connector" adapter config; each load call reads the file again and
 * creates a new connector.
 */
package com.renribex.framework.security.loader;

import com.dc.eai.component.Loader;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.load.support.LoadHelper;
import com.dc.xml.loading.LoadResult;
import com.renribex.framework.security.adapter.SecurityConnector;

import java.util.HashMap;

public class SecurityConnectorLoader implements Loader{
  public SecurityConnectorLoader() {

  }
  
  public Object load(){
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    LoadResult parts = LoadHelper.load(cl.getResource("urn-conf.xml"),
          cl);

    HashMap products = parts.products;
    AdapterConfig adapterConfig = (AdapterConfig)products.get("urn:obj:connector");
    SecurityConnector connector = new SecurityConnector(adapterConfig);
    return connector;   
  }
  
}

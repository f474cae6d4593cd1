/*
 * Creates the security service named in urn-conf.xml. The "urn:obj:serviceconfig" product gives
 * the implementation class name, which is loaded by reflection, instantiated as a Normalsecurity
 * and then handed that config.
 */
package com.renribex.framework.security.loader;

import com.dc.eai.component.Loader;
import com.dc.eai.config.ExtendServiceConfig;
import com.dc.eai.load.support.LoadHelper;
import com.dc.exception.SystemException;
import com.dc.xml.loading.LoadResult;
import com.renribex.framework.security.Normalsecurity;

import java.util.HashMap;

public class SecurityLoader implements Loader{
  public SecurityLoader() {

  }
  
  public Object load(){
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    LoadResult parts = LoadHelper.load(cl.getResource("urn-conf.xml"),
          cl);

    HashMap products = parts.products;
    ExtendServiceConfig serviceConfig = (ExtendServiceConfig) products.get("urn:obj:serviceconfig");
    String className = serviceConfig.getImplClassName();
    
    Normalsecurity service = null;
    try{
      // Any failure, including a class that is not a Normalsecurity subclass, is rethrown as a
      // SystemException with the "load_security_error" code.
      service = (Normalsecurity) Class.forName(className).newInstance();
    }catch(Exception e){
      throw new SystemException("load_security_error", e);
    }
    service.setConfig(serviceConfig);
    return service;   
  }
}

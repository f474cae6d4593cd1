/*
 * Loader that hands out a new GetKeyStore on every load call without reading any configuration.
 */
package com.renribex.framework.security.loader;

import com.dc.eai.component.Loader;
import com.renribex.framework.security.GetKeyStore;

public class GetKeyStoreLoader implements Loader {
  public GetKeyStoreLoader() {

  }

  public Object load() {
    GetKeyStore producer = new GetKeyStore();
    return producer;
  }
}

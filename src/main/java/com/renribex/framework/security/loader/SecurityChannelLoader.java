/*
 * Assembles a TraditionalChannel from urn-conf.xml. The "urn:obj:channelconfig" product becomes
 * the channel config, and every transaction product is added to it. The "urn:obj:special" product
 * is then wired in as the channel's special process, using the same config.
 */
package com.renribex.framework.security.loader;

import com.dc.eai.channel.traditional.TraditionalChannel;
import com.dc.eai.component.Loader;
import com.dc.eai.config.ChannelConfig;
import com.dc.eai.config.TranConfig;
import com.dc.eai.load.support.LoadHelper;
import com.dc.xml.loading.LoadResult;
import com.renribex.framework.security.special.SecurityChannelProcess;

import java.util.HashMap;
import java.util.Iterator;

public class SecurityChannelLoader implements Loader{
  public SecurityChannelLoader() {

  }

  public Object load() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    LoadResult parts = LoadHelper.load(cl.getResource("urn-conf.xml"),
          cl);

    HashMap products = parts.products;
    Object cc = products.get("urn:obj:channelconfig");
    System.out.println("channnelconfig:"+cc);
    ChannelConfig channelConfig = (ChannelConfig)cc;

    Iterator it = products.keySet().iterator();

    while (it.hasNext()) {
      String name = (String) it.next();
      // The prefix "urn:obj:tran_" is 13 characters long, so a key such as "urn:obj:tran_1001"
      // matches and its TranConfig is added to the channel config.
      if (name.substring(0, 13).equals("urn:obj:tran_")) {
        TranConfig tranConfig = (TranConfig) products.get(name);
        channelConfig.addTran(tranConfig);
      }
    }    

    TraditionalChannel channel = new TraditionalChannel();
    channel.setConfig(channelConfig);

    // Receives the same ChannelConfig object as the channel, so it sees the transactions added
    // above.
    SecurityChannelProcess specialProcess = (SecurityChannelProcess)parts.getProduct("urn:obj:special");
    specialProcess.setConfig(channelConfig);
    channel.setSpecialProcess(specialProcess);

    return channel;
  }
}

/*
 * Holds HSM settings in one lazily created shared instance: a name, a description and a map of
 * named string properties. Readers such as HsmMessages fetch properties by key, so the properties
 * must be set before they are read.
 */
package com.renribex.framework.security.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HSMConfig {

    private static Log log = LogFactory.getLog(HSMConfig.class);
    
    /**
     * Keys such as "cmd", "pik" and "beginindex" are read by HsmMessages. getHSMProperty on an
     * absent key throws NullPointerException, because toString is called on the null lookup
     * result.
     */
    private Map config = new HashMap();
    private String hsmname=null;
    private String description=null;
    private static HSMConfig instance=null;
    
    public static HSMConfig getInstance()
    {
        if(instance==null)
        {
            instance=new HSMConfig();
        }
        return instance;
    }
    
    /**
     * set the description
     * 
     * @param des
     */
    public void setHSMDescription(String des) {
        this.description = des; 
    }
    
    /**
     * get the description
     * 
     * @return
     */
    public String getHSMDescription(){
        return this.description;
    }
    
    /**
     * set the name
     * 
     * @param name
     */
    public void setHSMName(String name){
        this.hsmname=name;
    }
    
    /**
     * get the hsm name
     * 
     * @return
     */
    public String getHSMName(){
        return this.hsmname;
    }
    
    public void setHSMProperty(String key,String value){
        config.put(key,value);
    }
    
    public String getHSMProperty(String key){        
        return config.get(key).toString();
    }
}

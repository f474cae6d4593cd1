/*
 * Contract for turning a CompositeData into an XML string, with setConfig supplying the settings
 * map first.
 */
package com.renribex.framework.controller.util;

import com.dc.eai.data.CompositeData;

import java.util.Map;

/**
 * 
 * description: xml组包接口
 * 
 */
public interface PackXMLAble {
    public String composToXMl(CompositeData data, String type);

    public void setConfig(Map config);
}

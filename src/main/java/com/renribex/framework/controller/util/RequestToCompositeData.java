/*
 * Contract for reading a request stream into a CompositeData, which can fail with a dom4j
 * DocumentException, and for getting the request as a string.
 */
package com.renribex.framework.controller.util;

import com.dc.eai.data.CompositeData;

import java.io.InputStream;

import org.dom4j.DocumentException;

/**
 * @description 请求字符串和返回字符串与复合数据互转接口
 */
public interface RequestToCompositeData {

    /**
     * 请求字符串转为平台内部组包对象
     * 
     * @param reader
     * @return CompositeData
     */
    public CompositeData streamToComps(InputStream reader)
                throws DocumentException;

    public String getRequestString();
}

/*
 * Declares a single operation that turns an input stream into an UnPackBean.
 */
package com.renribex.framework.controller.util;

import com.dc.frame.communicate.pack.UnPackBean;

import java.io.InputStream;

public interface UnPackXMLWithBean
{
public UnPackBean unpack(InputStream is);
}

/*
 * Answers IFieldFilter.contains from a resource bundle named after this class, where each key is a
 * field name and each value is a semicolon-separated list of service strings. A field passes
 * through for a service when the service string equals one list entry, ignoring case. A missing
 * bundle, key or argument yields false instead of an error.
 */
package com.renribex.framework.security.impl;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class JNBFieldFilter implements IFieldFilter 
{
	  //---------private constants----------------------------
	  private final static Log LOGGER = LogFactory.getLog(JNBFieldFilter.class);
	  //---------private member variables---------------------
	  private ResourceBundle boundle = null;
	  //---------------------------------------------------------
	  /**
	   * Default Constructor.
	   */
	  JNBFieldFilter()
	  {
	    try 
	    {
	      // If loading fails, the error is only logged at debug level and boundle stays null, so
	      // contains returns false for every field.
	      boundle = ResourceBundle.getBundle("com.renribex.framework.security.impl.JNBFieldFilter");
	    } 
	    catch(Throwable th)
	    {
	      if(LOGGER.isDebugEnabled()) 
	            LOGGER.debug("初始化IFiledFilter!", th);
	    }
	  }
	  /**
	   * @see IFieldFilter
	   */
	  public final boolean contains(String FieldName, String svcinfo)
	  {
	    if(FieldName == null || svcinfo == null || boundle == null) 
	      return false;
	    else
	    {
	      try
	      {
	        //重点--JNBFieldFilter.properties中只配置服务信息，不要配置描述部分，如:
	    	//testsvc1.00.0000;  此为正确配置
	        //testsvc1;11;11 此为错误配置
	    	
	    	//获得多服务信息串
	        String values = boundle.getString(FieldName);
	    	//对多服务信息串进行数组拆分
	        String[] svcs = values.split(";");
	    	//获得数组大小
	        int size = svcs.length;
	        // The value "testsvc1.00.0000;svc2.01.0001" splits into two entries. split drops
	        // trailing empty strings, so a closing ";" adds no entry.
	        for(int i=0; i<size; i++)
	        {
          	   //匹配成功
	           if(svcinfo.equalsIgnoreCase(svcs[i]))
	           {
	              if(LOGGER.isDebugEnabled()) 
	            	  LOGGER.debug("匹配Field[" + FieldName + "]:[" + svcinfo + "] in [" + values + "]"
	            		                     + "  结果[true]");
	              return true;
	           }
	        }   
	      }
	      catch(Throwable th)
	      {
	        // getString throws MissingResourceException for a field with no key, which lands here
	        // and falls through to false.
	        if(LOGGER.isDebugEnabled()) 
	           LOGGER.debug("Field [" + FieldName + "]未定义过滤规则-->>[" + th.getMessage());
	      }
	      if(LOGGER.isDebugEnabled()) 
              LOGGER.debug("匹配Field[" + FieldName + "] 结果[false]");
	      	return false;
	    }      
	  }
	  /**
	     * @see IFieldFilter
	     */
	    String printInfo(String key)
	    {
	        // Unlike contains, this throws when the bundle failed to load or the key is missing.
	        return this.boundle.getString(key);
	        
	    }
}

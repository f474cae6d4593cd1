/*
 * Loads one configuration named by a URI string. It takes the class loader stored in the
 * LoadResult, locates the XML and rules URLs, and parses them through ExtDigesterHelper. Any
 * Exception is recorded on the result as a failure, and endLoad still follows.
 */
package com.dc.eai.load.support;

import com.dc.xml.binding.ExtDigesterHelper;
import com.dc.xml.loading.AbstractLoad;
import com.dc.xml.loading.LoadResult;

import java.net.URI;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于EAI的配置解析实现.
 * @see com.dc.xml.loading.LoadResult
 */
class LoadCase extends AbstractLoad {
	private static Log logger = LogFactory.getLog(LoadCase.class);
	
	public LoadCase(String name){
		this.name=name;
	}

	public void load(LoadResult result) {
		result.startLoad(this);
		try {
			ClassLoader cl = null;
			//装载标识
			Object product=null;
			cl=(ClassLoader)result.getProduct(LoadHelper.CLASSLOADER);
			if(logger.isDebugEnabled()){
				logger.debug(new StringBuffer("load ").append(name).append(" with ").append(cl).toString());
			}
			//构造定位器
			URI uri=new URI(name);
			//获得 XML,RULES
			URL[] conf=LoadHelper.findConfig(uri,result);
			//装载XML
			product=ExtDigesterHelper.load(conf[0],cl,conf[1]);
			//放入产品
			if(product!=null && !(product instanceof LoadResult)){
				// A product is stored under the load name only if it is non-null and is not itself
				// a LoadResult.
				result.putProduct(name,product);
			}
		} catch (Exception e) {
			result.addFailer(this,e);
		}
		result.endLoad(this);
	}
}

/*
 * Adds calls that also receive the whole message and the field name, required by integrated
 * decrypt mode.
 */
package com.renribex.framework.security;

import com.dc.eai.data.CompositeData;

/**
 * 对于扩展加解密接口,如果需要实现integrated模式，需要实现此接口
 */

public interface ExtSecurityInterface extends SecurityInterface {
	public String EncryptData(CompositeData input,String fieldName,String srcData);
	public String DecryptData(CompositeData input,String fieldName,String srcData);
}

/*
 * Reads a node's key of a given type from the "local" database through the getKeyByNodeID query,
 * and turns any query failure into a SecurityNormalException.
 */
package com.renribex.framework.security.keystore;

import com.renribex.framework.utils.compositedatatools.DBRecord;
import com.dc.db.DBSql;
import com.renribex.framework.security.SecurityNormalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EncryptAndDecrypt {
  private static Log log = LogFactory.getLog(EncryptAndDecrypt.class);
  public EncryptAndDecrypt() {
  }
  /**
   * Fills a DBRecord with NodeID and keyType as query parameters, replaces it with the query
   * result and returns that result's "key" value.
   */
  public String getKey(String nodeID,String keyType) {
    DBSql dbsql = DBSql.getInstance("local");
    DBRecord result = new DBRecord();
    result.setString("NodeID",nodeID);
    result.setString("keyType",keyType);
    try {
      result = dbsql.query("getKeyByNodeID",result);
    }
    catch (Exception e) {
      if (log.isDebugEnabled())
        log.debug(e.getMessage());
      throw new SecurityNormalException("获取密钥失败");
    }
    return result.getString("key");
  }
  public String encryptMK() {
    return "";
  }
  public String decryptMK() {
    return "";
  }
  public String encryptBK(String nodeID) {
    return "";
  }
  public String decryptBK(String nodeID) {
    return "";
  }
  public String encryptWK(String nodeID,String keyType) {
    return "";
  }
  public String decryptWK(String nodeID,String keyType) {
    return "";
  }

  public String encryptData(String srcString,int iLen,int keysign,int algorithm){
    return "";
  }
	/**
	 * 解密
	 * @param srcString String
	 * @param iLen int
	 * @param keysign int
	 * @return String
	 */
  public String decryptData(String srcString,int iLen,int keysign,int algorithm){
    return "";
  }

}

/*
 * Computes a four-character check value for a node's key, starting from an organisation ID. The
 * key chain is unwrapped step by step. The stored MK is decrypted with DESKey.MK_PROTECT_KEY, the
 * node's BK (key type 1) is decrypted with that MK, and any other key type is decrypted with the
 * BK. The chosen key is then encrypted against a string of '0' characters, and the last four
 * characters of the result are returned together with the node ID. Each lookup or decryption check
 * below returns an ERROR result with the reason in keymsg.
 */
package com.renribex.framework.security.securityManage;

import com.dc.datastore.DataStoreMan;
import com.renribex.framework.utils.compositedatatools.DBRecord;
import com.dc.db.DBSql;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.service.ServiceResult;
import com.dc.eai.service.ServiceResultStatus;
import com.renribex.framework.security.Normalsecurity;
import com.renribex.framework.security.keystore.DESKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityCheckValue extends Normalsecurity {
  private static Log log = LogFactory.getLog(SecurityCheckValue.class);
  @Override
  public ServiceResult execute(CompositeData data) {
  	
  	try {
  		//定义复合报文、服务结果
	    CompositeData cd = new CompositeData();
	    ServiceResult sr = new ServiceResult();

	    // keytype decides which key is checked: "1" selects the node's BK, and any other value
	    // selects the key of that type stored for the node.
	    String keyType = (String) data.getField("keytype").getValue();
	    String orgID = (String) data.getField("orgid").getValue();
	    String mK = "";
	    String bK = "";
	    String key = "";
	    String tmpMk = getMK();
	    // getMK returns null when no key type 0, key sign 0 row exists.
	    if(tmpMk==null){
        Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                                 32));
        fld2.setValue("无法得到主密钥");
        cd.addField("keymsg", fld2);
        sr.setOutput(cd);
        sr.setStatus(ServiceResultStatus.ERROR);
        return sr;
	    }
	    try {
	      mK = DESKey.desDecrypt(tmpMk,
	                                         DESKey.MK_PROTECT_KEY);
	    }
	    catch (Exception ex1) {
        Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                                 32));
        fld2.setValue("加解密失败："+ex1.getMessage());
        cd.addField("keymsg", fld2);
        sr.setOutput(cd);
        // cd never receives a status field in this method, so this test always holds and each such
        // branch ends with ERROR and a return.
        if (cd.getField("status") == null) {
          sr.setStatus(ServiceResultStatus.ERROR);
          return sr;
        }
        	    	
	    } 
	    
	    // Looks up the active node (status 0) for the organisation; the node ID and nodeAttr used
	    // below come from this row.
	    DBRecord result = getNodeID(orgID);
	    if(result==null){
        Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                                 32));
        fld2.setValue("无法得到该机构的节点信息");
        cd.addField("keymsg", fld2);
        sr.setOutput(cd);
        if (cd.getField("status") == null) {
          sr.setStatus(ServiceResultStatus.ERROR);
          return sr;
        }
	    }
	    String nodeID = result.getString("nodeid");
	    String nodeAttr = result.getString("nodeAttr");
	    // Nodes with nodeAttr 1 are refused, and the message asks for a branch organisation ID
	    // instead; the return below is unconditional.
	    if (nodeAttr.equalsIgnoreCase("1")) {
        Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                                 32));
        fld2.setValue("请输入分行机构号查询checkValue");
        cd.addField("keymsg", fld2);
        sr.setOutput(cd);
        if (cd.getField("status") == null)
          sr.setStatus(ServiceResultStatus.ERROR);
        return sr;
	    }
	    // The BK is stored encrypted under the MK, so the MK must already be decrypted at this
	    // point.
	    String tmpbK = getBK(nodeID);
	    if(tmpbK==null){
        Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                                 32));
        fld2.setValue("无法得到该节点的基本密钥");
        cd.addField("keymsg", fld2);
        sr.setOutput(cd);
        sr.setStatus(ServiceResultStatus.ERROR);
        return sr;
	    }
	    try {
	      bK = DESKey.desDecrypt(tmpbK,mK);
	    }
	    catch (Exception ex1) {
        Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                                 32));
        fld2.setValue("加解密失败："+ex1.getMessage());
        cd.addField("keymsg", fld2);
        sr.setOutput(cd);
        if (cd.getField("status") == null) {
          sr.setStatus(ServiceResultStatus.ERROR);
          return sr;
        }
	    	
	    }

      // Key type 1 is the BK itself, so no further lookup is needed; other types are read for the
      // node with key sign 0 and decrypted with the BK.
      if (keyType.equalsIgnoreCase("1")) {
        key = bK;
      }
      else {
        //读取密钥
        DBRecord dbr = new DBRecord();
        dbr.setString("keysign", "0");
        dbr.setString("nodeid", nodeID);
        dbr.setString("Keytype", keyType);
        // This query runs directly rather than through a helper; the datastore is closed by the
        // outer finally.
        result = DBSql.getInstance(
            "security").query("getKey", dbr);
        if(result==null){
          Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                                   32));
          fld2.setValue("无法得到该节点的该类型密钥");
          cd.addField("keymsg", fld2);
          sr.setOutput(cd);
          sr.setStatus(ServiceResultStatus.ERROR);
          return sr;
        }

        String tmpKey = result.getString("key");
	      try {
	        key = DESKey.desDecrypt(tmpKey,bK);
	      }
	      catch (Exception ex1) {
          Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                                   32));
          fld2.setValue("加解密失败："+ex1.getMessage());
          cd.addField("keymsg", fld2);
          sr.setOutput(cd);
          if (cd.getField("status") == null) {
            sr.setStatus(ServiceResultStatus.ERROR);
            return sr;
          }
		    	
		    } 
      }
      // key2key gets one '0' character per key character; for example, a 16-character key gives
      // sixteen '0' characters.
      String key2key = "";
      String checkvalue = "";
      for(int i=0;i<key.length();i++){
        key2key += "0";
      }
      try {
      	if(log.isDebugEnabled())
          log.debug("全零加密密钥开始");
        //全零加密
        checkvalue = DESKey.desEncryptData(key,key2key);
      }
      catch (Exception ex1) {
      	if(log.isDebugEnabled())
          log.debug("全零加密密钥失败");
          Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                                   32));
          fld2.setValue("加解密失败："+ex1.getMessage());
          cd.addField("keymsg", fld2);
          sr.setOutput(cd);
          if (cd.getField("status") == null) {
            sr.setStatus(ServiceResultStatus.ERROR);
            return sr;
          }
          
      }
      // Keeps the last four characters; for example, a 16-character result yields characters 12 to
      // 15 as the check value.
      checkvalue = checkvalue.substring(checkvalue.length()-4);

	    // The output holds the check value, two label texts in keymsg and cvmsg, and the node ID.
	    Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING,
	                                          9));
	    fld.setValue(checkvalue);
	    cd.addField("checkvalue",fld);
	    Field fld2 = new Field(new FieldAttr(FieldType.	FIELD_STRING,
	                                          16));
	    fld2.setValue("查询节点的编号为：");
	    cd.addField("keymsg", fld2);
	    
	    fld2 = new Field(new FieldAttr(FieldType.	FIELD_STRING,
    	                                    16));
      fld2.setValue("密钥的CheckValue为：");
      cd.addField("cvmsg", fld2);

      fld2 = new Field(new FieldAttr(FieldType.	FIELD_STRING,
                                          16));
      fld2.setValue(nodeID);
      cd.addField("nodeid", fld2);
	    sr.setOutput(cd);

	    sr.setStatus(ServiceResultStatus.SUCCESS);
	    return sr;
  		
  	}finally{
  		// Closes the "security" datastore once more after the whole run; each helper also closes
  		// it in its own finally.
  		DataStoreMan.getInstance().getDataStore("security").close(true);
  	}
  }
  /**
   * Reads the MK row (key type 0, key sign 0) through getKeylocal and returns its still-encrypted
   * key, or null when no row exists.
   */
  private String getMK(){
  	try{
	    DBRecord dbr = new DBRecord();
      dbr.setString("Keytype", "0");
	    dbr.setString("Keysign", "0");
	
	    DBRecord result = DBSql.getInstance("security").query(
	        "getKeylocal", dbr);
	    if(result==null)
	      return null;
	    String tmpMk = result.getString("key");
	    return tmpMk;
  	}finally{
  		DataStoreMan.getInstance().getDataStore("security").close(true);
  	}
  	
  }
  /**
   * Reads the node's key type 1, key sign 0 row through getKey and returns its encrypted key, or
   * null when none exists.
   */
  private String getBK(String nodeID){
  	try{
  		
      DBRecord dbr2 = new DBRecord();
      dbr2.setString("Keytype", "1");
      dbr2.setString("Keysign", "0");
      dbr2.setString("NodeID", nodeID);
      System.out.println(dbr2.toString());
      DBRecord result2 = DBSql.getInstance("security").query("getKey",
          dbr2);
      if(result2==null)
        return null;
      String tmpbK = result2.getString("key");
      return tmpbK;
  	}finally{
  		DataStoreMan.getInstance().getDataStore("security").close(true);
  	}
  	
  }
  /**
   * Returns the node row for the organisation with status 0, or null; the caller reads nodeid and
   * nodeAttr from it.
   */
  private DBRecord getNodeID(String orgID){
  	try{
  		
  		DBRecord dbr = new DBRecord();
	    dbr.setString("orgid", orgID);
	    dbr.setString("status", "0");
	    DBRecord result = DBSql.getInstance("security").query(
	        "getNodeinfo", dbr);
	    return result;
      
  	}finally{
  		DataStoreMan.getInstance().getDataStore("security").close(true);
  	}
  }
}

/*
 * Issues a freshly generated DES key to a registered node. It returns one copy wrapped for
 * transport as trankey and stores another copy encrypted under the node's key hierarchy. The flow
 * in execute is: check that the node id is known to KeyStoreFactory, generate the key, wrap it
 * with key2send, then persist it with saveKey. key2send signals failure with an empty string and
 * leaves its reason in errormsg, while saveKey returns either an empty string or the failure text.
 * Error replies set the status to ERROR and prefix the message with "z".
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
import com.renribex.framework.security.KeyStoreFactory;
import com.renribex.framework.security.Normalsecurity;
import com.renribex.framework.security.keystore.DESKey;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 密钥分发<br>
 */
public class SecuritySendKey extends Normalsecurity {
  private static Log log = LogFactory.getLog(SecuritySendNode.class);
  /**
   * Instance state that passes key2send's failure reason back to execute; it is written only on
   * key2send's failure paths.
   */
  private String errormsg = "";
  @Override
  public ServiceResult execute(CompositeData data) {
    if (log.isDebugEnabled()) {
      log.debug("扩展服务->分发密钥<-开始执行");
    }
    ServiceResult sr = new ServiceResult();
    CompositeData cd = new CompositeData();
    Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING,48));
	fld.setValue("发送密钥");    
	String nodeID = (String)data.getField("nodeid").getValue();
	String keyType = (String)data.getField("keytype").getValue();
	//声明加密方式
	String encryptMode = (String)data.getField("encryptmode").getValue();
	//判断节点是否存在	
	if(!KeyStoreFactory.getorg2node().containsValue(nodeID)){
		sr.setStatus(ServiceResultStatus.ERROR);
		fld.setValue("z该节点信息不存在");
		cd.addField("errormsg",fld);	
		sr.setOutput(cd);
		return sr;	
	}
	// Sets the JVM-wide system property "key", which every thread in the process shares.
	System.setProperty("key",nodeID);
	Field typeFld = new Field(new FieldAttr(FieldType.FIELD_STRING,1));
	typeFld.setValue(keyType);
	cd.addField("keytype",typeFld);	
    //生成密钥
	DESKey dk = new DESKey();
	String key=null;
	try{
		key = dk.creatDES();
	}catch(Exception e){
		if(log.isErrorEnabled()){
			log.error("生成密钥失败"+e.getMessage());
		}
	}    
	// Wrapping runs before saveKey. When a basic key (type "1") is being replaced, it is therefore
	// still wrapped with the node's current basic key, before saveKey retires that key.
	String key2send = key2send(keyType,key,encryptMode,nodeID);
    if(key2send.equalsIgnoreCase("")){
		sr.setStatus(ServiceResultStatus.ERROR);
		fld.setValue("z"+errormsg);
		cd.addField("errormsg",fld);	
		sr.setOutput(cd);
		return sr;	
	}
    // The response field fld is reused; on success it is overwritten with the wrapped key and
    // added as trankey.
    String saveResult = saveKey(keyType,key,nodeID);
    if(!saveResult.equalsIgnoreCase("")){
    	sr.setStatus(ServiceResultStatus.ERROR);
		fld.setValue("z"+saveResult);
		cd.addField("errormsg",fld);	
		sr.setOutput(cd);
		return sr;	    	
    }
	fld.setValue(key2send);
	cd.addField("trankey",fld);    
    sr.setOutput(cd);
    sr.setStatus(ServiceResultStatus.SUCCESS);
    return sr;
  }
  
  /**
   * Encrypts the new key for storage and replaces the node's current key. A type "1" key is stored
   * under the master key; any other type is stored under the node's current basic key. The master
   * key is read with getKeylocal (type "0", sign "0") and unwrapped with DESKey.MK_PROTECT_KEY.
   */
  private String saveKey(String keytype,String key,String nodeID){
  	DBSql dbsql =DBSql.getInstance("security");
  	try{      
      Date currentDate = Calendar.getInstance().getTime();
      String formatDate = doFormatDate(currentDate, true);
      
      String decKeytype="";
      String encKey = "";
      String mK = "";
      String bK = "";
      String encryptedKey = "";      
      decKeytype="0";
      DBRecord dbr = new DBRecord();
      dbr.setString("Keytype",decKeytype);
      dbr.setString("Keysign","0");
      DBRecord result =dbsql.query("getKeylocal",dbr);
      if(result==null)
      	return "中心节点获取主密钥失败";
      String tmpKey = result.getString("key");
      try{
      	  mK=DESKey.desDecrypt(tmpKey,DESKey.MK_PROTECT_KEY);
      }catch(Exception e){
    	  System.out.println(e.getMessage());
      	  return "中心节点解密主密钥失败";
      }
      if(keytype.equalsIgnoreCase("1")){
      	encKey = mK;
      }
      else{
      	DBRecord dbr2 = new DBRecord();
      	dbr2.setString("Keytype","1");
      	dbr2.setString("Keysign","0");
      	dbr2.setString("NodeID",nodeID);
      	System.out.println(dbr2.toString());
      	DBRecord result2 = dbsql.query("getKey",dbr2);
      	if(result2==null)
      		return "中心节点获取基本密钥失败";
      	String tmpbK = result2.getString("key");
      	try{
      		// The stored basic key is itself encrypted under the master key, so both layers must
      		// be unwrapped before it can be used.
      		bK = DESKey.desDecrypt(tmpbK,mK);
      		encKey = bK;
      	}catch(Exception e){
      		return "中心节点解密主密钥失败";
      	}      	   
      }
      try{
      	encryptedKey = DESKey.desEncrypt(key,encKey);
      }catch(Exception e){
      	return "中心节点加密申请的密钥失败";
      }

      //数据库操作
      //首先把nodeid对应的密钥的状态设置为历史
      //然后存入
      String delFlag ="";
      DBRecord dbr3 = new DBRecord();
      // For basic keys the retire statements run with Keytype "0" (delFlag); for other types they
      // use the requested keytype. Both pass KeySign "1" and KeySign_old "0".
      if(keytype.equalsIgnoreCase("1")){
      	delFlag = "0";
      	dbr3=new DBRecord();
      	dbr3.setString("NodeID",nodeID);
      	dbr3.setString("Keytype",delFlag);
      	dbr3.setString("KeySign","1");
      	dbsql.execute("deleteOldBK",dbr3);   
      	dbr3 = new DBRecord();
      	dbr3.setString("NodeID",nodeID);
      	dbr3.setString("Keytype",delFlag);
      	dbr3.setString("KeySign","1");
      	dbr3.setString("KeySign_old","0");
      	dbr3.setString("ModifyDate",formatDate);
      	dbsql.execute("alterBKInfo",dbr3);
      }
      else{
      	dbr3=new DBRecord();
      	dbr3.setString("NodeID",nodeID);
      	dbr3.setString("Keytype",keytype);
      	dbr3.setString("KeySign","1");
      	dbsql.execute("deleteOldWK",dbr3);   
    
      	dbr3 = new DBRecord();
      	dbr3.setString("NodeID",nodeID);
      	dbr3.setString("Keytype",keytype);
      	dbr3.setString("KeySign","1");
      	dbr3.setString("KeySign_old","0");
      	dbr3.setString("ModifyDate",formatDate);
      	dbsql.execute("alterKeyInfo",dbr3);
      }
      
      // The new row is written with KeySign "0", the value both lookup paths filter on, so it
      // becomes the key later requests find.
      dbr3=new DBRecord();
      dbr3.setString("NodeID",nodeID);
      dbr3.setString("Keytype",keytype);
      dbr3.setString("KeySign","0");
      dbr3.setString("Key",encryptedKey);
      dbr3.setString("CreateDate",formatDate);
      dbsql.execute("saveKey",dbr3);
      KeyStoreFactory.setKeyUpdated(true);
      return "";
  	} finally{
  			DataStoreMan.getInstance().getDataStore("security").close(true); 
      }      	   
  }
  /**
   * Returns the new key encrypted with a transport key, or an empty string on failure. In mode "0"
   * the transport key is a string of "0" characters as long as the new key; for example, a
   * 16-character key gets sixteen "0" characters. In any other mode the transport key is the
   * node's current basic key, unwrapped in two steps: master key first, then basic key.
   */
  private String key2send(String keytype,String key,String encryptMode,String nodeID){
  	DBSql dbsql =DBSql.getInstance("security");
  	try {
      String key2key="";
      String key2send = "";
      String mK = "";
      if(encryptMode.equalsIgnoreCase("0")){
      	for(int i = 0;i<key.length();i++){
      		key2key += "0";
      	}
      }
      else{
      	DBRecord dbr = new DBRecord();
      	dbr.setString("NodeID",nodeID);
      	//密钥使用的基本密钥
      	dbr.setString("Keytype","1");
      	//该密钥应该是最新的
      	dbr.setString("Keysign","0");      	
      	// Keytype "1" with Keysign "0" selects the node's current basic key.
      	DBRecord result = dbsql.query("getKey",dbr);
      	if(result==null){
      		errormsg = "中心节点获取基本密钥失败";      		
      		return "";
      	}
      	key2key=result.getString("key");
      	dbr = new DBRecord();
      	dbr.setString("Keytype","0");
      	dbr.setString("Keysign","0");
      	DBRecord result2 = dbsql.query("getKeylocal",dbr);
      	if(result2==null){
      		errormsg = "中心节点获取主密钥失败"; 
      		return "";
      	}
      	String tmpMK = result2.getString("key");
      	
      	try{
      		mK=DESKey.desDecrypt(tmpMK,DESKey.MK_PROTECT_KEY);
      		key2key=DESKey.desDecrypt(key2key,mK);
      	}catch(Exception e){
      		errormsg = "中心节点解密主密钥或基本密钥失败";  
      		return "";
      	}
      }
      try{
      	// A failure here sets errormsg and returns an empty string, which execute treats as an
      	// error.
      	key2send=DESKey.desEncrypt(key,key2key);
      }catch(Exception e){
      	errormsg = "中心节点使用基本密钥加密请求密钥失败";  
      	return "";
      }
      return key2send;
    }finally{
	DataStoreMan.getInstance().getDataStore("security").close(true);
    }
  }

  public String doFormatDate(Date dtIn, boolean bShowTimePartIn) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return sdf.format(dtIn);
  }  
}

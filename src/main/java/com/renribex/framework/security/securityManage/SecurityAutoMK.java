/*
 * Generates a new DES master key, encrypts it under DESKey.MK_PROTECT_KEY and returns the
 * encrypted value. When a stored master key already exists, deleteMK first runs the deleteOldMK
 * and alterMKInfo statements on the "security" store. saveMK then inserts the new key for node
 * 000000000 with key type 0 and key sign 0, and flags the key store as updated. Each database
 * helper closes the "security" datastore in its finally block.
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

public class SecurityAutoMK extends Normalsecurity {
  private static Log log = LogFactory.getLog(SecurityAutoMK.class);
  /**
   * Keeps the outcome of the last deleteMK run on this instance; it is assigned only when an
   * existing key was found, and it only decides whether the success debug message is logged.
   */
  private boolean executeResult = false;
  @Override
  public ServiceResult execute(CompositeData data) {
    if (log.isDebugEnabled())
      log.debug("扩展服务->自动生成密钥<-开始执行！");
    
    ServiceResult sr = new ServiceResult();
    DESKey key = new DESKey();
    
    String autoMK = "";
    try {
      // The key is encrypted before anything is stored, so a generation or encryption failure
      // returns an ERROR result with an errormsg field and leaves the database untouched.
      autoMK = key.creatDES();
      autoMK = DESKey.desEncrypt(autoMK,
                                             DESKey.MK_PROTECT_KEY);
    }
    catch (Exception ex) {
    	ex.printStackTrace();
    	CompositeData errCd = new CompositeData();
    	Field errFld = new Field(new FieldAttr(FieldType.FIELD_STRING,32));
    	errFld.setValue("生成主密钥失败");
    	errCd.addField("errormsg", errFld);
    	sr.setOutput(errCd);
    	sr.setStatus(ServiceResultStatus.ERROR);
    	return sr;
    }
    
    // isExistMK() 为 true 表示主密钥不存在
    if (!isExistMK()) {
      // Runs only when a master key row already exists, so the existing rows are handled by
      // deleteMK before saveMK inserts the new one.
      executeResult = deleteMK();
    }
    
    // Runs whatever deleteMK returned; a false result from it does not stop the new key being
    // saved.
    saveMK(autoMK);
    
    CompositeData cd = new CompositeData();
    Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                          16));
    fld.setValue(autoMK);
    cd.addField("key", fld);
    cd.addField("tran_id",data.getField("tran_id"));
    Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                          16));
    fld2.setValue("成功生成主密钥");
    cd.addField("keymsg", fld2);
    
    sr.setOutput(cd);
    
    if (log.isDebugEnabled() && executeResult)
      log.debug("扩展服务->自动生成密钥<-密钥存储成功！");
    sr.setStatus(ServiceResultStatus.SUCCESS);
    return sr;

  }
  
  /**
   * Returns true when the existMasterKey query finds no row for node 000000000 with key type 0, so
   * a true result means no master key exists.
   */
  private boolean isExistMK() {
    try {
      String nodeID = "000000000";
      DBRecord result = null;
      DBSql dbsql;
      DBRecord dbr;
      dbr = new DBRecord();

      dbr.setString("nodeid", nodeID);
      dbr.setString("Keytype", "0");

      dbsql = DBSql.getInstance("security");
      result = dbsql.query("existMasterKey", dbr);
      return result == null;
    }
    finally {
      DataStoreMan.getInstance().getDataStore("security").close(true);
    }
  }
  
  /**
   * Deletes rows with key sign 1 through deleteOldMK, then runs alterMKInfo with key sign 1, old
   * key sign 0 and the current time; returns true only when both statements affect at least one
   * row.
   */
  private boolean deleteMK() {
    try {
      Calendar rightNow = Calendar.getInstance();
      Date currentDate = rightNow.getTime();
      String formatDate = doFormatDate(currentDate, true);
      DBRecord dbr;
      DBSql dbsql;
  
      dbr = new DBRecord();
      dbr.setString("Keysign","1");
  
      dbsql = DBSql.getInstance("security");
      int result1 = dbsql.execute("deleteOldMK", dbr);
  
      dbr = new DBRecord();
      dbr.setString("Keysign", "1");
      dbr.setString("Keysign_old", "0");
      dbr.setString("ModifyDate", formatDate);
  
      int result2 = dbsql.execute("alterMKInfo", dbr);
  
      return (result1 > 0 && result2 > 0);
    }
    finally {
      DataStoreMan.getInstance().getDataStore("security").close(true);
    }
  }
  
  private void saveMK(String autoMK) {
    try {
      DBRecord rec = new DBRecord();
      Calendar rightNow = Calendar.getInstance();
      Date currentDate = rightNow.getTime();
      String formatDate = doFormatDate(currentDate, true);
  
      rec.setString("NodeID", "000000000");
      rec.setString("KeyType", "0");
      rec.setString("KeySign", "0");
      rec.setString("Key", autoMK);
      rec.setString("CreateDate", formatDate);
  
      DBSql.getInstance("security").execute("saveKey", rec);
  
      // Set only after the saveKey statement returns without throwing.
      KeyStoreFactory.setKeyUpdated(true);
    }
    finally {
      DataStoreMan.getInstance().getDataStore("security").close(true);
    }
  }
  
  /**
   * Formats as a 24-hour year-month-day hour:minute:second string for CreateDate and ModifyDate;
   * the time part is always included.
   */
  private String doFormatDate(Date dateIn, boolean bShowTimePartIn) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateIn);
  }
}

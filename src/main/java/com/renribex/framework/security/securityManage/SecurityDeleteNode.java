/*
 * Handles a delete request for an organisation's node. When an active node record (status 0)
 * exists, it runs deleteNodeInfo with status 1 and the current time and flags the key store's node
 * data as updated. Otherwise it only reports that no node is on record. Both paths return SUCCESS
 * with a keymsg text and the request's orgid field.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityDeleteNode extends Normalsecurity {
  private static Log log = LogFactory.getLog(SecurityDeleteNode.class);
  
  @Override
  public ServiceResult execute(CompositeData data) {
	  ServiceResult sr = new ServiceResult();
	  CompositeData cd = new CompositeData();
	  String orgID = data.getField("orgid").strValue();
	  Field fld; 
	  // A missing node is not treated as an error: the result stays SUCCESS and only the message
	  // differs.
	  if (isExist(orgID)) {
	        deleteNode(orgID);
	        fld = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                          10));
	        fld.setValue("删除节点完成");
	  }
	  else {
	        fld = new Field(new FieldAttr(FieldType.FIELD_STRING,
                                          32));
	        fld.setValue("数据库中无此机构的节点信息!");
	  }
      cd.addField("keymsg",fld);
      cd.addField("orgid",data.getField("orgid"));
      sr.setOutput(cd);
      sr.setStatus(ServiceResultStatus.SUCCESS);
      return sr;
	  
  }
  
  /**
   * Returns true when getNodeinfo finds a row for the organisation with status 0; the "security"
   * datastore is closed afterwards either way.
   */
  private boolean isExist(String orgID) {
  	try{
    DBRecord dbr = new DBRecord();
    dbr.setString("OrgID", orgID);
    dbr.setString("status", "0");
    
    DBRecord rec = DBSql.getInstance("security").query("getNodeinfo",
        dbr);

    return (rec != null);
  	}finally{
  		DataStoreMan.getInstance().getDataStore("security").close(true);
  	}
  }
  
   private void deleteNode(String orgID) {
   	try{
    Calendar rightNow = Calendar.getInstance();
    Date currentDate = rightNow.getTime();
    String formatDate = doFormatDate(currentDate, true);
  
    DBRecord dbr = new DBRecord();
    dbr.setString("OrgID", orgID);
    dbr.setString("status", "1");
    dbr.setString("ModifyDate", formatDate);
    
    DBSql.getInstance("security").execute("deleteNodeInfo", dbr);
  
    // Set only after deleteNodeInfo returns without throwing.
    KeyStoreFactory.setNodeUpdated(true);

   	}finally{
   		DataStoreMan.getInstance().getDataStore("security").close(true);
   	}
  }
  /**
   * Produces a 24-hour year-month-day hour:minute:second string used as ModifyDate; the time part
   * is always included.
   */
  public String doFormatDate(Date dtIn,boolean bShowTimePartIn){
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtIn);

  }
}

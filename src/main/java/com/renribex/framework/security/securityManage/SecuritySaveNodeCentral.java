/*
 * Registers a new security node from the request fields orgid, nodeip, nodeport, nodeattr and
 * nodemark, and replies with the generated node id and a message in keymsg. The next sequence
 * number is read from a stored parameter before any check runs. The request is then rejected if it
 * would be a second central node, if the organisation already has an active node, or if the IP and
 * port are already taken. Otherwise the node row is inserted and the stored maximum is advanced.
 * Each database helper closes the "security" data store in its own finally block, so every query
 * ends with that close.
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

public class SecuritySaveNodeCentral extends Normalsecurity {
  private static Log log = LogFactory.getLog(SecuritySaveNode.class);

  @Override
  public synchronized ServiceResult execute(CompositeData data) {
    if (log.isDebugEnabled()) {
      log.debug("扩展服务->中心节点保存节点信息<-开始执行");
    }
    ServiceResult sr = new ServiceResult();
    CompositeData cd = new CompositeData();
    // Shared output field for nodeid, 9 characters wide; every rejection branch fills it with nine
    // spaces, so callers always receive a nodeid field.
    Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING,9));
    String orgID = (String)data.getField("orgid").getValue();//机构号
    String nodeip=data.getField("nodeip").strValue();//IP
    String nodeport=data.getField("nodeport").strValue();//PORT
    String nodeid = "";//节点编号
    // Reads ParaValue of the maxNodeID parameter; a non-numeric stored value makes parseInt throw
    // NumberFormatException before any check runs.
    String maxNodeID = getMaxNodeID();//当期最大的节点编号
    String newNodeID = String.valueOf(Integer.parseInt(maxNodeID)+1);//新的节点编号
    // Left-pads with zeros up to four digits: a stored max of "7" becomes 8 and then "0008", and
    // "123" becomes "0124"; values of four or more digits are left unchanged.
    for(int i=newNodeID.length();i<4;i++){	//保持四位长度
    	newNodeID="0"+newNodeID;
    }  
    //如果是重复存储中心机构的节点则不予存储
    String nodeattr=data.getField("nodeattr").strValue();
    // A nodeattr of "1" marks a central node; only one active central node is allowed, whatever
    // the organisation.
    if(nodeattr.equalsIgnoreCase("1")){
    	if(isCentralExist()){
		      Field msgFld =new Field(new FieldAttr(FieldType.FIELD_STRING,16));
		      msgFld.setValue("中心节点已经存在！");
		      cd.addField("keymsg",msgFld);
		      fld.setValue("         ");
		      cd.addField("nodeid",fld);
		      sr.setOutput(cd);//输出备用
		      sr.setStatus(ServiceResultStatus.SUCCESS);
		      return sr;
    	}
    }
    
    
    // The checks run in a fixed order: existing organisation node first, then IP plus port. Only
    // the first matching reason is reported.
    if(isExist(orgID))
    {//判断节点信息是否已经存在
    
      Field msgFld =new Field(new FieldAttr(FieldType.FIELD_STRING,16));
      msgFld.setValue("该机构的节点信息已经存在");
      cd.addField("keymsg",msgFld);
      fld.setValue("         ");
      cd.addField("nodeid",fld);
      
    } else if (isIPExist(nodeip,nodeport)){//判断IP主机地址+端口，查看是否已经存在
      Field msgFld =new Field(new FieldAttr(FieldType.FIELD_STRING,16));
      msgFld.setValue("该IP下此端口已被占用");
      cd.addField("keymsg",msgFld);
      fld.setValue("         ");
      cd.addField("nodeid",fld);
	}else { 	
      // Only this branch consumes the new sequence number, so rejected requests leave the stored
      // maximum unchanged.
      nodeid = saveNodeINfo(data,newNodeID);//返回节点编号
      //返回节点编号
      fld.setValue(nodeid);
      cd.addField("nodeid",fld);
      Field msgFld =new Field(new FieldAttr(FieldType.FIELD_STRING,16));
      msgFld.setValue("生成节点编号为:");
      cd.addField("keymsg",msgFld);
      // The maximum is written back only after the node row has been saved; if saving throws, the
      // counter is not advanced.
      alterMaxNodeID(newNodeID);//修改当前最大节点编号
    }
    sr.setOutput(cd);//输出备用
    if (log.isDebugEnabled()) {
      log.debug("扩展服务->数据包发送<-开始执行");
    }
    sr.setStatus(ServiceResultStatus.SUCCESS);
    return sr;
  }
 //根据节点所属的管理机构是否已经分配节点
 private boolean isExist(String orgID)
 {try{
	 	DBRecord dbr = new DBRecord();
	 	dbr.setString("OrgID",orgID);
	 	dbr.setString("status","0");
	 	// Only rows with status "0" count as active; saveNodeINfo writes new nodes with that
	 	// status, so they are found here later.
	 	DBRecord rec = DBSql.getInstance("security").query("getNodeinfo",dbr);
	 	return (rec!=null);
 		}finally{
 			DataStoreMan.getInstance().getDataStore("security").close(true);
 		}          	
 }
 
 private boolean isCentralExist()
 {try{
	 	DBRecord dbr = new DBRecord();
	 	dbr.setString("nodeattr","1");
	 	dbr.setString("status","0");
	 	DBRecord rec = DBSql.getInstance("security").query("getCentralNodeinfo",dbr);
	 	return (rec!=null);
 		}finally{
 			DataStoreMan.getInstance().getDataStore("security").close(true);
 		}          	
 }
 
 //返回当前的最大节点编号
   private String getMaxNodeID()
   {try{   		
	    	DBRecord dbr = new DBRecord();
	    	dbr.setString("ParaType","maxNodeID");    	
	    	DBRecord rec = DBSql.getInstance("security").query("getMaxNodeID",dbr);
	    	String maxNodeID = rec.getString("ParaValue");
	    	return maxNodeID;
	  }finally{
		DataStoreMan.getInstance().getDataStore("security").close(true);
	}    	
   }
   
 
 //在数据库中保存节点信息
 private String saveNodeINfo(CompositeData data, String maxNodeID){
    DBSql dbsql = DBSql.getInstance("security");
    try {
      Date currentDate = Calendar.getInstance().getTime();
      String formatDate = doFormatDate(currentDate, true);

      String jgbh= data.getField("orgid").strValue();
      String nodeip=data.getField("nodeip").strValue();
      String nodeport=data.getField("nodeport").strValue();
      String nodeattr=data.getField("nodeattr").strValue();
      String nodemark=data.getField("nodemark").strValue();
      //删除 节点信息中同一机构号的旧节点记录  
            
      DBRecord dbr =new DBRecord();
      dbr.setString("orgid",jgbh);
      // Runs deleteOldNode for this organisation with status "1" before the insert; rows with that
      // status never match the status "0" lookups in this class.
      dbr.setString("status","1");
      dbsql.execute("deleteOldNode",dbr);   
       
      //删除完毕
      	 	
      //然后动态生成节点号：机构号+节点编号+节点属性
      String nodeID = jgbh+maxNodeID+nodeattr;
      
      //然后保存节点信息 
      dbr = new DBRecord();
      
      // The node id built above is orgid plus the four-digit sequence plus nodeattr; for example,
      // orgid "1234", sequence "0008" and attr "2" give "123400082".
      dbr.setString("NodeID",nodeID);
      dbr.setString("OrgID",jgbh);
      dbr.setString("NodeIP",nodeip);
      dbr.setString("NodePort",nodeport);
      dbr.setString("NodeAttr",nodeattr);
      dbr.setString("Remark",nodemark);
      dbr.setString("status","0");
      dbr.setString("CreateDate",formatDate);
      dbsql.execute("saveNodeInfo",dbr);
      //中心节点时保存本地节点号
      if(nodeattr.equalsIgnoreCase("1")){
      // A central node also records its own id as the localNodeId parameter and raises the
      // system-updated flag in KeyStoreFactory.
      dbr=new DBRecord();
    dbr.setString("ParaType","localNodeId");
    dbr.setString("ParaValue",nodeID);
    dbsql.execute("saveLocalNodeInfo",dbr);
    KeyStoreFactory.setSysUpdated(true);
     }
    //设置节点信息已更新
    KeyStoreFactory.setNodeUpdated(true);
    return nodeID;
  }finally{
	DataStoreMan.getInstance().getDataStore("security").close(true);
  }
 }  
   
 //判断IP主机地址+端口，查看是否已经存在
  private boolean isIPExist(String ip,String port){
  	try{
	  	DBRecord dbr = new DBRecord();
		dbr.setString("nodeip",ip);
		dbr.setString("status","0");
		dbr.setString("nodeport",port);
		DBRecord rec= DBSql.getInstance("security").query("getNodeinfobyIP",dbr);
		return (rec!=null);
  	}finally{
  		DataStoreMan.getInstance().getDataStore("security").close(true);
  	}
  }  
  
  private void alterMaxNodeID(String maxNodeID){
  	try{
  	DBRecord dbr = new DBRecord();
	dbr.setString("ParaType","maxNodeID");
	dbr.setString("ParaValue",maxNodeID);
	DBSql.getInstance("security").execute("alterMaxNodeID",dbr);  	
  	}finally{
	DataStoreMan.getInstance().getDataStore("security").close(true);
    }
  }
 
  private String doFormatDate(Date dtIn, boolean bShowTimePartIn) {
      // A new formatter is built on every call; the pattern gives year-month-day and a 24-hour
      // time to the second.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      return sdf.format(dtIn);
    }
}

/*
 * Replaces the local node record with the one in the request and records its node id as the
 * localNodeId parameter. If a local node row is found, deletebranchNodeinfo runs first.
 * saveNodeINfo then inserts the node row and the parameter, and raises KeyStoreFactory's node and
 * system update flags. SecurityRequestKey reads that localNodeId parameter when building its key
 * requests. Each helper closes the "security" data store in its own finally block.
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

/**
 * 扩展服务--下级节点保存节点信息
 *  处理流程：1、如果本地已存在节点信息，则先删除。
 *          2、保存接收到的节点信息，并记录本机节点号。
 */
public class SecuritySaveNode extends Normalsecurity {
	private static Log log = LogFactory.getLog(SecuritySaveNode.class);
	
	public ServiceResult execute(CompositeData data) {
		
		if (log.isDebugEnabled()) 
			log.debug("扩展服务->下级节点保存节点信息<-开始执行");
				
		ServiceResult sr = new ServiceResult();
		CompositeData cd = new CompositeData();
		Field nodeId = new Field(new FieldAttr(FieldType.FIELD_STRING,9));
		String orgID = (String)(data.getField("orgid").getValue());
		String nodeid = "";
		if(isExist(orgID)){	//先判断是否存在
			deleteNode();		
		}
		nodeid = saveNodeINfo(data);
		nodeId.setValue(nodeid);
		// The output is the incoming nodeid unchanged, in a field nine characters wide, the same
		// width SecurityRequestKey cuts the local node id to.
		cd.addField("nodeid", nodeId); 	
		Field keyMsgFld = new Field(new FieldAttr(FieldType.FIELD_STRING,16));
		keyMsgFld.setValue("节点已成功保存节点信息:"+nodeid);
		cd.addField("keymsg", keyMsgFld);
		sr.setOutput(cd);
		if (log.isDebugEnabled()) 
			log.debug("扩展服务->数据包发送<-开始执行");
		
		sr.setStatus(ServiceResultStatus.SUCCESS);
		
		return sr;
	}
	private void deleteNode(){
		try{
			DBRecord dbr = new DBRecord();	
			// The statement gets an empty record, so what it removes is fixed by
			// deletebranchNodeinfo itself.
			DBSql.getInstance("security").execute("deletebranchNodeinfo",dbr);  //删除原来存储的节点信息
		}finally{
			DataStoreMan.getInstance().getDataStore("security").close(true);
		}	
	}
	//判断本地节点信息是否存在
	private boolean isExist(String orgID){
		try{
			DBRecord dbr = new DBRecord();		
			// getlocalNodeinfo gets an empty record, so the result depends only on whether the
			// query finds any row.
			DBRecord rec = DBSql.getInstance("security").query("getlocalNodeinfo", dbr);        //查找本机节点信息
			return (rec!=null);
		}finally{
			DataStoreMan.getInstance().getDataStore("security").close(true);
		}	
		
	}
	private String saveNodeINfo(CompositeData data)
	{
		 DBSql dbsql = DBSql.getInstance("security");
		try{
			Date currentDate = Calendar.getInstance().getTime();
			String formatDate = doFormatDate(currentDate,true);
			String nodeID = data.getField("nodeid").strValue();
			String jgbh = data.getField("orgid").strValue();
			String nodeip = data.getField("nodeip").strValue();
			String nodeattr = data.getField("nodeattr").strValue();
			String nodemark = data.getField("nodemark").strValue();;
			String nodeport = data.getField("nodeport").strValue();
			
			//存储节点信息
			DBRecord dbr = new DBRecord();	
			dbr.setString("NodeID", nodeID);
			dbr.setString("OrgID", jgbh);
			dbr.setString("NodeIP", nodeip);
			dbr.setString("NodePort", nodeport);
			dbr.setString("NodeAttr", nodeattr);
			dbr.setString("Remark", nodemark);
			// New node rows start with status "0" and the current time as CreateDate.
			dbr.setString("status", "0");
			dbr.setString("CreateDate", formatDate);
			
		
			dbsql.execute("saveNodeInfo", dbr);
			// The node flag is raised before the parameter is written. If saveLocalNodeInfo
			// throws, only this flag is set and execute builds no result.
			KeyStoreFactory.setNodeUpdated(true); 
			
			dbr = new DBRecord();
			dbr.setString("ParaType", "localNodeId");
			dbr.setString("ParaValue", nodeID);
			
			dbsql.execute("saveLocalNodeInfo", dbr);
			KeyStoreFactory.setSysUpdated(true);
			return nodeID;
		}finally{
			 DataStoreMan.getInstance().getDataStore("security").close(true);
		}
		
	}
	public String doFormatDate(Date dtIn, boolean bShowTimePartIn)
	{
		// The result is always yyyy-MM-dd HH:mm:ss, 19 characters, whatever bShowTimePartIn is.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtIn);
	}
	

}

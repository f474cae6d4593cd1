/*
 * Looks up the active node of one organisation and returns its id, IP, attribute and remark as
 * fixed-width string fields, plus an explanatory keymsg. The data store is closed in the finally
 * block, even when the query or a field read throws.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 扩展服务->查询节点<br>
 * 输入：orgid
 * 输出：节点号nodeid，nodeip，nodeattr，nodemark，keymsg说明信息.
 */
public class SecuritySelectNode extends Normalsecurity {
  private static Log log = LogFactory.getLog(SecuritySelectNode.class);
 
  /**
   * 扩展服务->查询节点
   */
  @Override
  public ServiceResult execute(CompositeData data) {
	try{  
      ServiceResult sr = new ServiceResult();
      CompositeData cd = new CompositeData();
      String orgid = data.getField("orgid").strValue();
		DBRecord dbr=new DBRecord();
		String nodeid="";
		//增加返回数据类型前需要初始化
		String nodeip="";
		String nodeAttr="";
		String nodeRemark="";
		dbr.setString("OrgID",orgid);
		// Status "0" restricts the lookup to the active node row, matching what the node-saving
		// service inserts.
		dbr.setString("status","0");
		DBRecord result=DBSql.getInstance("security").query("getNodeinfo",dbr);
		// With no row found, the four value fields below are still added, each holding an empty
		// string, so the output shape is the same in both cases.
		if(result==null) {
		  	Field fld= new Field(new FieldAttr( FieldType.FIELD_STRING,32));
		  	fld.setValue("数据库中没有相应的节点信息");
		  	cd.addField("keymsg",fld);
		}else{
			nodeid=result.getString("nodeid");
			nodeip=result.getString("nodeip");
			nodeAttr=result.getString("nodeattr");
			nodeRemark=result.getString("remark");
		  	Field fld2 = new Field(new FieldAttr(FieldType.FIELD_STRING,16));
		  	fld2.setValue("查询节点的编号为:");
		  	cd.addField("keymsg",fld2);		
		}
		  	// Field widths are 9 for the node id, 15 for the IP, 1 for the attribute and 255 for
		  	// the remark.
		  	Field fld= new Field(new FieldAttr( FieldType.FIELD_STRING,9));
		  	fld.setValue(nodeid);
		  	cd.addField("nodeid",fld);
		  	
		  	 fld= new Field(new FieldAttr( FieldType.FIELD_STRING,15));
		  	fld.setValue(nodeip);
		  	cd.addField("nodeip",fld);
		  	
		  	 fld= new Field(new FieldAttr( FieldType.FIELD_STRING,1));
		  	fld.setValue(nodeAttr);
		  	cd.addField("nodeattr",fld);	
		  	 fld= new Field(new FieldAttr( FieldType.FIELD_STRING,255));
		  	fld.setValue(nodeRemark);
		  	cd.addField("nodemark",fld);				  		  	
		sr.setOutput(cd);
		sr.setStatus(ServiceResultStatus.SUCCESS);
		return sr;
	}finally{
		DataStoreMan.getInstance().getDataStore("security").close(true);
	}
  }
}

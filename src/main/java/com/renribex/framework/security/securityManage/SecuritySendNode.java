/*
 * Sends one organisation's node registration to that node over the "security-tcp-adapter"
 * component and returns the raw reply in result. packNodeinfo reads the active node row and builds
 * a fixed-layout string. It returns "" when no row exists and "1" when the node is central. These
 * two sentinel values are turned into messages instead of being sent.
 */
package com.renribex.framework.security.securityManage;

import com.dc.datastore.DataStoreMan;
import com.renribex.framework.utils.compositedatatools.DBRecord;
import com.dc.db.DBSql;
import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManagerGetter;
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
 * 扩展服务->分发节点<br>
 * 输入：orgid
 * 输出：keymsg说明信息，result发送结果
 */
public class SecuritySendNode extends Normalsecurity {
  private static Log log = LogFactory.getLog(SecuritySendNode.class);
 
  /**
   * 扩展服务->分发节点
   */
  @Override
  public ServiceResult execute(CompositeData data) {
    if (log.isDebugEnabled()) {
      log.debug("扩展服务->分发节点信息<-开始执行！");
    }
    ServiceResult sr = new ServiceResult();
    CompositeData cd = new CompositeData();    
    Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING,40));
	fld.setValue("发送节点信息");
	String orgID = (String)data.getField("orgid").getValue();
	System.setProperty("key",orgID);
	cd.addField("keymsg",fld);
	fld = new Field(new FieldAttr(FieldType.FIELD_STRING,40));
	
	//封装数据包
	String input = packNodeinfo(orgID);
	if(input.equalsIgnoreCase("")){
		fld.setValue("数据库中没有该节点的相关信息，请查证！");
	}
	else if(input.equalsIgnoreCase("1")){
		fld.setValue("非法操作:不能对中心节点执行下发操作!");
	}
	else{
		// A fixed prefix is put before the packed node data; the string is then sent as bytes in
		// the platform default charset.
		input = "Security02Security02"+input;
		
				//发送tcp包
	    Adapter adapter = (Adapter) ComponentManagerGetter.getManager()
	        .getComponent("security-tcp-adapter");
	    // The reply bytes are decoded below with the platform default charset and returned
	    // unchanged.
	    byte[] result = (byte[]) adapter.doComm(input.getBytes());
		
		fld.setValue(new String(result));
	}
	
	cd.addField("result",fld);	    
    sr.setOutput(cd);
    sr.setStatus(ServiceResultStatus.SUCCESS);
    return sr;
  }
  
  //封装节点信息为数据包
  private  String packNodeinfo(String orgID){
  	try{
	  	DBRecord dbr = new DBRecord();
	  	dbr.setString("OrgID",orgID);
	  	dbr.setString("status","0");
	  	DBRecord rec = DBSql.getInstance("security").query("getNodeinfo",dbr);
	  	if(rec==null)
	  		return "";
	  	// The first nine characters of the stored node id are taken; a shorter id makes substring
	  	// throw.
	  	String nodeId =rec.getString("NodeId").substring(0,9);//9位的节点号
	  	String nodeAttr = rec.getString("NodeAttr");//节点属性
	  	String nodeIP = rec.getString("nodeIP");//主机IP
	  	String nodePort= rec.getString("NodePort");//主机端口
	  	String remark =rec.getString("Remark");//备注
	  
	  	//只对非中心节点进行下发操作
	  	if(nodeAttr.equalsIgnoreCase("1"))
	  		return "1";
	  	//节点信息长度统一处理
	  	int lengthOfRemark=remark.length();
	  	// The remark is padded with spaces to at least 255 characters, so the fields after it
	  	// start at a fixed offset; longer remarks are not trimmed.
	  	for(int i=lengthOfRemark;i<255;i++){
	  		remark+=" ";
	  	}
	  	// Layout: node id (9), orgid, IP, attribute, remark (255+), port, then the IP a second
	  	// time.
	  	String result = nodeId+orgID+nodeIP+nodeAttr+remark+nodePort+nodeIP;
	  	return result;
  	}finally{
	  	DataStoreMan.getInstance().getDataStore("security").close(true);  	
  	}
  }
}

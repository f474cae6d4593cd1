/*
 * Requests a new key from a central node over the "security-tcp-adapter" component and stores it
 * locally. verifyStatus first requires an active master key before a base key (type "1") can be
 * requested, and an active base key before any other type. The node id, key type and encrypt mode
 * are then sent, and the returned key goes to saveKey. saveKey re-encrypts a base key under the
 * local master key, or keeps other types as received, then runs the old-key statements and inserts
 * the new key with sign "0". Failures come back as a reply starting with "z" or a saveKey string
 * starting with "0", and each becomes an ERROR result.
 */
package com.renribex.framework.security.securityManage;

import com.dc.datastore.DataStoreMan;
import com.renribex.framework.utils.compositedatatools.DBRecord;
import com.renribex.framework.utils.compositedatatools.DBRecordSet;
import com.dc.db.DBSql;
import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManagerGetter;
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
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 申请密钥
 * 处理流程：判断状态是否正常
              发送数据申请密钥
              保存密钥
 */
public class SecurityRequestKey extends Normalsecurity{
	private static Log log = LogFactory.getLog(SecurityRequestKey.class);
	/**
	 * verifyStatus writes this just before it returns false, and execute reads it straight after.
	 * It therefore holds only the message of the latest failed check.
	 */
	private String errMsg = "";
	
	public ServiceResult execute(CompositeData data) {

		ServiceResult sr = new ServiceResult();
		CompositeData cd = new CompositeData();
		//判断密钥的状态是否正常
		String keyType = data.getField("keytype").strValue();
		if(!verifyStatus(keyType)){
			Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING,32));
			fld.setValue(errMsg);
			cd.addField("errormsg",fld);
			sr.setOutput(cd);
			sr.setStatus(ServiceResultStatus.ERROR);
			return sr;
		}
		
		String encryptMode = data.getField("encryptmode").strValue();
		String nodeID = getlocalNodeID();
		String msg = packSendMeg(nodeID,keyType,encryptMode);
		Adapter adapter = (Adapter)ComponentManagerGetter.getManager().getComponent("security-tcp-adapter");
		String resultStr = "";
		try{
			// Request and reply bytes use the platform default charset. Any adapter exception
			// gives a fixed communication error and leaves the key store unchanged.
			byte [] result =(byte[])adapter.doComm(msg.getBytes());
			resultStr = new String(result);
		}catch(Exception e){
			Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING,32));
			fld.setValue("同中心节点通讯异常");
			cd.addField("errormsg",fld);
			sr.setOutput(cd);
			sr.setStatus(ServiceResultStatus.ERROR);
			return sr;
		}
		//判断申请的结果
		if(resultStr.startsWith("z")){
			//说明申请失败
			Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING, 32));
			// A reply starting with "z" is a refusal, and the rest of the reply becomes the error
			// text.
			fld.setValue(resultStr.substring(1));
			cd.addField("errormsg",fld);
			sr.setOutput(cd);
			sr.setStatus(ServiceResultStatus.ERROR);
			return sr;
		} else {
			//保存密钥 ，注意判断加密方式，解密
			String key = resultStr.substring(1,49);
			String resultSave = saveKey(keyType,key,encryptMode,nodeID);
			
			// A leading "0" marks a saveKey failure. For example, "0获取主密钥失败" becomes errormsg
			// "获取主密钥失败". The success text never starts with "0".
			if(resultSave.startsWith("0")){
				Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING, 32));
				fld.setValue(resultSave.substring(1));
				cd.addField("errormsg",fld);
				sr.setOutput(cd);
				sr.setStatus(ServiceResultStatus.ERROR);
				return sr;
			}else{
				Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING, 32));
				fld.setValue(resultSave);		
				cd.addField("keymsg",fld);
				sr.setOutput(cd);
				if (cd.getField("status") == null) {
					sr.setStatus(ServiceResultStatus.SUCCESS);
				}else {
					if ("1".equalsIgnoreCase(cd.getField("status").strValue())) {
						if(log.isDebugEnabled()) log.debug("设置服务执行状态为error");
						sr.setStatus(ServiceResultStatus.ERROR);
					}else {
						sr.setStatus(ServiceResultStatus.SUCCESS);
					}
				}
				return sr;
			}
		}
	
	}
	private String getlocalNodeID() {
		
		//获取本机的节点号
		try{
			DBRecord dbr = new DBRecord();	
			dbr.setString("ParaType", "localNodeId");
			
			DBRecord rec = DBSql.getInstance("security").query("getlocalNodetype", dbr);
			if(rec==null) {
				return "";
			}
			// Only the first nine characters of ParaValue are used, so a shorter value throws.
			// With no parameter row the id is empty, and the request is sent without one.
			return rec.getString("ParaValue").substring(0,9);			
						
		}finally{
			DataStoreMan.getInstance().getDataStore("security").close(true);
		}	
	}
	private String packSendMeg(String nodeID,String keyType,String encryptMode) { 
		// The fields follow the fixed prefix with no separators. For example, node "123456789",
		// type "2" and mode "1" append "12345678921".
		return "Security30Security30" + nodeID + keyType + encryptMode;
	}
	/**
	 * Every failure returns "0"-prefixed text before any row is deleted or written, so the
	 * existing key stays in place.
	 */
	private String saveKey(String keytype, String key ,String encryptMode,String localNodeID ) {
		DBSql dbsql = DBSql.getInstance("security");
		
		try {
			
			String mK = "";  //保存主密钥
			String decKey = "";  //解密的密钥
			String bK = "";
			String encryptedKey = "";
			DBRecord dbr = new DBRecord();	
			dbr.setString("Keytype", "0");
			dbr.setString("Keysign", "0");
			// The master key is fetched for every key type. A missing or undecryptable master key
			// therefore fails even requests whose key would be stored as received.
			DBRecord result = dbsql.query("getKeylocal", dbr);
			if (result == null) {
				return "0获取主密钥失败";
			}
			String tmpKey = result.getString("key");				
			try {
				mK = DESKey.desDecrypt(tmpKey, DESKey.MK_PROTECT_KEY);
			}catch(Exception e) {
						
				return "0解密主密钥失败";
			}
			//说明当前传递密钥为基本密钥,则用原基本密钥进行解密，或用0解密
			if (keytype.equalsIgnoreCase("1")) {
				//如果不加密，则用0来加解密，相当于没有操作
				if (encryptMode.equalsIgnoreCase("0")) {
					// The decryption key is built from '0' characters, one per character of key,
					// which makes 48 when called from execute.
					for(int i = 0 ;i <key.length() ; i ++){
						decKey = decKey + "0";
					}
				}else {
					dbr = new DBRecord();	
					dbr.setString("Keytype", "1");
					dbr.setString("Keysign", "0");
					result = dbsql.query("getKeylocal", dbr);
					if (result == null) {
						return "0无法获得相应解密基本密钥";
					}					
					// The stored base key is itself encrypted under the master key, so it is
					// decrypted with mK before it can decrypt the received key.
					decKey = result.getString("key");
					
					try {
						 bK  = DESKey.desDecrypt(decKey,mK);
						 decKey = bK;
					}catch(Exception e) {							
						return "0解密基本密钥失败";
					}					
				}
				//用解密密钥对基本密钥进行解密，随后用主密钥加密存储。
				try {
					String basekey = DESKey.desDecrypt(key,decKey);
					// The received base key is decrypted with decKey and then re-encrypted with
					// mK. The row written below therefore holds it under the local master key.
					encryptedKey = DESKey.desEncrypt(basekey,mK);					
				}catch(Exception e) {
					return "0加解密密钥失败";					
				}
				//删除原来的基本密钥
				deleteBK(localNodeID,dbsql);
							
			}else {
				encryptedKey = key;
				//删除原来的非基本密钥
				deleteWK(localNodeID,keytype,dbsql);
			}
			
			//对新密钥进行存储
			Date currentDate = Calendar.getInstance().getTime();
			String formatDate = doFormatDate(currentDate,true);
			DBRecord saveRec = new DBRecord();	
			saveRec.setString("NodeID", localNodeID);
			saveRec.setString("Keytype", keytype);
			saveRec.setString("KeySign", "0");
			saveRec.setString("CreateDate", formatDate);
			saveRec.setString("Key", encryptedKey);	
			dbsql.execute("saveKey",saveRec);
			KeyStoreFactory.setKeyUpdated(true); 
			return "申请密钥并存储成功";
		} finally {
			DataStoreMan.getInstance().getDataStore("security").close(true);
		}
				
	}
	/**
	 * This uses the caller's DBSql and does not close the store, because saveKey's finally does
	 * that. The same record is reused for alterBKInfo, adding KeySign_old "0" and ModifyDate to
	 * the earlier values.
	 */
	private void deleteBK(String localNodeID,DBSql dbsql) {
		
		Date currentDate = Calendar.getInstance().getTime();
		String formatDate = doFormatDate(currentDate,true);
		DBRecord dbr = new DBRecord();	
		dbr.setString("NodeID", localNodeID);
		dbr.setString("Keytype", "0");
		dbr.setString("KeySign", "1");
		dbsql.execute("deleteOldBK",dbr);
		
		dbr.setString("NodeID", localNodeID);
		dbr.setString("Keytype", "0");
		dbr.setString("KeySign", "1");
		dbr.setString("KeySign_old", "0");
		dbr.setString("ModifyDate", formatDate);
		dbsql.execute("alterBKInfo",dbr);
	}
	/**
	 * This follows the same two steps as deleteBK, but uses the requested key type and runs
	 * deleteOldWK and then alterKeyInfo.
	 */
	private void deleteWK(String localNodeID,String keytype,DBSql dbsql) {
		Date currentDate = Calendar.getInstance().getTime();
		String formatDate = doFormatDate(currentDate,true);
		DBRecord dbr = new DBRecord();	
		dbr.setString("NodeID", localNodeID);
		dbr.setString("Keytype", keytype);
		dbr.setString("KeySign", "1");
		dbsql.execute("deleteOldWK",dbr);
		
		dbr.setString("NodeID", localNodeID);
		dbr.setString("Keytype", keytype);
		dbr.setString("KeySign", "1");
		dbr.setString("KeySign_old", "0");
		dbr.setString("ModifyDate", formatDate);
		dbsql.execute("alterKeyInfo",dbr);
	}
	private String doFormatDate(Date dtIn, boolean bShowTimePartIn)
	{
		if(bShowTimePartIn)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtIn);
		else
			return new SimpleDateFormat("yyyy-MM-dd").format(dtIn);
	}
	/*
	 * 关于状态判断：
	 * 1)申请普通密钥，则判断本地基本密钥状态正常
	 * 2)申请基本密钥，则判断本地主密钥状态正常即可
	 */
	private boolean verifyStatus(String keyType2Req) {
		
		try {
			Set keys = new HashSet();
			//正在使用的密钥类型集合
			DBRecord dbr = new DBRecord();	
			dbr.setString("KeySign", "0");
			// This collects the KeyType of every row with KeySign "0". An empty result fails both
			// branches. For example, active types {"0"} let a request for "1" pass, but a request
			// for "2" fails with the base-key message.
			DBRecordSet rec = DBSql.getInstance("security").queryRecords("getKeyStore", dbr);		
			
			if (!rec.isEmpty()) {
				for(int i = 0 ; i < rec.size() ; i ++){
					DBRecord row = rec.getRow(i);
					String keyType = row.getString("KeyType");
					keys.add(keyType);
				}
			}
			if(keyType2Req.equalsIgnoreCase("1")){
				//申请基本密钥
				if(!keys.contains("0")){
					errMsg = "本地主密钥状态不正常";
					return false;
				}					
			} else {
				//申请普通密钥
				if(!keys.contains("1") && !keyType2Req.equalsIgnoreCase("1")){
					errMsg = "本地基本密钥状态不正常";
					return false;
				}
			}
			return true;
		}finally{
			DataStoreMan.getInstance().getDataStore("security").close(true);
		}
	}

}

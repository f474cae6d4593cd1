/*
 * Takes two key halves from the request, joins them into a master key, encrypts it with
 * DESKey.MK_PROTECT_KEY and stores it in the "security" data store as node 000000000, key type
 * "0", sign "0". If a master key row is already found, deleteMK runs before saveMK inserts the new
 * one. Each database helper closes the "security" data store in its own finally block, so each
 * step runs as its own unit.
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
 * 扩展服务--生成主密钥--手动
 *  处理流程：1、接受输入信息：两个密码。
 *          2、生成主密钥。首先执行判断，判断现在是否存在主密钥。如果存在的话，
 *             则进行备份，同时进行更新其状态为废弃。然后存储现在生成的主密钥，状态为"生效"，
 *             并记录创建时间等信息，更新标志位为"1"。如果主密钥不存在，则直接进行存储当前生成的主密钥。
 */
public class SecurityHandMK extends Normalsecurity {
	private static Log log = LogFactory.getLog(SecurityHandMK.class);
	
	/**
	 * If encryption fails, it returns an ERROR result with errormsg and writes nothing. Otherwise
	 * the result is SUCCESS once the save returns. Database exceptions from the helpers propagate
	 * out.
	 */
	public ServiceResult execute(CompositeData data) {
		String key1 = data.getField("firstkey").strValue();
		String key2 = data.getField("lastkey").strValue();
		// The halves are joined in order, firstkey then lastkey. This plaintext is what gets
		// encrypted here, and it is also what comes back in the "key" output field.
		String autoMK = key1 + key2;
		try {
			autoMK = DESKey.desEncrypt(autoMK,DESKey.MK_PROTECT_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			ServiceResult errSr = new ServiceResult();
			CompositeData errCd = new CompositeData();
			Field errFld = new Field(new FieldAttr(FieldType.FIELD_STRING,32));
			errFld.setValue("加密主密钥失败");
			errCd.addField("errormsg", errFld);
			errSr.setOutput(errCd);
			errSr.setStatus(ServiceResultStatus.ERROR);
			return errSr;
		}
		
		// isExistMK returns true when no row is found, so the negation runs deleteMK only when a
		// master key row already exists.
		if (!isExistMK())  //如果主密钥存在，进行备份
			deleteMK();
		saveMK(autoMK); //保存当前的主密钥
		
		if (log.isDebugEnabled()) 
			log.debug("扩展服务->手动生成密钥<-密钥存储成功！");
		
		
		//对输出进行设置
		ServiceResult sr = new ServiceResult();
		CompositeData cd = new CompositeData();
		Field keyFld = new Field(new FieldAttr(FieldType.FIELD_STRING,16));
		// The reply carries the halves as entered, not the encrypted form that saveMK stores.
		keyFld.setValue(key1+key2);  //返回密钥
		cd.addField("key", keyFld);
		
		Field keyMsgFld = new Field(new FieldAttr(FieldType.FIELD_STRING,16));
		keyMsgFld.setValue("成功生成主密钥");
		cd.addField("keymsg", keyMsgFld);
		
		sr.setOutput(cd);
		sr.setStatus(ServiceResultStatus.SUCCESS);
		
		return sr;
	}
	//查询主密钥，不存在时返回true
	private boolean isExistMK(){
		try{
			// These are the same NodeID and KeyType values that saveMK writes.
			String nodeID = "000000000";
			DBRecord dbr = new DBRecord();	
			dbr.setString("nodeid", nodeID);
			dbr.setString("Keytype", "0");
			DBRecord result = DBSql.getInstance("security").query("existMasterKey", dbr);
			return (result == null);
		}finally{
			DataStoreMan.getInstance().getDataStore("security").close(true);
		}	
		
	}
	private void deleteMK(){
		try{
			Date currentDate = Calendar.getInstance().getTime();
			String formatDate = doFormatDate(currentDate,true);
			DBSql dbsql = DBSql.getInstance("security");
			DBRecord dbr = new DBRecord();	
			dbr.setString("Keysign","1");
			// deleteOldMK runs with Keysign "1" before alterMKInfo, which gets Keysign "1",
			// Keysign_old "0" and the current time as ModifyDate. Both statements share one DBSql,
			// and the store is closed only after both have run.
			dbsql.execute("deleteOldMK",dbr);  //删除原来存储的主密钥
			
			dbr = new DBRecord();	
			dbr.setString("Keysign", "1");
			dbr.setString("Keysign_old", "0");
			dbr.setString("ModifyDate", formatDate);
			dbsql.execute("alterMKInfo", dbr);	//修改主密钥的状态
		}finally{
			DataStoreMan.getInstance().getDataStore("security").close(true);
		}	
	}
	private void saveMK(String handMK)
	{
		try{
			Date currentDate = Calendar.getInstance().getTime();
			String formatDate = doFormatDate(currentDate,true);
			DBRecord rec = new DBRecord();
			rec.setString("NodeID","000000000");
			rec.setString("KeyType","0");
			rec.setString("KeySign","0");  //当前的主密钥已经生效。
			rec.setString("Key", handMK);
			rec.setString("CreateDate", formatDate);
			DBSql.getInstance("security").execute("saveKey", rec);  //保存新生成的主密钥
			// This is reached only after the saveKey insert returns, so a failed insert leaves the
			// key-updated flag untouched.
			KeyStoreFactory.setKeyUpdated(true); 
		}finally{
			 DataStoreMan.getInstance().getDataStore("security").close(true);
		}
		
	}
	/**
	 * The result always has the form yyyy-MM-dd HH:mm:ss, which is 19 characters, whatever the
	 * flag.
	 */
	public String doFormatDate(Date dtIn, boolean bShowTimePartIn)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dtIn);
	}
	

}

/*
 * Returns a key for a given hsm_id, reading it from the local database through the "select_MM"
 * query when a row exists. When no row exists, init reads the createkey request and response
 * layout from shared/hsmessages.xml under the EAI_HOME system property. createKey then sends the
 * built command through the "security-hsm-tcp-adapter" component and cuts the key out of the
 * reply, and the result is stored with "insert_MM". init must run before createKey, because
 * createKey uses the command string and offsets that init fills. The flag passed to getHsmKey is
 * also kept in HSM_FLAG, which init checks to choose the key index.
 */
package com.renribex.framework.security.impl;

import com.renribex.framework.utils.compositedatatools.DBRecord;
import com.dc.db.DBSql;
import com.dc.eai.adapter.Adapter;
import com.dc.eai.component.ComponentManagerGetter;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class GetHsmKey {

	private static Log log = LogFactory.getLog(GetHsmKey.class);

	private String cmd = "";

	private String keyflag = "";

	private String bmkindex = "";
	private String bnkindex = "";
	private String beginIndexs = "";
	private int beginIndex = 0;

	private String endIndexs = "";
	private int endIndex = 0;

	private String createkey = "";
	/**
	 * Holds the flag last given to setBmkIndex; when it is "2", init uses bnkindex in place of
	 * bmkindex.
	 */
	private String HSM_FLAG = "1";

	public void init() {
		if (log.isDebugEnabled()) {
			log.debug("开始读取16报文");
		}
		try {
			String eaiHome = System.getProperty("EAI_HOME");
			SAXBuilder builder = new SAXBuilder();
			Document document = builder.build(new File(eaiHome
					+ "/shared/hsmessages.xml"));
			Element root = document.getRootElement();
			Element createkeylist = root.getChild("createkey");
			Element request = createkeylist.getChild("request");
			List fields = request.getChildren("field");
			Iterator it = fields.iterator();

			while (it.hasNext()) {
				Element field = (Element) it.next();
				String name = field.getAttributeValue("name");
				if (name.equalsIgnoreCase("cmd")) {
					this.cmd = field.getAttributeValue("value");
				}
				if (name.equalsIgnoreCase("keyflag")) {
					this.keyflag = field.getAttributeValue("value");
				}
				if (name.equalsIgnoreCase("bmkindex")) {
					this.bmkindex = field.getAttributeValue("value");
				}
				if (name.equalsIgnoreCase("bnkindex")) {
					this.bnkindex = field.getAttributeValue("value");
				}

			}
			if("2".equals(HSM_FLAG)){
				bmkindex = bnkindex;
			}
			// The request joins cmd, keyflag and the chosen index with no separator, so cmd "AB",
			// keyflag "1" and index "001" give "AB1001". trim then removes only leading and
			// trailing spaces.
			this.createkey = this.cmd + this.keyflag + this.bmkindex;
			this.createkey = this.createkey.trim();

			Element response = createkeylist.getChild("response");
			List resfields = response.getChildren("field");
			Iterator resit = resfields.iterator();
			while (resit.hasNext()) {

				Element resfield = (Element) resit.next();
				String name = resfield.getAttributeValue("name");
				if (name.equalsIgnoreCase("pik")) {

					// These are the key's character offsets in the reply. A missing or non-numeric
					// attribute makes parseInt throw, and that surfaces as the SecurityException
					// below.
					this.beginIndexs = resfield.getAttributeValue("beginindex");
					this.beginIndex = Integer.parseInt(beginIndexs);
					this.endIndexs = resfield.getAttributeValue("endindex");
					this.endIndex = Integer.parseInt(endIndexs);

				}

			}
		} catch (Exception exc) {
			throw new SecurityException("读取16报文失败");
		}
		if (log.isDebugEnabled())
			log.debug("读取60报文");
	}
    
	/**
	 * 获得传输密钥
	 * 1表示传输硬密钥 2表示电话银行存储密钥
	 * @param flag
	 * @return
	 */
	public String getHsmKey(String flag) {
		String createdhsmkey = null;
		// This runs first so that init, if it is reached, sees this flag.
		setBmkIndex(flag); 
		if ("1".equals(flag)) {
			if (log.isDebugEnabled()) {
				log.debug("从数据库查询传输密钥信息..");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("从数据库查询电话银行密钥信息..");
			}
		}
		DBRecord dbr = new DBRecord();
		DBSql sql = DBSql.getInstance("local");
	    dbr.setString("hsm_id", flag);	
		// query returning null sends control to key generation. A found row's pik is trimmed and
		// returned without contacting the device.
		dbr = sql.query("select_MM", dbr);
		if (dbr != null) {
			createdhsmkey = dbr.getString("pik");
			createdhsmkey = createdhsmkey.trim();
			return createdhsmkey;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("数据库没有密钥信息,开始生成密钥..");
			}
			// init runs again on every generation, so the XML file is reread each time no key is
			// stored.
			init(); 
			createdhsmkey = createKey();
			createdhsmkey = createdhsmkey.trim(); 
			if (log.isDebugEnabled()) {
				log.debug("将生成密钥保存到数据库..");
			}
			DBRecord record = new DBRecord();
			record.setString("pik", createdhsmkey);
			record.setString("hsm_id", flag);
			if ("1".equals(flag)) {
			   record.setString("remark", "传输硬密钥");
			} else {
				 record.setString("remark", "电话银行存储密钥");
			}
		
			// The new row pairs the key with the same hsm_id, so a later call with this flag takes
			// the database path.
			sql.execute("insert_MM", record); 
			return createdhsmkey;
		}

	}
    public void setBmkIndex(String hsm_flag){
    	HSM_FLAG = hsm_flag;
    }
	public String createKey() {
		Adapter hsmsa = (Adapter) ComponentManagerGetter.getManager()
				.getComponent("security-hsm-tcp-adapter");
		Object receviceMessages = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("开始连接加密机..");
			}
			receviceMessages = hsmsa.doComm(createkey);
			if (log.isDebugEnabled()) {
				log.debug("连接加密机结束..");
			}
		} catch (Exception e) {
			throw new SecurityException("调用通讯接口(连接加密机)出错！");
		}
		// The reply must be a byte array and is decoded with the platform default charset.
		// substring takes characters from beginIndex up to endIndex exclusive, so offsets 4 and 20
		// give a 16-character key.
		String createdkey = new String((byte[]) receviceMessages);
		String receivePIK = createdkey.substring(this.beginIndex, this.endIndex);
		return receivePIK;
	}

}

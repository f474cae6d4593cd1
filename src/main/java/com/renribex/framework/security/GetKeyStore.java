/*
 * Background task that loads the encryption-field configuration, then, unless its SecEffective
 * switch is "0", polls the update flags in KeyStoreFactory every two seconds and reloads whichever
 * data is stale from the "security" data store. A key refresh decrypts keys in a chain: a protect
 * key opens the master key, the master key opens each node's basic key, and each basic key opens
 * that node's working keys, which are then published. A node refresh publishes organisation-to-IP
 * and organisation-to-node maps, and a system refresh sets the central-node flag and the local
 * node id.
 */
package com.renribex.framework.security;

import com.dc.datastore.DataStoreMan;
import com.renribex.framework.utils.compositedatatools.DBRecord;
import com.renribex.framework.utils.compositedatatools.DBRecordSet;
import com.dc.db.DBSql;
import com.dc.xml.binding.ExtDigesterHelper;
import com.renribex.framework.security.keystore.DESKey;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 		负责从数据库中获取密钥，
 *             根据更新标识刷新密钥仓库，同时获取节点信息
 */
public class GetKeyStore implements Runnable
{

	private Log log = LogFactory.getLog(GetKeyStore.class);
	private int sleepTime = 2000;		//主线程休眠时间，两秒
	/**
	 * Volatile so that a stopRunning call from another thread is seen by the polling loop, which
	 * checks it once per pass.
	 */
	private volatile boolean stopThread = false;

	/**
	 * 主线程：初始化配置文件，每隔两秒，查看密钥仓库以及节点列表是否更新，如果需要，从数据库中重新获得密钥
	 */
	public void run() {
		// Must come first, because the SecEffective switch read next lives in the configuration
		// this call stores in KeyStoreFactory; a load failure ends the thread with an exception.
		initFiled2encrypt();
		String secEffective;
		try {
			secEffective = KeyStoreFactory.getField2encrypt().getSwitch("SecEffective");
		} catch (Exception e) {
			throw new SecurityNormalException("\u83b7\u53d6\u5b89\u5168\u7ec4\u4ef6\u5f00\u5173\u5931\u8d25");
		}		//通过配置文件获取开关
		// A switch value of "0" skips the loop entirely, so no keys or node data are ever loaded
		// and the thread ends after the debug log.
		if(!secEffective.equalsIgnoreCase("0"))
		{
			while (!stopThread) {
				// The else-if chain performs at most one refresh per two-second pass, with keys
				// first. Since all three flags start true, the first pass loads keys, the second
				// node addresses, and the third node type and id.
				if (KeyStoreFactory.getKeyUpdated())
				{
					getkeystore();
					// Cleared only after the refresh returns; if the refresh throws, the exception
					// leaves run and the flag stays true.
					KeyStoreFactory.setKeyUpdated(false);
				}
				else if (KeyStoreFactory.getNodeUpdated())
				{	
					getNodeIP();
					KeyStoreFactory.setNodeUpdated(false);
				}
				else if (KeyStoreFactory.getSysUpdated())
				{	
					getNodeType();
					getNodeID();
					KeyStoreFactory.setSysUpdated(false);
				}
				// An interrupt only cuts this sleep short; the loop carries on until stopThread is
				// set.
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					if (log.isDebugEnabled()){
						log.debug(e+"\n"+e.getMessage());}
				}
	
			}
		}
		else
		{
			if (log.isDebugEnabled())
			{
				log.debug("\u5b89\u5168\u5b50\u7cfb\u7edf\u5f53\u524d\u72b6\u6001\u4e3a\u5173\u95ed");
			}
				
		}
	}   

	/**
	 * Only requests the stop; it neither interrupts the sleep nor waits for run to return, so the
	 * thread may still finish one refresh and one sleep.
	 */
	public void stopRunning() {
		stopThread = true;
	}

	/**
	 * 从数据库中获取密钥，并解密工作密钥；
	 * 更新密钥仓库
	 */
	private void getkeystore() {
		//封装得到的各种KEY
		if (log.isDebugEnabled()){
			log.debug("\u83b7\u53d6\u5bc6\u94a5\u4ed3\u5e93\u5f00\u59cb");
		}
		try {

			String mK = "";		//主密钥
			String bK = "";			//基本密钥
		
			DBRecord dbr = new DBRecord();
			dbr.setString("KeySign", "0");
			DBRecordSet rec = DBSql.getInstance("security").queryRecords("getKeyStore", dbr);
			Map keyStore = new HashMap();		//tmpNodeKeyStore的更大一级的Map
			Map nodeKeyStore = new HashMap();
			Map resultStore = new HashMap();
			// With no rows, the previously published key store is kept as it is.
			if (!rec.isEmpty()) {
				for (int i = 0; i < rec.size(); i++) {
					DBRecord row = rec.getRow(i);
					String nodeId = row.getString("NodeId");
					String keyType = row.getString("KeyType");
					String key = row.getString("Key");
					// Groups rows by node id into keyType-to-key maps: rows (N1,"1",a) and
					// (N1,"2",b) give {N1={1=a, 2=b}}, and a repeated node and key type keeps the
					// later key.
					if (keyStore.get(nodeId) != null) {
						nodeKeyStore = (HashMap) keyStore.get(nodeId);
						nodeKeyStore.put(keyType, key);
					} else {
						Map tmpnodeKeyStore = new HashMap();
						tmpnodeKeyStore.put(keyType, key);
						keyStore.put(nodeId, tmpnodeKeyStore);
					}

				}
				// The master key is the key-type "0" entry of node "000000000", opened with
				// DESKey.MK_PROTECT_KEY. It must be decrypted before any node key, because every
				// basic key is opened with it.
				Map tmpMKStore = (HashMap) keyStore.get("000000000");
				String tmpMk = (String) tmpMKStore.get("0");
				try {
					mK = DESKey.desDecrypt(tmpMk, DESKey.MK_PROTECT_KEY);
				} catch (Exception e) {
					throw new SecurityNormalException("\u89e3\u5bc6\u4e3b\u5bc6\u94a5\u5931\u8d25");
				}
				
				Set nodeIds = keyStore.keySet();
				for (Iterator it = nodeIds.iterator(); it.hasNext();) {
					String nodeId = (String) it.next();
					Map nodeKeys = (HashMap) keyStore.get(nodeId);
					// Nodes without a key-type "1" entry get no basic key and are left out of the
					// published store.
					if (nodeKeys.containsKey("1")) {
						String tmpBK = (String) nodeKeys.get("1");
						try {
							bK = DESKey.desDecrypt(tmpBK, mK);
						} catch (Exception e) {
							throw new SecurityNormalException("\u89e3\u5bc6\u57fa\u672c\u5bc6\u94a5\u5931\u8d25");
						}
						resultStore.put(nodeId,decryptWK(nodeKeys, new HashMap(), bK));	/*将密钥仓库中节点号作为键值，解密后的工作密钥作为内容放入密钥仓库*/
					} 
				}
				
				// The whole map is replaced at once, so nodes missing from this query disappear
				// from the store.
				KeyStoreFactory.setKeyStore(resultStore);
			}
		} finally {
			// Runs even when a decryption throws, so the data store is closed on both paths.
			DataStoreMan.getInstance().getDataStore("security").close(true);
		}
		if (log.isDebugEnabled()){
			log.debug("\u83b7\u53d6\u5bc6\u94a5\u4ed3\u5e93\u7ed3\u675f");
			log.debug("\u83b7\u53d6\u8282\u70b9IP\u4ee5\u53ca\u673a\u6784\u5bc6\u94a5\u7d22\u5f15&\u8282\u70b9ID\u5bf9\u5e94\u5217\u8868\u5f00\u59cb");
		}

	}


	/**
	 * Decrypts every key type except "0" and "1" with the given basic key and puts it into result,
	 * which is also returned. For example, {1=x, 2=y, 3=z} yields {2 and 3 mapped to the decrypted
	 * y and z}. The first failure aborts the whole key refresh.
	 */
	private Map decryptWK(Map nodeKeys, Map result,String bK) {
		Set keyTypes = nodeKeys.keySet();
		for (Iterator it = keyTypes.iterator();it.hasNext();)
		{
			String keyType = (String) it.next();
			if ((!keyType.equalsIgnoreCase("0")) &&(!keyType.equalsIgnoreCase("1")))
			{
				String tmpWK = (String) nodeKeys.get(keyType);
				String wK = "";
				try {
					wK = DESKey.desDecrypt(tmpWK, bK);
				} catch (Exception e) {
					throw new SecurityNormalException("\u89e3\u5bc6\u5de5\u4f5c\u5bc6\u94a5\u5931\u8d25");
				}
				result.put(keyType,wK);
			}
		}
		return result;
	}
	
	/**
	 * 通过数据库获取机构号与节点IP列表、机构号与节点ID列表
	 */
	private void getNodeIP(){
		try 
		{
		 
		DBRecordSet result = DBSql.getInstance("security").queryRecords("getIP", new DBRecord());
		Map<String, String> ipStore = new HashMap<String, String>();
		Map<String,String> org2node = new HashMap<String,String>();
		if (result != null)
		{
			for (int i = 0;i < result.size(); i++)
			{
				DBRecord dbr = result.getRow(i);
				String orgId = dbr.getString("orgId");
				String nodeIP = dbr.getString("NodeIP");
				String status = dbr.getString("status");
				String nodeID = dbr.getString("nodeid");
				// Only rows whose status is "0" are kept; a later row for the same organisation
				// overwrites the earlier IP and node id.
				if (status.equalsIgnoreCase("0"))
				{
					ipStore.put(orgId,nodeIP);
					org2node.put(orgId,nodeID);
				}
			}
			// When no row qualifies, both previously published maps are kept rather than emptied.
			if (!ipStore.isEmpty())
			{
				KeyStoreFactory.setIPstore(ipStore); 
				KeyStoreFactory.setorg2node(org2node);
			}
		}
		if (log.isDebugEnabled())
			log.debug("\u83b7\u53d6\u8282\u70b9IP\u4ee5\u53ca\u673a\u6784\u5bc6\u94a5\u7d22\u5f15&\u8282\u70b9ID\u5bf9\u5e94\u5217\u8868\u7ed3\u675f");
		} finally {
				DataStoreMan.getInstance().getDataStore("security").close(true);
			}
	}
	
	private void getNodeType()
	{
		if (log.isDebugEnabled())
			log.debug("\u8bbe\u7f6e\u672c\u5730\u8282\u70b9\u7c7b\u578b\u5f00\u59cb");
		try 
		{
		
		DBRecord dbr = new DBRecord();
		dbr.setString("ParaType", "localNodeId");
		DBRecord rec = DBSql.getInstance("security").query("getlocalNodetype", dbr);
		if (rec != null)
		{
			String localNodeID = rec.getString("ParaValue");
			// The last character of ParaValue decides: "12341" sets central to true, "12340" sets
			// it to false, and any other final character leaves the flag unchanged.
			char nodeAttr = localNodeID.charAt(localNodeID.length() - 1);
			if (nodeAttr == '1') KeyStoreFactory.setisCentral(true);
			else if (nodeAttr == '0') KeyStoreFactory.setisCentral(false);
		}
		} finally {
				DataStoreMan.getInstance().getDataStore("security").close(true);
			}
		
		if (log.isDebugEnabled())
			log.debug("\u8bbe\u7f6e\u672c\u5730\u8282\u70b9\u7c7b\u578b\u7ed3\u675f");
		
	}
	
	/**
	  * 初始化加解密Field列表
	  */
	 private void initFiled2encrypt()
	 {
	  if (log.isDebugEnabled())
	   log.debug("\u521d\u59cb\u5316\u52a0\u89e3\u5bc6Field\u5217\u8868\u5f00\u59cb");
	  // Both file paths hang off the EAI_HOME system property. The first file is passed as rules
	  // and the second as input to ExtDigesterHelper.load, whose result must be a
	  // SecurityConfigSet.
	  try {
	   //获取EAI_HOME路径
		  String eaiHome = System.getProperty("EAI_HOME");
	   
	   //获取配置文件所在目录
	   File rules = new File(eaiHome + "/shared/field2encrypt.rule.xml");
	   File input = new File(eaiHome + "/components/security/Field2Encrypt.xml");
	   
	   //创建配置文件路径字符串
	   String pathOfRule = "file:///" + rules.getAbsolutePath();
	   String pathOfXML = "file:///" + input.getAbsolutePath();
	   
	   //按规则文件加载XML配置
	   Object filed2encrypt = ExtDigesterHelper.load(new URL(pathOfRule),
	     getClass().getClassLoader(),new URL(pathOfXML));
	   
	   //存放加解密Field配置
	   KeyStoreFactory.setField2encrypt((SecurityConfigSet) filed2encrypt);
	  } catch (Exception exc) {
	   exc.printStackTrace();
	   throw new SecurityNormalException("\u521d\u59cb\u5316\u52a0\u89e3\u5bc6Field\u5217\u8868\u5931\u8d25");
	  }
	  if (log.isDebugEnabled())
	   log.debug("\u521d\u59cb\u5316\u52a0\u89e3\u5bc6Field\u5217\u8868\u7ed3\u675f");
	}
	
	 private void getNodeID()
		{
			if (log.isDebugEnabled())
				log.debug("\u5f00\u59cb\u4ece\u6570\u636e\u5e93\u83b7\u53d6\u672c\u5730\u673a\u6784\u53f7...");
			try 
			{
			
			DBRecord dbr = new DBRecord();
			dbr.setString("ParaType", "localNodeId");
			DBRecord rec = DBSql.getInstance("security").query("getlocalNodetype", dbr);
			if (rec != null)
			{
				String localNodeID = rec.getString("ParaValue");
				// Reads the same parameter as getNodeType but keeps its first four characters, so
				// "12341" becomes "1234"; ParaValue must be at least four characters long.
				String NodeID = localNodeID.substring(0, 4);
				KeyStoreFactory.setLocalNodeID(NodeID);
			}
			} finally {
					DataStoreMan.getInstance().getDataStore("security").close(true);
				}
			
			if (log.isDebugEnabled())
				log.debug("\u4ece\u6570\u636e\u5e93\u83b7\u53d6\u672c\u5730\u673a\u6784\u53f7\u7ed3\u675f");
			
		}
	
}

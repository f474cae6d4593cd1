/*
 * Static holder that the GetKeyStore thread fills with the key store, node address maps, local
 * node id, central flag and field configuration, and exposes through static getters. The three
 * update flags tell that thread what to reload: setting one back to true asks for a reload on its
 * next pass.
 */
package com.renribex.framework.security;

import java.util.HashMap;
import java.util.Map;

/**
 * 		KeyStoreFactory 密钥仓库工厂，用于开关缓存数据的存放和获取
 **/


public class KeyStoreFactory
{
	private static HashMap keyStore;	//密钥仓库
	private static String localNodeID;
	private static HashMap ipStore;		//机构号与IP对应表 KEY为机构号
	private static HashMap org2node;	//机构号与节点号对应表 KEY为机构号
	/**
	 * All three update flags start true, so the first passes of GetKeyStore load everything.
	 */
	private static boolean isNodeUpdated = true;	/*网络结点信息是否更新的标识符，
													true为需要从数据库中获得新的网络节点信息；
													false不需要*/
	private static boolean isKeyUpdated = true;		/*密钥信息是否更新的标识符，
													true为需要从数据库中获得新的密钥信息；
													false不需要*/
	private static boolean isSysUpdated = true;
	private static SecurityConfigSet field2encrypt;/*从Field2Encrypt.xml中读取所有需要加密/解密数据field的各项属性，
													保存在HashMap中做为缓存，HashMap的键值为Field的名称*/
	private static boolean isCentral = false;
	/*这里本地节点默认为非中心节点，下面的GetKeyStore类线程会从数据
	 * 库中确定是否是中心节点*/
	
	/**
	 * 获取密钥仓库
	 */
	public static Map getKeyStore(){
		// Returns the stored map itself, not a copy, or null before the first key refresh.
		if (keyStore != null)
		{
			return keyStore;
		}
		return null;
	}
	
	public static Map getIPStore(){
		if(ipStore != null)
			return ipStore;
		return null;
	}

	public static void setKeyStore(Map keystore) 
	{
		// The argument must be a HashMap or the cast throws; GetKeyStore passes one.
		keyStore = (HashMap)keystore;
	}
	
	public static void setIPstore(Map ipStoreIn) 
	{
		ipStore = (HashMap)ipStoreIn;
	}
	
	public static void setorg2node(Map org2nodeIn) 
	{
		org2node = (HashMap)org2nodeIn;
	}

	public static void setKeyUpdated(boolean flag) 
	{
		isKeyUpdated = flag;
	}

	public static boolean getKeyUpdated() 
	{
		return isKeyUpdated;
	}
	
	public static void setSysUpdated(boolean flag) 
	{
		isSysUpdated = flag;
	}

	public static boolean getSysUpdated() 
	{
		return isSysUpdated;
	}
	public static void setNodeUpdated(boolean flag) 
	{
		isNodeUpdated = flag;
	}

	public static boolean getNodeUpdated() 
	{
		return isNodeUpdated;
	}
	public static void setField2encrypt(SecurityConfigSet fieldnames)
	{
		field2encrypt = fieldnames;
	}
	public static SecurityConfigSet getField2encrypt() 
	{
		return field2encrypt;
	}

	public static HashMap getorg2node()
	{
		return org2node;
	}

	public static void setisCentral(boolean nodeType)
	{
		isCentral = nodeType;
	}
	
	public static boolean getisCentral()
	{
		return isCentral;
	}
	
	public static String getLocalNodeID()
	{
		return localNodeID;
	}
	
	public static void setLocalNodeID(String value)
	{
		localNodeID = value;
	}
	
	
}

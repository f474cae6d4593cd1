/*
 * Encrypts and decrypts configured values of a transaction message with DES keys from
 * KeyStoreFactory, either as a CompositeData tree or as its UTF-8 text. Every public entry except
 * the byte[] ones first reads the SecEffective switch and returns its input untouched when it is
 * "0". The tree paths take an org from SYS_HEAD and recursively build a new output tree. In that
 * tree, only fields named in the field2encrypt config set change, through a configured
 * SecurityInterface class or the keyed string methods. The byte[] paths find the same names with a
 * regex and rewrite the value text after the field tag.
 */
package com.renribex.framework.security;

import com.dc.eai.data.Array;
import com.dc.eai.data.AtomData;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.framework.security.keystore.DESKey;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 密码加解密，可以第三方调用
 * 一、字符串加解密
 * 		通过KeyStoreFactory.getKeyStore() 得到 keyStore 为：
 * 			keyStore=<NodeID,Map<KeyType,Key>>
 * 			desNode 通过 KeyStoreFactory.getorg2node() 映射为NodeID
 *		-------------------------加密Field-----------------------------------
 * 		使用：public static String encryptData(String srcData,int length,int keyType,String desNode)
 * 		参数：
 * 			srcData - 需加密的数据
 * 			length  - 加密数据的长度 （没用的变量）
 * 			keyType - 需用的key位置
 * 			desNode - 加密后想发往的节点号
 * 		 	
 * 二、CompositeData加解密
 * 		仅加解密CompositeData中配置的关键字，密钥索引取自SYS_HEAD的SOURCE_BRANCH_NO或DEST_BRANCH_NO
 *		----------------------加密CompositeData-----------------------------------
 * 			使用：public static CompositeData encryptData(CompositeData input)
 * 				  public static CompositeData encryptData(CompositeData input,boolean isRequest)
 * 				  public static CompositeData encryptDataLocal(CompositeData input)
 * 		------------------------解密CompositeData----------------------------------
 * 			使用：public static CompositeData decryptData(CompositeData input)
 * 				  public static CompositeData decryptData(CompositeData input,boolean isRequest)
 * 			 	  public static CompositeData decryptDataLocal(CompositeData input)
 * 
 * 三、通讯串加解密
 * 		encrypt(非对象加密，只针对通讯串)
 * 		decrypt(非对象解密，只针对通讯串)
 * 		encryptDataLocal(先将本地节点号写入SYS_HEAD的SOURCE_BRANCH_NO再加密)
 * 		decryptDataLocal(先将本地节点号写入SYS_HEAD的DEST_BRANCH_NO再解密)
 */

public class DataProcess {

	private static Log log = LogFactory.getLog(DataProcess.class);

	/**
	 * 实际上的加密演算法
	 * @param  srcData   待加密数据
	 * @param  length    保留 用不到
	 * @param  keyType   密钥索引
	 * @param  desNode	 待加密数据将发往何节点，注意传过来的值是org
	 * @return encryptData加密后的数据
	 * @throws Exception 抛出异常
	 */
	public static String encryptData(String srcData,int length,int keyType,String desNode) throws Exception {
		String secEffective=null;
		// Any failure while reading the switch, including missing configuration, surfaces as
		// SecurityNormalException, so callers handle one error type.
		try{
			secEffective = KeyStoreFactory.getField2encrypt().getSwitch("SecEffective");
		}catch(Exception e){
			throw new SecurityNormalException("获取安全组件开关失败");
		}
		// Only "0", compared case-insensitively, bypasses encryption; every other value goes on to
		// the key lookup.
		if(secEffective.equalsIgnoreCase("0")){
			log.debug("当前安全组件状态为关闭,encryptData直接返回原始数据");
			return srcData;
		}
		Map keyStore = KeyStoreFactory.getKeyStore();
		Map org2node = KeyStoreFactory.getorg2node();
		// desNode is an org code; org2node maps it to the node ID that indexes keyStore, which
		// holds one map of keys per node.
		String nodeID = (String)org2node.get(desNode);
		String desdata ;
		String key = "";
		try{
			// String.valueOf is used because both levels are keyed by strings, e.g. keyType 3
			// looks up "3" in the node's map.
			Map nodeKeyStore = (Map)keyStore.get(String.valueOf(nodeID));
			key = (String)nodeKeyStore.get(String.valueOf(keyType)); //get对应密钥位置的值
		}
		catch(Exception e){
			throw new SecurityNormalException("获取机构"+desNode+"的密钥失败");
		}
		// The length parameter is ignored; the result depends only on srcData and the key string
		// found above.
		desdata = DESKey.desEncrypt(srcData,key);
		return desdata;
	}

	/**
	 * 实际上的解密演算法
	 * @param  srcData  待解密数据
	 * @param  length	保留 用不到
	 * @param  keyType  密钥索引
	 * @param  srcNode	待解密数据来自何节点，注意传过来的值是org
	 * @return decryptData解密后的数据
	 * @throws Exception 抛出异常
	 */
	public static String decryptData(String srcData,int length,int keyType,String srcNode)throws Exception {
		String secEffective=null;
		try{
			secEffective = KeyStoreFactory.getField2encrypt().getSwitch("SecEffective");
		}catch(Exception e){
			throw new SecurityNormalException("获取安全组件开关失败");
		}
		if(secEffective.equalsIgnoreCase("0")){
			log.debug("当前安全组件状态为关闭,encryptData直接返回原始数据");
			return srcData;
		}
		Map keyStore = KeyStoreFactory.getKeyStore();
		Map org2node = KeyStoreFactory.getorg2node();
		// Mirrors the lookup in encryptData, so text encrypted for an (org, keyType) pair is
		// decrypted with the same pair's key.
		String nodeID = (String)org2node.get(srcNode);
		String desData;  //解密数据存放处
		String key = "";
		try{
			Map nodeKeyStore = (Map)keyStore.get(String.valueOf(nodeID));
			key = (String)nodeKeyStore.get(String.valueOf(keyType)); //get对应密钥位置的值
		}
		catch(Exception e){
			throw new SecurityNormalException("获取机构"+srcNode+"的密钥失败");
		}
		// DES is symmetric, so this uses the same key string that encryptData would pick for this
		// org and keyType.
		desData = DESKey.desDecrypt(srcData,key);
		return desData;
	}

	/**
	 * 加密演算法,按请求方向加密CompositeData
	 * @param  input    待加密的CompositeData
	 * @return CompositeData加密后的CompositeData
	 */
	public static CompositeData encryptData(CompositeData input) {
		// true selects the request-side encrypt type in each SecurityConfig.
		return encryptData(input,true);
	}

	/**
	 * 解密演算法,按请求方向解密CompositeData
	 * @param  input    待解密的CompositeData
	 * @return CompositeData解密后的CompositeData
	 */
	public static CompositeData decryptData(CompositeData input) {
		// true selects the request-side decrypt type in each SecurityConfig.
		return decryptData(input,true);
	}
	
	/**
	 * 加密演算法
	 * @param input compositeRec 非常量 待加密的CompositeRec 必须
	 * @param isRequest 是否是Client到Server的请求
	 * @return CompositeData加密后的CompositeData
	 */
	public static CompositeData encryptData(CompositeData input,boolean isRequest) {
		String secEffective=null;
		try{
			secEffective = KeyStoreFactory.getField2encrypt().getSwitch("SecEffective");
		}catch(Exception e){
			throw new SecurityNormalException("获取安全组件开关失败");
		}
		if(secEffective.equalsIgnoreCase("0")){
			log.debug("当前安全组件状态为关闭,encryptData直接返回原始数据");
			return input;
		}

		// Encrypted fields are new Field objects in this fresh tree; unconfigured fields are added
		// as the same Field objects as in input.
		CompositeData outRec = new CompositeData();

		String nodeInfo2Get = "";
		// A central node takes the org from DEST_BRANCH_NO and a branch node from
		// SOURCE_BRANCH_NO; decryptData picks the opposite field. Example: a branch sends
		// SOURCE=A, the centre decrypts with SOURCE=A, replies with DEST=A, and the branch
		// decrypts with DEST=A, so both ends use org A.
		if (KeyStoreFactory.getisCentral()){
			nodeInfo2Get = "DEST_BRANCH_NO";
		}
		else{
			nodeInfo2Get = "SOURCE_BRANCH_NO";
		}
		String orgID;
		try{
			// A missing SYS_HEAD or branch field throws and is reported as a failure to find the
			// key index.
			orgID = (String)input.getStruct("SYS_HEAD").getField(nodeInfo2Get).getValue();
		}
		catch(Exception e){
			throw new SecurityNormalException("在CompositeData获取通讯双方机构密钥索引失败");
		}
		// Maps field name to SecurityConfig; only names in this map are transformed, at any depth
		// of the tree.
		Map field2encrypt = KeyStoreFactory.getField2encrypt().getConfigSet();

		encrypt(input,outRec,field2encrypt,orgID,isRequest);

		return outRec;
	}

	/**
	 * 解密演算法
	 * @param input compositeRec 非常量 待解密的CompositeRec 必须
	 * @param isRequest 是否是Client到Server的请求
	 * @return CompositeData解密后的CompositeData
	 */
	public static CompositeData decryptData(CompositeData input,boolean isRequest) {
		String secEffective=null;
		try{
			secEffective = KeyStoreFactory.getField2encrypt().getSwitch("SecEffective");
		}catch(Exception e){
			throw new SecurityNormalException("获取安全组件开关失败");
		}
		if(secEffective.equalsIgnoreCase("0")){
			log.debug("当前安全组件状态为关闭,decryptData直接返回原始数据");
			return input;
		}
		CompositeData outRec = new CompositeData();	//输出CompositeData
		String nodeInfo2Get = "";	                //确定密钥顺序号时所查表的关键字
		// Chooses the header field opposite to encryptData's choice, so each side resolves the
		// same org.
		if (KeyStoreFactory.getisCentral()){
			nodeInfo2Get = "SOURCE_BRANCH_NO";		//确定密钥顺序号时所查表的关键字(总行)
		}
		else{                 
			nodeInfo2Get = "DEST_BRANCH_NO";        //确定密钥顺序号时所查表的关键字(前置机)
		}
		String orgID;
		try{
			orgID = (String)input.getStruct("SYS_HEAD").getField(nodeInfo2Get).getValue();
		}
		catch(Exception e){
			throw new SecurityNormalException("在CompositeData获取通讯双方机构密钥索引失败");
		}
		Map field2encrypt = KeyStoreFactory.getField2encrypt().getConfigSet();

		// decrypt hands its top-level source down to _decrypt, so handlers in integrated mode see
		// the whole message.
		decrypt(input,outRec,field2encrypt,orgID,isRequest);

		return outRec;
	}

	/**
	 * 用于交易数据根据配置文件进行加密操作
	 * @param  source    非常量 待加密的CompositeRec 必须
	 * @param  dest      CompositeRec加密后的输出CompositeRec 必须
	 * @param  orgID     密钥顺序号 必须
	 * @param  fieldName map(key/value:
	 *	+						"fieldName", SecurityConfig)
	 * @param isRequest 是否是Client到Server的请求
	 * @return none
	 */
	private static void encrypt(CompositeData source,CompositeData dest,Map fieldName,String orgID,boolean isRequest) {
		String name;
		SecurityConfig config;
		AtomData atom;
		// Each top-level entry is written to dest under the same name, keeping its kind: Field,
		// Array or Struct.
		for (Iterator it = source.iterator(); it.hasNext(); ) {
			name = (String)it.next();
			atom = source.getObject(name);
			if (atom.isField()){
				if (fieldName.containsKey(name)==true){
					Field fld = new Field(((Field)atom).getAttr());		//新建一个field因为原先Field大小已经指定
					config = (SecurityConfig)fieldName.get(name);
					// A null or "default" type falls through to the DES path below; any other
					// value is a class name to load.
					String encryptType = config.getencryptType(isRequest);
					//判断是否是自定义实现某个字段的加密
					if (encryptType!=null && encryptType.equals("default")==false){
						try {
							// A new handler instance is created for each matching field through
							// DataProcess's class loader, so the class needs an accessible
							// no-argument constructor.
							SecurityInterface impl = (SecurityInterface)DataProcess.class.getClassLoader().loadClass(encryptType).newInstance();
							String paraType = config.getencryptParaType();
							String encryptedData = "";
							// "String" passes only the value; any other paraType passes the
							// current struct and the value's toString(). Unlike decrypt, there is
							// no "integrated" branch here.
							if (paraType.equalsIgnoreCase("String")){
								Field tmp = (Field)atom;
								encryptedData = impl.EncryptData(tmp.strValue());
							}
							else{
								Field tmp = (Field)atom;
								encryptedData = impl.EncryptData(source,tmp.getValue().toString());
							}
							fld.setValue(encryptedData);
							dest.addField(name,fld);
							// Skips the DES path so the field is not added to dest a second time.
							continue;
						}
						catch(InstantiationException e) {
							e.printStackTrace();
							throw new SecurityNormalException("加载加密类失败"+encryptType);
						}
						catch(IllegalAccessException e) {
							e.printStackTrace();
							throw new SecurityNormalException("加载加密类失败"+encryptType);
						}
						catch(ClassNotFoundException e) {
							e.printStackTrace();
							throw new SecurityNormalException("加载加密类失败"+encryptType);
						}
					}
					
					// DES path: the config's keyType plus the org from SYS_HEAD select the key;
					// non-string fields are copied unchanged.
					String keyType = config.getkeyType();
					encrypt((Field)atom,fld,keyType,orgID);
					dest.addField(name,fld);
				}
				else{
					// Adds the same Field object, not a copy, so dest and source share it.
					dest.addField(name,(Field)atom);
				}
			}
			else if (atom.isArray()){	          			//如果是Array类型
				Array data = new Array();  					//存放加密后的数据
				encrypt((Array)atom,data,fieldName,orgID,isRequest);	//然后将非Field类型中的Field加密放入data，使用new Array的方法是为保持Array的类型
				dest.addArray(name,data);  					//然后将加密完的data放入dest
			}
			else if (atom.isStruct()){						//如果是CompositeData类型
				CompositeData data = new CompositeData(); 	//同上
				// Nested structs recurse with the same config map and org, so a configured name is
				// encrypted at any depth.
				encrypt((CompositeData)atom,data,fieldName,orgID,isRequest);
				dest.addStruct(name,data);
			}
		}
	}

	/**
	 * 用于交易数据根据配置文件进行加密操作
	 * @param  source    非常量 待加密的Array  必须
	 * @param  dest      Array加密后的输出Array 必须
	 * @param  orgID     密钥顺序号 必须
	 * @param  fieldName map(key/value:
	 *	 	 "fieldName", SecurityConfig)
	 * @param isRequest 是否是Client到Server的请求
	 * @return none
	 */
	private static void encrypt(Array source,Array dest,Map fieldName,String orgID,boolean isRequest) {
		// Elements have no names, so a Field element is never looked up in the config and is only
		// copied by value. Structs inside the array go back through the named walk, where their
		// fields can be encrypted. Null elements are skipped, so dest can be shorter than source.
		for (int i = 0; i < source.size(); i++) {			//循环数组中的每一个元素
			AtomData atom = source.getObject(i);  			//存放数组中的第i个元素
			if(atom!=null){
				if (atom.isArray()){	          			//如果是数组类型
					Array data = new Array();  				//存放加密后的数据
					encrypt((Array)atom,data,fieldName,orgID,isRequest);	//然后将非Field类型中的Field加密放入data，使用new Array的方法是为保持Array的类型
					dest.addArray(data);
				}
				else if (atom.isStruct()){					//如果是CompositeData类型
					CompositeData data = new CompositeData();  	//同上
					encrypt((CompositeData)atom,data,fieldName,orgID,isRequest);
					dest.addStruct(data);
				}
				else if (atom.isField()){
					// The new Field keeps the source's attribute, so the type and declared length
					// match.
					Field fld = new Field(((Field)atom).getAttr());
					fieldCopy(fld,(Field)atom);
					dest.addField(fld);
				}
			}
		}
	}

	/**
	 * 用于交易数据根据配置文件进行加密操作
	 * @param  source     非常量 待加密的FIELD 必须
	 * @param  dest       FIELD加密后的数据 必须
	 * @param  keyType    密钥顺序号 必须
	 * @param  orgID	desNode，注意传过来的值是org
	 * @return none
	 */
	private static void encrypt(Field source, Field dest, String keyType, String orgID) {
		String encryptedData = "";
		String srcData = "";
		// Only string fields are encrypted; every other type is copied as is through fieldCopy.
		if (source.getFieldType().equals(FieldType.FIELD_STRING)){
			try {
				srcData = ((String)source.getValue());
				if (srcData !=null){
					// keyType must be a decimal integer; a non-numeric value throws
					// NumberFormatException, which the catch below wraps.
					encryptedData = encryptData(srcData,srcData.length(),Integer.parseInt(keyType),orgID);
				}
				else{
					// A null string value is kept as null instead of being encrypted.
					encryptedData = srcData;
				}
			}
			catch (Exception e) {
				// Any failure here, including a key lookup error, is rethrown with the source
				// field's text in the message.
				throw new SecurityNormalException("加密Field失败" + source);
			}
			dest.setValue(encryptedData);
		}
		else{
			fieldCopy(dest,source);
		}
	}

	/**
	 * 用于交易数据根据配置文件进行解密操作
	 * @param  source    非常量 待解密的CompositeRec 必须
	 * @param  dest      CompositeRec解密后的输出CompositeRec 必须
	 * @param  orgID     密钥顺序号 必须
	 * @param  fieldName map(key/value:
	 *	+						"fieldName", SecurityConfig)
	 * @param isRequest 是否是Client到Server的请求
	 * @return none
	 */
	private static void decrypt(CompositeData source,CompositeData dest,Map fieldName,String orgID,boolean isRequest) {
		String name;                               		//待解密"field"名字
		SecurityConfig config;                                  //"field"对应的加解密配置
		AtomData atom;                                     //Field原始值
		// Same walk as encrypt, but configured fields use the decrypt type and may use integrated
		// mode; nested arrays and structs go through _decrypt so this top-level source travels
		// with them.
		for (Iterator it = source.iterator(); it.hasNext(); ) {
			name = (String)it.next();
			atom = source.getObject(name);
			if (atom.isField()){                 		//如果是Field类型
				if (fieldName.containsKey(name)==true){ //如果配置文件中有name这个关键字
					Field fld = new Field(((Field)atom).getAttr());	//新建一个field因为原先Field大小已经指定
					config = (SecurityConfig)fieldName.get(name);  //根据name字段取得配置
					String decryptType = config.getdecryptType(isRequest);
					// A null or "default" type uses the DES path below.
					if (decryptType!=null && decryptType.equals("default")==false){
						try {
							SecurityInterface impl = (SecurityInterface)DataProcess.class.getClassLoader().loadClass(decryptType).newInstance();
							String paraType = config.getdecryptparaType();
							String decryptedData = "";
							if (paraType.equalsIgnoreCase("String")){
								Field tmp = (Field)atom;
								decryptedData = impl.DecryptData(tmp.strValue());
							}
							else if (paraType.equalsIgnoreCase("integrated")){
								if (impl instanceof ExtSecurityInterface == false){
									// Thrown inside the try but not one of the three caught types,
									// so it propagates to the caller unchanged.
									throw new SecurityException("要使用integrated参数类型，需要实现ExtSecurityInterface接口");
								}
								Field tmp = (Field)atom;
								decryptedData = ((ExtSecurityInterface)impl).DecryptData(source,name,tmp.strValue());
							}
							else{
								Field tmp = (Field)atom;
								// Any paraType other than "String" or "integrated" passes the
								// current struct and the value's toString().
								decryptedData = impl.DecryptData(source,tmp.getValue().toString());
							}
							fld.setValue(decryptedData);
							dest.addField(name,fld);
							continue;
						}
						catch(InstantiationException e) {
							e.printStackTrace();
							throw new SecurityNormalException("加载解密类失败"+decryptType);
						}
						catch(IllegalAccessException e) {
							e.printStackTrace();
							throw new SecurityNormalException("加载解密类失败"+decryptType);
						}
						catch(ClassNotFoundException e) {
							e.printStackTrace();
							throw new SecurityNormalException("加载解密类失败"+decryptType);
						}
					}

					String keyType = config.getkeyType(); //得到该配置的密钥顺序号
					decrypt((Field)atom,fld,keyType,orgID); //解密name字段的值，保存入fld。//key为密钥顺序号，与该Field无关
					dest.addField(name,fld);  //将解密的field放入dest
				}
				else{
					dest.addField(name,(Field)atom);  //如果上面条件不满足，就把原值放入dest
				}
			}
			else if (atom.isArray()){      			//如果是Array类型
				Array data = new Array();  			//存放解密后的数据
				_decrypt((Array)atom,data,fieldName,orgID,isRequest,source); //然后将非Field类型中的Field解密放入data，使用new Array的方法是为保持Array的类型
				dest.addArray(name,data);   		//然后将解密完的data放入dest
			}
			else if (atom.isStruct()){  			//如果是CompositeData类型
				CompositeData data = new CompositeData(); //同上
				_decrypt((CompositeData)atom,data,fieldName,orgID,isRequest,source);
				dest.addStruct(name,data);
			}
		}
	}

	/**
	 * 用于交易数据根据配置文件进行解密操作
	 * @param  source    非常量 待解密的CompositeRec 必须
	 * @param  dest      CompositeRec解密后的输出CompositeRec 必须
	 * @param  orgID     密钥顺序号 必须
	 * @param  fieldName map(key/value:
	 *	+						"fieldName", SecurityConfig)
	 * @param isRequest 是否是Client到Server的请求
	 * @return none
	 */
	private static void _decrypt(CompositeData source,CompositeData dest,Map fieldName,String orgID,boolean isRequest, CompositeData orginalCD) {
		String name;                               		//待解密"field"名字
		SecurityConfig config;                                  //"field"对应的加解密配置
		AtomData atom;                                     //Field原始值
		// Same as decrypt except that orginalCD, the top-level message, is kept. Integrated
		// handlers in nested structs receive the whole message, while the other modes still
		// receive the nested struct.
		for (Iterator it = source.iterator(); it.hasNext(); ) {
			name = (String)it.next();
			atom = source.getObject(name);
			if (atom.isField()){                 		//如果是Field类型
				if (fieldName.containsKey(name)==true){ //如果配置文件中有name这个关键字
					Field fld = new Field(((Field)atom).getAttr());	//新建一个field因为原先Field大小已经指定
					config = (SecurityConfig)fieldName.get(name);  //根据name字段取得配置
					String decryptType = config.getdecryptType(isRequest);
					if (decryptType!=null && decryptType.equals("default")==false){
						try {
							SecurityInterface impl = (SecurityInterface)DataProcess.class.getClassLoader().loadClass(decryptType).newInstance();
							String paraType = config.getdecryptparaType();
							String decryptedData = "";
							if (paraType.equalsIgnoreCase("String")){
								Field tmp = (Field)atom;
								decryptedData = impl.DecryptData(tmp.strValue());
							}
							else if (paraType.equalsIgnoreCase("integrated")){
								if (impl instanceof ExtSecurityInterface == false){
									throw new SecurityException("要使用integrated参数类型，需要实现ExtSecurityInterface接口");
								}
								Field tmp = (Field)atom;
								// Passes the top-level message rather than the nested struct, so
								// the handler can read values outside this struct.
								decryptedData = ((ExtSecurityInterface)impl).DecryptData(orginalCD,name,tmp.strValue());
							}
							else{
								Field tmp = (Field)atom;
								// Here source is the nested struct, not the top-level message.
								decryptedData = impl.DecryptData(source,tmp.getValue().toString());
							}
							fld.setValue(decryptedData);
							dest.addField(name,fld);
							continue;
						}
						catch(InstantiationException e) {
							e.printStackTrace();
							throw new SecurityNormalException("加载解密类失败"+decryptType);
						}
						catch(IllegalAccessException e) {
							e.printStackTrace();
							throw new SecurityNormalException("加载解密类失败"+decryptType);
						}
						catch(ClassNotFoundException e) {
							e.printStackTrace();
							throw new SecurityNormalException("加载解密类失败"+decryptType);
						}
					}

					String keyType = config.getkeyType(); //得到该配置的密钥顺序号
					decrypt((Field)atom,fld,keyType,orgID); //解密name字段的值，保存入fld。//key为密钥顺序号，与该Field无关
					dest.addField(name,fld);  //将解密的field放入dest
				}
				else{
					dest.addField(name,(Field)atom);  //如果上面条件不满足，就把原值放入dest
				}
			}
			else if (atom.isArray()){      			//如果是Array类型
				Array data = new Array();  			//存放解密后的数据
				_decrypt((Array)atom,data,fieldName,orgID,isRequest,orginalCD); //然后将非Field类型中的Field解密放入data，使用new Array的方法是为保持Array的类型
				dest.addArray(name,data);   		//然后将解密完的data放入dest
			}
			else if (atom.isStruct()){  			//如果是CompositeData类型
				CompositeData data = new CompositeData(); //同上
				_decrypt((CompositeData)atom,data,fieldName,orgID,isRequest,orginalCD);
				dest.addStruct(name,data);
			}
		}
	}

	/**
	 * 用于交易数据根据配置文件进行解密操作
	 * @param  source    非常量 待解密的Array  必须
	 * @param  dest      Array解密后的输出Array 必须
	 * @param  orgID     密钥顺序号 必须
	 * @param  fieldName map(key/value:
	 *	 	 "fieldName", SecurityConfig)
	 * @param isRequest 是否是Client到Server的请求
	 * @return none
	 */
	private static void _decrypt(Array source,Array dest,Map fieldName,String orgID, boolean isRequest,CompositeData orignalCD) {
		// As in the encrypt walk over arrays, Field elements are copied by value without a config
		// lookup and null elements are dropped; nested arrays and structs recurse with orignalCD.
		for (int i = 0; i < source.size(); i++) {			//循环数组中的每一个元素
			AtomData atom = source.getObject(i);				//存放数组中的第i个元素
			if(atom!=null){
				if (atom.isArray()){        				//如果是数组类型
					Array data = new Array();  				//存放解密后的数据
					_decrypt((Array)atom,data,fieldName,orgID,isRequest,orignalCD);	//然后将非Field类型中的Field解密放入data，使用new Array的方法是为保持Array的类型
					dest.addArray(data);
				}
				else if (atom.isStruct()){					//如果是CompositeData类型
					CompositeData data = new CompositeData();	//同上
					_decrypt((CompositeData)atom,data,fieldName,orgID,isRequest,orignalCD);
					dest.addStruct(data);
				}
				else if (atom.isField()){
					Field fld = new Field(((Field)atom).getAttr());
					fieldCopy(fld,(Field)atom);
					dest.addField(fld);
				}
			}
		}
	}

	/**
	 * 实际上根据配置文件对交易数据的解密操作
	 * @param  source     非常量 待解密的FIELD 必须
	 * @param  dest       FIELD解密后的数据 必须
	 * @param  keyType    密钥顺序号 必须
	 * @param  orgID	srcNode，注意传过来的值是org
	 * @return none
	 */
	private static void decrypt(Field source, Field dest, String keyType, String orgID) {
		String decryptedData = "";
		String srcData = "";
		// Only string fields are decrypted; other types are copied unchanged.
		if (source.getFieldType().equals(FieldType.FIELD_STRING)){
			try {
				srcData = ((String)source.getValue());
				if (srcData !=null){
					// A non-numeric keyType or a key lookup failure ends in the catch below.
					decryptedData = decryptData(srcData,srcData.length(),Integer.parseInt(keyType),orgID);
				}
				else{
					// A null string value stays null.
					decryptedData = srcData;
				}
			}
			catch (Exception e) {
				throw new SecurityNormalException("解密Field失败" + source);
			}
			dest.setValue(decryptedData);
		}
		else{
			fieldCopy(dest,source);
		}
	}
	
	/**
	 * 按Field类型复制Field的值
	 * @param destFld
	 * @param srcFld
	 */
	private static void fieldCopy(Field destFld, Field srcFld) {
		// Dispatches on the source's declared type and casts the value to the matching wrapper so
		// the right setValue overload is called; INT and INT24 both carry an Integer.
		if (srcFld.getFieldType().equals(FieldType.FIELD_STRING)){
			destFld.setValue(((String)srcFld.getValue()));
		}
		else if (srcFld.getFieldType().equals(FieldType.FIELD_DOUBLE)){
			destFld.setValue(((Double)srcFld.getValue()));
		}
		else if (srcFld.getFieldType().equals(FieldType.FIELD_FLOAT)){
			destFld.setValue(((Float)srcFld.getValue()));
		}
		else if (srcFld.getFieldType().equals(FieldType.FIELD_INT)){
			destFld.setValue(((Integer)srcFld.getValue()));
		}
		else if (srcFld.getFieldType().equals(FieldType.FIELD_INT24)){
			destFld.setValue(((Integer)srcFld.getValue()));
		}
		else if (srcFld.getFieldType().equals(FieldType.FIELD_LONG)){
			destFld.setValue(((Long)srcFld.getValue()));
		}
		else if (srcFld.getFieldType().equals(FieldType.FIELD_SHORT)){
			destFld.setValue(((Short)srcFld.getValue()));
		}
		else if (srcFld.getFieldType().equals(FieldType.FIELD_BYTE)){
			destFld.setValue(((Byte)srcFld.getValue()));
		}
		else if (srcFld.getFieldType().equals(FieldType.FIELD_IMAGE)){
			destFld.setValue(((byte[])srcFld.getValue()));
		}
		else{    	
			// Any FieldType not listed above aborts the whole walk with this exception.
			throw new SecurityNormalException("Unknown Field Type!");
		}
	}	

	/**
	 *  解密数据
	 *  @param obj       待解密数据
	 *  @param nodeID    通讯对点节点ID
	 *  @return 解密后的数据(byte数组)
	 *  @throws NumberFormatException
	 *  @throws Exception
	 */
	public static byte[] decrypt(byte[] obj,String nodeID)throws NumberFormatException,Exception {
		String fldName;
		SecurityConfig config;

		// Uses the same field-name config as the tree paths, but with the node ID given by the
		// caller instead of one read from SYS_HEAD.
		Map configSet = KeyStoreFactory.getField2encrypt().getConfigSet();

		String input = new String(obj, "UTF-8");
		// Newlines are removed so that a data tag and its field tag are adjacent, as the pattern
		// requires.
		input = input.replaceAll("\n","");
		// Names are handled one after another, each over the text as already rewritten for earlier
		// names.
		for(Iterator it = configSet.keySet().iterator();it.hasNext();) {
			fldName = (String)it.next();
			if(log.isInfoEnabled()) {
				log.info("decrypt fieldName is "+fldName);
			}
			config = (SecurityConfig)configSet.get(fldName);
			String keyType = config.getkeyType();
			// Matches a data tag carrying name="fld" directly followed by a field tag and the text
			// up to the next "<". Example: for name F, the text <data name="F"><field a="1">xyz
			// gives a group ending in ">xyz", whose value is xyz.
			Pattern   pattern   = Pattern.compile("<data[^>]*name=\""+fldName+"\"><field[^>]*>[^<]*");
			Matcher   matcher   =   pattern.matcher(input);
			String des;
			String src;
			while(matcher.find()) {
				String tmp = matcher.group();
				src="";
				// A group that does not end in ">" has a value: the text after the last ">" is
				// decrypted and put after the tags.
				if(!tmp.endsWith(">")) {
					src = tmp.substring(tmp.lastIndexOf(">")+1,tmp.length());
					des = decryptData(src,src.length(),Integer.parseInt(keyType),nodeID);

					// 只替换标签后的字段值，按字面文本替换
					String destmp = tmp.substring(0,tmp.lastIndexOf(">")+1) + des;

					// String.replace changes every literal occurrence of the matched text in
					// input; the matcher keeps scanning the string it was created on.
					input = input.replace(tmp,destmp);
				}
				else {
					// With an empty value, the empty string is still passed to decryptData and its
					// result is appended after the tag.
					des = decryptData(src,src.length(),Integer.parseInt(keyType),nodeID);
					String destmp = tmp + des;
					input = input.replace(tmp,destmp);
				}
			}
		}
		return input.getBytes("UTF-8");
	}

	/**
	 *  加密数据
	 *  @param obj       待加密数据
	 *  @param nodeID    通讯对点节点ID
	 *  @return 加密后的数据(byte数组)
	 *  @throws NumberFormatException
	 *  @throws Exception
	 */
	public static byte[] encrypt(byte[] obj, String nodeID)throws NumberFormatException,Exception {
		String fldName;
		SecurityConfig config;
		Map configSet = KeyStoreFactory.getField2encrypt().getConfigSet();

		// Unlike decrypt, newlines are kept, so a tag pair split by a line break does not match.
		String input = new String(obj, "UTF-8");
		// Net change in length of result caused by replacements made so far for the current name.
		int tempLen  = 0;
		String result = input;
		for(Iterator it = configSet.keySet().iterator();it.hasNext();) {
			fldName = (String)it.next();
			if(log.isInfoEnabled()) {
				log.info("encrypt fieldName is "+fldName);
			}
			config = (SecurityConfig)configSet.get(fldName);
			String keyType = config.getkeyType();
			Pattern   pattern   = Pattern.compile("<data[^>]*name=\""+fldName+"\"><field[^>]*>[^<]*");
			// A fresh matcher runs over result as rewritten for earlier names; later edits to
			// result during this scan do not reach the matcher.
			Matcher   matcher   =   pattern.matcher(result);
			String des;
			String src;
			// Reset for each name because each name gets a new matcher over the current result.
			tempLen  = 0;
			while(matcher.find()) {
				String tmp = matcher.group();
				int _offsetBegin,_offsetEnd;
				// 匹配位置基于替换前的字符串，需加上已替换部分的长度差
				_offsetBegin = matcher.start() + tempLen;
				_offsetEnd   = matcher.end() + tempLen;
				// Splices by position, unlike the replace in decrypt, so only this occurrence
				// changes. Example: a match at 10..30 after an earlier replacement grew the text
				// by 8 is cut at 18..38 in result.
				String pirorStr = result.substring(0,_offsetBegin);
				String nextStr = result.substring(_offsetEnd,result.length());
				src="";
				if(!tmp.endsWith(">")) {
					// The value is the text after the last ">" in the match, up to the next "<".
					src = tmp.substring(tmp.lastIndexOf(">")+1,tmp.length());
					des = encryptData(src,src.length(),Integer.parseInt(keyType),nodeID);
					// 只替换标签后的字段值
					String destmp = tmp.substring(0,tmp.lastIndexOf(">")+1) + des;

					// Example: a value of 3 characters replaced by 16 characters of cipher text
					// adds 13 to tempLen for every later match.
					tempLen += destmp.length() - tmp.length();
					result = pirorStr + destmp + nextStr;
				}
				else {
					// An empty value is still encrypted, and its result is appended after the
					// field tag.
					des = encryptData(src,src.length(),Integer.parseInt(keyType),nodeID);
					String destmp = tmp + des;

					tempLen += destmp.length() - tmp.length();
					result = pirorStr + destmp + nextStr;
				}
			}
		}
		return result.getBytes("UTF-8");
	}

	/**
	 * 保存local信息到CompositeData并调用encryptData
	 * @param input
	 * @return CompositeData
	 */
	public static CompositeData encryptDataLocal(CompositeData input) {
		String secEffective=null;
		try{
			secEffective = KeyStoreFactory.getField2encrypt().getSwitch("SecEffective");
		}catch(Exception e){
			throw new SecurityNormalException("获取安全组件开关失败");
		}
		if(secEffective.equalsIgnoreCase("0")){
			log.debug("当前安全组件状态为关闭,encryptDataLocal直接返回原始数据");
			return input;
		}
		// The new field is sized to the local node ID, so the whole ID fits its declared length.
		int branchIDLength = KeyStoreFactory.getLocalNodeID().length();
		Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING,branchIDLength));
		fld.setValue(KeyStoreFactory.getLocalNodeID());
		// Writes into the caller's own SYS_HEAD, so input is changed even though encryptData
		// returns a new tree.
		input.getStruct("SYS_HEAD").addField("SOURCE_BRANCH_NO",fld);
		// On a branch node, encryptData reads SOURCE_BRANCH_NO, the ID just written; on a central
		// node, it reads DEST_BRANCH_NO instead.
		return encryptData(input);
	}
	
	/**
	 * 保存local信息到CompositeData并调用decryptData
	 * @param input
	 * @return CompositeData
	 */
	public static CompositeData decryptDataLocal(CompositeData input) {
		// Logs the input before any other step; the warning for null input is reached only when
		// debug logging is on.
		if(log.isDebugEnabled()){
			if(input != null){
				log.debug("Before Decrypt Local{" + input.toString() + "}");
			}
			else{
				log.warn("Before DecryptLocal{Input=Null}");
			}
		}
		String secEffective=null;
		try{
			secEffective = KeyStoreFactory.getField2encrypt().getSwitch("SecEffective");
		}catch(Exception e){
			throw new SecurityNormalException("获取安全组件开关失败");
		}
		if(secEffective.equalsIgnoreCase("0")){
			log.debug("当前安全组件状态为关闭,decryptDataLocal直接返回原始数据");
			return input;
		}
		// Like encryptDataLocal, this changes the caller's SYS_HEAD before decrypting.
		int branchIDLength = KeyStoreFactory.getLocalNodeID().length();
		Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING,branchIDLength));
		fld.setValue(KeyStoreFactory.getLocalNodeID());
		input.getStruct("SYS_HEAD").addField("DEST_BRANCH_NO",fld);
		// On a branch node, decryptData reads DEST_BRANCH_NO, so the local node ID set above
		// becomes the key index.
		return decryptData(input);
	}
}

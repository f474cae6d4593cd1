/*
 * Builds command strings for a console client by printing prompts and reading checked answers from
 * standard input. Most public methods start with a fixed 20-character command prefix and then
 * append the operator's answers, some padded to fixed widths. Commands that ask for a Y/N
 * confirmation return an empty string when the answer is anything but Y. All input goes through
 * getParam, which keeps asking until ParamUtils accepts a line and ends the JVM when input runs
 * out.
 */
package com.renribex.framework.security.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SCCommand {
	/**
	 * Type codes passed to getParam to choose which check a line must pass; the code 10 is also
	 * handled there but has no constant.
	 */
	private static final int paramIP = 1,paramPort = 2,paramAttr = 3,paramKeyType = 4,paramEncryptType = 5,paramKey = 6,paramOrgID =7,paramMark=8,
					   paramYN = 9;
	
	public static String autoMK(){
		System.out.println("生成主密钥将更新所有正在使用的密钥，确定更新吗？(Y=是/N=否)");
		String t = getParam(paramYN);
		// Only a case-insensitive Y yields the prefix; any other accepted answer returns the empty
		// string.
		if(t.equalsIgnoreCase("Y")) t = "Security00Security00";
		else t ="";
		return t;
	}
	
	public static String handMK(){
		StringBuffer buf = new StringBuffer();
		String t;
		System.out.println("生成主密钥将更新所有正在使用的密钥，确定更新吗？(Y=是/N=否)");
		t = getParam(paramYN);
		if(t.equalsIgnoreCase("Y")){
			System.out.println("(提示:密钥应该是由8位十六进制字符组成,如:12345678或ABCDEF09)");
			// The result is the prefix followed by both key parts in upper case, e.g. parts
			// abcdef09 and 12345678 give the prefix plus ABCDEF0912345678; on N the buffer stays
			// empty.
			buf.append("Security01Security01");
			String firstkey = getMK("密钥Part1");
			String lastkey = getMK("密钥Part2");
			firstkey = firstkey.toUpperCase();
			lastkey = lastkey.toUpperCase();
			buf.append(firstkey+lastkey);
		}else{
			t="";
		}
		return buf.toString();
	}
	
	private static String getMK(String title){
		System.out.println(title);
		String k1 = getParam(paramKey);
		System.out.println(title+"确认输入：");
		String k2 = getParam(paramKey);
		// The two entries are compared ignoring case and the first one is returned, so a case
		// mismatch is accepted; callers upper-case the result afterwards.
		if(k1.equalsIgnoreCase(k2)) return k1;
		System.out.println("两次密钥输入不符，请重新输入:");
		// A mismatch starts again from the first entry, recursing once per failed attempt.
		return getMK(title);
	}

	public static String saveNode(){
		StringBuffer buf = new StringBuffer();
		String t = "";
		buf.append("Security07Security07");
		System.out.println("请输入机构密钥索引:");
		t = getParam(paramOrgID);
		// The key index is appended without padding, so its width depends on what isNodeOrgID
		// accepts.
		buf.append(t);
		System.out.println("请输入IP地址:");
		t = getParam(paramIP);
		while(t.length()<15)//控制具体的子串长度15位 
			t = t+" ";
		buf.append(t);
		System.out.println("请输入端口号：");
		t = getParam(paramPort);
		while(t.length()<5)//控制具体的子串长度5位 
			t = t+" ";
		buf.append(t);
		System.out.println("请输入属性(是否中心节点 Y=是/N=否):");
		t = getParam(paramAttr);
		// The node attribute becomes a single character: Y gives 1 and every other accepted answer
		// gives 0.
		if(t.equalsIgnoreCase("Y")) t="1";
		else t="0";
		buf.append(t);
		System.out.println("请输入描述:");
		t = getParam(paramMark);
		// getParam rejects descriptions longer than 255 characters, so after padding this field is
		// always exactly 255 characters.
		if(t.length()<255){
			for(int i=t.length();i<255;i++)
				t += " ";
		}
		buf.append(t);
		return buf.toString();
	}
		
	/**
	 * Reads a line and repeats while it is empty, then validates it by type. A failed check
	 * recurses with the same type until a line passes. The end of input and type 10 end the JVM
	 * with status -1.
	 */
	private static String getParam(int type){
		// A new reader wraps System.in on every call, including each recursive retry.
		BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
		String cmd = null ,param = null;
		do{
			try {
                cmd = stdIn.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(cmd==null)
				System.exit(-1);
			// Only an empty line is rejected here; a line of spaces passes on to the type check.
			if((param = cmd)==null || "".equals(param)){
				 System.out.println("参数无效，请重新输入:");
			}else{
				break;
			}
		}while(true);

		// Each failed check takes the result of a fresh recursive read; only the description check
		// prints a message first, and codes not listed return the line unchecked.
		switch(type){
		case paramIP:
			if(!ParamUtils.isIP(param)){
				 param = getParam(type);
			}
			break;
		case paramPort:
			if(!ParamUtils.isNodePort(param)){
				param = getParam(type);
			}
			break;
		case paramAttr:
			if(!ParamUtils.isNodeAttr(param)){
				param = getParam(type);
			}
			break;
		case paramKeyType:
			if(!ParamUtils.isKeyType(param)){
				param = getParam(type);
			}
			break;
		case paramEncryptType:
			if(!ParamUtils.isTranEnType(param)){
				param = getParam(type);
			}
			break;
		case paramKey:
			if(!ParamUtils.isKey(param)){
				param = getParam(type);
			}
			break;
		case paramOrgID:
			if(!ParamUtils.isNodeOrgID(param)){
				param = getParam(type);
			}
			break;
		case paramMark:
			 if(param.length()>255){
				 System.out.println("描述长度不能超过255，请重新输入:");
				 param = getParam(type);
			 }
			 break;
		case paramYN:
			if(!ParamUtils.isConfirm(param)){
				param = getParam(type);
			}
			break;
		case 10:
			System.exit(-1);
		}	
		return param;
	}

	public static String selectNode(){
		StringBuffer buf = new StringBuffer();
		buf.append("Security03Security03");
		System.out.println("请输入要查询节点的机构密钥索引:");
		buf.append(getParam(paramOrgID));
		return buf.toString();
	}
	
	public static String deleteNode(){
		StringBuffer buf = new StringBuffer();
		String t ;
		System.out.println("节点被删除后，节点信息将不能恢复，确定删除吗？(Y=是/N=否)");
		t = getParam(paramYN);
		// If the answer is not Y, the empty buffer is returned and no key index is asked for.
		if(t.equalsIgnoreCase("Y")){
			buf.append("Security04Security04");
			System.out.println("请输入要删除节点的机构密钥索引:");
			buf.append(getParam(paramOrgID));
		}
		return buf.toString();
	}

	public static String sendNode(){
		StringBuffer buf = new StringBuffer();
		buf.append("Security06Security06");
		System.out.println("请输入要发送节点的机构密钥索引:");
		buf.append(getParam(paramOrgID));
		return buf.toString();
	}

	public static String getCheckValue(){
		StringBuffer buf = new StringBuffer();
		buf.append("Security05Security05");
		System.out.println("请输入要查看节点的机构密钥索引:");
		buf.append(getParam(paramOrgID));
		System.out.println("请输入查看密钥的类型(1=基本密钥/2=pinkey/3=fldkey):");
		// The result is the prefix, the key index and then the key type, with no separator.
		buf.append(getParam(paramKeyType));
		return buf.toString();
	}
	
	public static String requestKey(){
		StringBuffer buf = new StringBuffer();
		String t;
		System.out.println("申请密钥将更新正在使用的密钥，确定更新吗？(Y=是/N=否)");
		t = getParam(paramYN);
		if(t.equalsIgnoreCase("Y")){
			buf.append("Security20Security20");
			System.out.println("请输入请求密钥的类型(1=基本密钥/2=pinkey/3=fldkey):");
			String keyType = getParam(paramKeyType);
			buf.append(keyType);
			// Only key type 1 asks for the transfer encryption choice; any other type appends 1,
			// e.g. type 2 gives the prefix plus 21.
			if(keyType.equals("1")){
				System.out.println("传输过程中是否采用全0加密?（0=是/1=否）");
				buf.append(getParam(paramEncryptType));
			}else{
				buf.append("1");
			}
		}else{
			buf.append("");
		}
			
		return buf.toString();
	}
	
	public static String help(){
		StringBuffer buf = new StringBuffer();
		// Unlike the other commands this returns the bare word help with no prefix.
		buf.append("help");
		return buf.toString();
	}
	

}

package com.renribex.framework.security.example;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.renribex.framework.security.DataProcess;
import com.renribex.framework.security.GetKeyStore;
import com.renribex.framework.security.KeyStoreFactory;

/**
 * 第三方调用DataProcess的示例：在本进程中启动节点(EAI_HOME)的密钥仓库，再加解密一个字符串和一个CompositeData报文
 * 用法：java -DEAI_HOME=home/branch ... DataProcessExample 机构号 [明文 [对方节点的密文]]
 * 节点本身须已停止：H2的库文件同一时间只能由一个进程打开（URL带;AUTO_SERVER=TRUE时除外）
 */
public class DataProcessExample {

	public static void main(String[] args) throws Exception {
		String org = args[0];
		String text = args.length > 1 ? args[1] : "123456";

		// 与节点中的GetKeyStore组件相同：线程按更新标识依次加载密钥、节点列表、本地节点号和类型
		GetKeyStore keyStore = new GetKeyStore();
		Thread thread = new Thread(keyStore, "GetKeyStore");
		thread.setDaemon(true);
		thread.start();
		while (thread.isAlive() && (KeyStoreFactory.getKeyUpdated() || KeyStoreFactory.getNodeUpdated()
				|| KeyStoreFactory.getSysUpdated()))
			Thread.sleep(100);
		keyStore.stopRunning();
		System.out.println("节点 " + System.getProperty("EAI_HOME") + "：本地机构 " + KeyStoreFactory.getLocalNodeID()
				+ (KeyStoreFactory.getisCentral() ? "，中心节点" : "，非中心节点") + "，SecEffective="
				+ KeyStoreFactory.getField2encrypt().getSwitch("SecEffective"));

		// 字符串：按密钥类型2(pinkey)和机构号加解密
		String cipher = DataProcess.encryptData(text, text.length(), 2, org);
		System.out.println("字符串 " + text + " 加密为 " + cipher + "，解密为 " + DataProcess.decryptData(cipher, cipher.length(), 2, org));
		if (args.length > 2)
			System.out.println("对方节点的密文 " + args[2] + " 解密为 " + DataProcess.decryptData(args[2], args[2].length(), 2, org));

		// 报文：只加解密Field2Encrypt.xml中配置的域（PASSWORD、ACCT_NO），嵌套结构和数组中的也是
		CompositeData msg = new CompositeData();
		CompositeData head = new CompositeData();
		head.addField("SOURCE_BRANCH_NO", field(org));
		head.addField("DEST_BRANCH_NO", field(org));
		msg.addStruct("SYS_HEAD", head);
		msg.addField("PASSWORD", field(text));
		msg.addField("CUST_NAME", field("ZHANG SAN"));
		Field amount = new Field(new FieldAttr(FieldType.FIELD_DOUBLE, 12, 2));
		amount.setValue(100.5);
		msg.addField("AMOUNT", amount);
		CompositeData account = new CompositeData();
		account.addField("ACCT_NO", field("6222000011112222"));
		msg.addStruct("ACCOUNT", account);
		Array cards = new Array();
		CompositeData card = new CompositeData();
		card.addField("ACCT_NO", field("6222000033334444"));
		cards.addStruct(card);
		msg.addArray("CARDS", cards);

		CompositeData encrypted = DataProcess.encryptData(msg);
		CompositeData decrypted = DataProcess.decryptData(encrypted);
		// 日志格式会屏蔽PASSWORD的值，故单独列出
		System.out.println("PASSWORD " + msg.getField("PASSWORD").getValue() + " 加密为 "
				+ encrypted.getField("PASSWORD").getValue() + "，解密为 " + decrypted.getField("PASSWORD").getValue());
		System.out.println("加密后的报文 " + encrypted);
		System.out.println("解密后的报文 " + decrypted);
	}

	private static Field field(String value) {
		Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING, value.length()));
		fld.setValue(value);
		return fld;
	}
}

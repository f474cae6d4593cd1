/*
 * Command-line demonstration that starts a node in-process from EAI_HOME and waits for its key
 * store to load. It then encrypts and decrypts a string and a nested message through DataProcess,
 * and on a non-central node also converts a PIN through the HSM and prints the HSM and work keys.
 * main stops the node in a finally block, so it is shut down whether the demonstration finishes or
 * throws. The arguments are the organization number, an optional plain text defaulting to 123456,
 * and an optional cipher text from another node.
 */
package com.renribex.framework.security.example;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.server.NodeServer;
import com.renribex.framework.security.DataProcess;
import com.renribex.framework.security.KeyStoreFactory;
import com.renribex.framework.security.impl.GetHsmKey;
import com.renribex.framework.security.keystore.EncryptAndDecrypt;

import java.io.File;

/**
 * 第三方调用DataProcess的示例：在本进程中启动节点(EAI_HOME)，加解密一个字符串和一个CompositeData报文，
 * 在分行上再经加密机(须已启动)转换一个PIN，取加密机密钥和本节点的工作密钥
 * 用法：java -DEAI_HOME=home/branch ... DataProcessExample 机构号 [明文 [对方节点的密文]]
 * 节点本身须已停止：H2的库文件同一时间只能由一个进程打开（URL带;AUTO_SERVER=TRUE时除外）
 */
public class DataProcessExample {

	public static void main(String[] args) throws Exception {
		// args[0] is required, and running without arguments throws ArrayIndexOutOfBoundsException
		// before any node is started.
		String org = args[0];
		String text = args.length > 1 ? args[1] : "123456";

		// 经宿主在本进程中启动节点：其GetKeyStore组件按更新标识依次加载密钥、节点列表、本地节点号和类型，
		// 加密机通讯组件security-hsm-tcp-adapter供下面的加密机部分使用
		NodeServer node = NodeServer.start(new File(System.getProperty("EAI_HOME")));
		try {
			run(org, text, args);
		} finally {
			node.stop();
		}
	}

	private static void run(String org, String text, String[] args) throws Exception {
		// Polls every 100 ms while any of the three update flags is still set, for at most 300
		// rounds (about 30 seconds). After that it carries on even if loading has not finished.
		for (int i = 0; i < 300 && (KeyStoreFactory.getKeyUpdated() || KeyStoreFactory.getNodeUpdated()
				|| KeyStoreFactory.getSysUpdated()); i++)
			Thread.sleep(100);
		// Printed after the wait, so these values reflect as much of the key store as had loaded
		// by then.
		System.out.println("节点 " + System.getProperty("EAI_HOME") + "：本地机构 " + KeyStoreFactory.getLocalNodeID()
				+ (KeyStoreFactory.getisCentral() ? "，中心节点" : "，非中心节点") + "，SecEffective="
				+ KeyStoreFactory.getField2encrypt().getSwitch("SecEffective"));

		// 字符串：按密钥类型2(pinkey)和机构号加解密
		String cipher = DataProcess.encryptData(text, text.length(), 2, org);
		// Each call passes the character count of its own input as the length: the plain text when
		// encrypting, the cipher text when decrypting.
		System.out.println("字符串 " + text + " 加密为 " + cipher + "，解密为 " + DataProcess.decryptData(cipher, cipher.length(), 2, org));
		// A third argument checks that a cipher produced on another node decrypts here under the
		// same key type and organization.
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

		// 加密机部分只在分行上做：JNBCoreDecrypt按本地机构的工作密钥解密PIN，中心没有自己的工作密钥
		if (!KeyStoreFactory.getisCentral())
			hsm(org);
	}

	/**
	 * SVR_CARD/1200/0003报文的PIN域(Field2Encrypt.xml)解密后由加密机按hsm.properties的密钥转加密为PIN块，
	 * 再取加密机的传输密钥(第一次由加密机生成，之后取库中的)和本节点的工作密钥
	 */
	private static void hsm(String org) throws Exception {
		CompositeData head = new CompositeData();
		head.addField("SERVICE_CODE", field("SVR_CARD"));
		head.addField("MESSAGE_TYPE", field("1200"));
		head.addField("MESSAGE_CODE", field("0003"));
		head.addField("SOURCE_BRANCH_NO", field(org));
		head.addField("DEST_BRANCH_NO", field(org));
		CompositeData msg = new CompositeData();
		msg.addStruct("SYS_HEAD", head);
		msg.addField("CARD_NO", field("6222021234567890123"));
		// The PIN is encrypted first, so the message carries cipher text in PIN for decryptData to
		// convert.
		String pin = DataProcess.encryptData("123456", 6, 2, org);
		msg.addField("PIN", field(pin));
		System.out.println("PIN 123456 加密为 " + pin + "，经加密机转为PIN块 "
				+ DataProcess.decryptData(msg).getField("PIN").getValue());
		System.out.println("加密机传输密钥 " + new GetHsmKey().getHsmKey("1"));
		// Maps the local organization ID to its node ID through the organization-to-node table. An
		// organization missing from that table gives a null node ID.
		String nodeID = (String) KeyStoreFactory.getorg2node().get(KeyStoreFactory.getLocalNodeID());
		System.out.println("本节点 " + nodeID + " 的工作密钥(类型2) " + new EncryptAndDecrypt().getKey(nodeID, "2"));
	}

	/**
	 * Declared length equals the value's length, so the value must not be null.
	 */
	private static Field field(String value) {
		Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING, value.length()));
		fld.setValue(value);
		return fld;
	}
}

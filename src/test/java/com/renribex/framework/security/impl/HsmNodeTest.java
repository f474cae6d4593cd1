package com.renribex.framework.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.db.DBSql;
import com.dc.eai.adapter.Adapter;
import com.dc.eai.adapter.AdapterConnectException;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.hsm.HsmStandIn;
import com.dc.eai.server.NodeServer;
import com.renribex.framework.security.DataProcess;
import com.renribex.framework.security.KeyStoreFactory;
import com.renribex.framework.security.NodeTestSupport;
import com.renribex.framework.security.SecurityNormalException;
import com.renribex.framework.security.client.SCCommand;
import com.renribex.framework.security.keystore.DESKey;
import com.renribex.framework.security.keystore.EncryptAndDecrypt;
import com.renribex.framework.utils.compositedatatools.DBRecord;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HSM path on a branch node started from home/branch (its PIN field and pass-through rule),
 * with the HSM stand-in on a free port and the keys of node 010100010 (org 0101) in the database.
 */
public class HsmNodeTest {

	private static final String NODE = "010100010";

	private static final String ACCOUNT = "6222021234567890123";

	private static NodeServer node;

	private static HsmStandIn hsm;

	private static int hsmPort;

	private static String db;

	private static int port;

	/**
	 * Held in clear so that pinMessage can encrypt PINs under it and the tests can predict the
	 * pass-through value.
	 */
	private static String workingKey;

	@BeforeClass
	public static void start() throws Exception {
		hsmPort = NodeTestSupport.freePort();
		hsm = HsmStandIn.serve(hsmPort);
		System.setProperty("component.security-hsm-tcp-adapter.commport", String.valueOf(hsmPort));
		db = NodeTestSupport.newDatabase();
		System.setProperty("datastore.security.url", db);
		String mk = new DESKey().creatDES();
		String bk = new DESKey().creatDES();
		workingKey = new DESKey().creatDES();
		// The key chain: the master key is stored under MK_PROTECT_KEY on node 000000000 as type
		// 0, the basic key under the master key as type 1, and the working key under the basic key
		// as type 2. desEncrypt keys DES with the first 8 bytes of each hex key string.
		save("000000000", "0", DESKey.desEncrypt(mk, DESKey.MK_PROTECT_KEY));
		save(NODE, "1", DESKey.desEncrypt(bk, mk));
		save(NODE, "2", DESKey.desEncrypt(workingKey, bk));
		DBRecord r = new DBRecord();
		r.setString("NodeID", NODE);
		r.setString("OrgID", "0101");
		r.setString("NodeIP", "127.0.0.1");
		r.setString("NodePort", "7901");
		r.setString("NodeAttr", "0");
		r.setString("Remark", "");
		r.setString("status", "0");
		r.setString("CreateDate", "2026-01-01 00:00:00");
		DBSql.getInstance("security").execute("saveNodeInfo", r);
		r = new DBRecord();
		r.setString("ParaType", "localNodeId");
		r.setString("ParaValue", NODE);
		DBSql.getInstance("security").execute("saveLocalNodeInfo", r);
		// All three flags are raised so that the node's key loading reads the rows saved above.
		KeyStoreFactory.setKeyUpdated(true);
		KeyStoreFactory.setNodeUpdated(true);
		KeyStoreFactory.setSysUpdated(true);
		port = NodeTestSupport.freePort();
		node = NodeTestSupport.startNode("branch", port, db);
		// Polls for up to 100 × 100 ms, about 10 s, until the system flag is cleared.
		for (int i = 0; i < 100 && KeyStoreFactory.getSysUpdated(); i++) {
			Thread.sleep(100);
		}
		assertFalse("GetKeyStore did not load the keys", KeyStoreFactory.getSysUpdated());
	}

	private static void save(String nodeID, String type, String key) {
		DBRecord r = new DBRecord();
		r.setString("NodeID", nodeID);
		r.setString("KeyType", type);
		r.setString("KeySign", "0");
		r.setString("Key", key);
		r.setString("CreateDate", "2026-01-01 00:00:00");
		DBSql.getInstance("security").execute("saveKey", r);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (node != null) {
			node.stop();
		}
		hsm.stop();
		// System properties are JVM-wide, so the HSM port is cleared for later tests in the same
		// JVM.
		System.clearProperty("component.security-hsm-tcp-adapter.commport");
	}

	/**
	 * Sends an SVR_CARD message for org 0101, with the PIN encrypted under the working key,
	 * through DataProcess.decryptData. It returns the PIN field as it comes back; messageCode
	 * picks how that field is treated.
	 */
	private static String pinMessage(String messageCode, String pin) throws Exception {
		CompositeData head = new CompositeData();
		head.addField("SERVICE_CODE", field("SVR_CARD"));
		head.addField("MESSAGE_TYPE", field("1200"));
		head.addField("MESSAGE_CODE", field(messageCode));
		head.addField("DEST_BRANCH_NO", field("0101"));
		CompositeData message = new CompositeData();
		message.addStruct("SYS_HEAD", head);
		message.addField("CARD_NO", field(ACCOUNT));
		message.addField("PIN", field(DESKey.desEncrypt(pin, workingKey)));
		return DataProcess.decryptData(message).getField("PIN").strValue();
	}

	private static Field field(String value) {
		Field f = new Field(new FieldAttr(FieldType.FIELD_STRING, value.length()));
		f.setValue(value);
		return f;
	}

	/** ISO format 0 PIN block of 123456 and ACCOUNT under the node's pik (hsm.properties). */
	private static String expectedPinBlock() throws Exception {
		// Worked block: 06123456FFFFFFFF XOR 0000123456789012 gives 06122662A9876FED, which is
		// then DES-encrypted. Unlike DESKey, the pik is decoded from hex into its 8 key bytes.
		byte[] block = unhex("06123456FFFFFFFF");
		byte[] pan = unhex("0000123456789012");
		for (int i = 0; i < 8; i++) {
			block[i] ^= pan[i];
		}
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(HSMConfig.getInstance().getHSMProperty("pik")), "DES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : des.doFinal(block)) {
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] unhex(String s) {
		// Takes two hex characters per byte; an odd final character is dropped.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void aListedServiceGetsThePinReencryptedByTheHsm() throws Exception {
		assertEquals(expectedPinBlock(), pinMessage("0003", "123456"));
	}

	@Test
	public void aPassThroughServiceGetsTheValueUnchangedAnOtherOneThePlainValue() throws Exception {
		// Code 0004 returns the ciphertext unchanged, and code 0009 returns the decrypted PIN.
		assertEquals(DESKey.desEncrypt("123456", workingKey), pinMessage("0004", "123456"));
		assertEquals("123456", pinMessage("0009", "123456"));
	}

	@Test
	public void decryptDataDirectnessGoesStraightToTheHsm() throws Exception {
		assertEquals(expectedPinBlock(), new JNBCoreDecrypt().DecryptDataDirectness("123456", ACCOUNT));
	}

	@Test
	public void getHsmKeyAsksTheHsmOncePerFlag() throws Exception {
		String transfer = new GetHsmKey().getHsmKey("1");
		String phoneBank = new GetHsmKey().getHsmKey("2");
		assertTrue(transfer, transfer.matches("[0-9A-F]{16}"));
		assertNotEquals(transfer, phoneBank);
		assertEquals(Arrays.asList("1|" + transfer + "|传输硬密钥", "2|" + phoneBank + "|电话银行存储密钥"),
				NodeTestSupport.rows(db, "SELECT hsm_id, pik, remark FROM hsm_key ORDER BY hsm_id"));
		hsm.stop();
		try {
			assertEquals(transfer, new GetHsmKey().getHsmKey("1"));
			assertEquals(phoneBank, new GetHsmKey().getHsmKey("2"));
		} finally {
			hsm = HsmStandIn.serve(hsmPort);
		}
	}

	@Test
	public void aStoppedHsmIsAConnectErrorAndAHardEncryptionError() throws Exception {
		Adapter adapter = (Adapter) node.getManager().getComponent("security-hsm-tcp-adapter");
		hsm.stop();
		try {
			adapter.doComm("KG1001");
			fail("no HSM, yet an answer");
		} catch (AdapterConnectException e) {
			// the adapter's connect error
		}
		try {
			new JNBCoreDecrypt().DecryptDataDirectness("123456", ACCOUNT);
			fail("no HSM, yet a PIN block");
		} catch (SecurityNormalException e) {
			// Through DecryptDataDirectness, the connect failure surfaces as this error code
			// rather than as the adapter's exception.
			assertEquals("执行硬加密异常", e.errCode());
		} finally {
			hsm = HsmStandIn.serve(hsmPort);
		}
	}

	@Test
	public void encryptAndDecryptGivesTheStoredKeyOfANodeAndType() throws Exception {
		// getKey must return the key_info value for the node and type exactly as stored, with no
		// decryption.
		assertEquals(NodeTestSupport.rows(db, "SELECT KeyValue FROM key_info WHERE NodeID = '" + NODE
				+ "' AND KeyType = '2'").get(0), new EncryptAndDecrypt().getKey(NODE, "2"));
	}


	/** home/branch builds SecuritySelectNode with ExtendServiceLoader. */
	@Test
	public void aServiceBuiltByExtendServiceLoaderAnswers() throws Exception {
		// Org 0101 resolves to the node row saved in start, so its id and IP appear in the reply.
		String out = NodeTestSupport.console(port, "0101\n", SCCommand::selectNode);
		assertTrue(out, out.contains(NODE) && out.contains("127.0.0.1"));
	}
}

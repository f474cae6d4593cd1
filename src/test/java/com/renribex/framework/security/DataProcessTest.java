/*
 * Builds the key stores once. The central and branch run console commands in order: central master
 * key, two saveNode entries, sendNode of 2000, branch master key, then three key requests. Both
 * nodes are then stopped, and GetKeyStore is run offline for each home to capture a Published
 * snapshot. A test acts as branch or central by copying a snapshot into the static KeyStoreFactory
 * with use(). The custom snapshot adds field rules from a temporary home, and resetFlags restores
 * the update flags after the class.
 */
package com.renribex.framework.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.eai.data.Array;
import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.eai.server.NodeServer;
import com.renribex.framework.security.client.SCCommand;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DataProcess on the key stores that GetKeyStore loads from the homes and databases of a central
 * (org 1000, in this JVM) and a branch (org 2000, its own JVM) that have exchanged a basic key and
 * working keys 2 and 3 through the console. Both nodes are stopped before the tests; each
 * published key store is kept and put back in KeyStoreFactory by the test that uses it.
 */
public class DataProcessTest {

	/**
	 * The format takes name, length and value and gives one data element holding a string field.
	 */
	private static final String HEAD = "<data name=\"%s\"><field type=\"string\" length=\"%d\">%s</field></data>";

	private static Published branch, central, custom;

	/**
	 * These are the central's keys for the branch node, taken while the central was still running,
	 * so they can be compared with the offline load.
	 */
	private static Map<?, ?> liveCentralKeys;

	@BeforeClass
	public static void exchangeKeysAndLoadKeyStores() throws Exception {
		String centralDb = NodeTestSupport.newDatabase(), branchDb = NodeTestSupport.newDatabase();
		int centralPort = NodeTestSupport.freePort(), branchPort = NodeTestSupport.freePort();
		File log = File.createTempFile("branch-node", ".log");
		NodeServer centralNode = NodeTestSupport.startNode("central", centralPort, centralDb);
		// The branch runs in its own JVM and writes its output to the temp log file.
		Process branchNode = NodeTestSupport.startBranchProcess(branchPort, centralPort, branchDb, log);
		try {
			// The order matters: each node needs its master key before key requests, and the
			// branch must be saved and sent before it can ask for keys. saveNode answers give org,
			// IP, port, central Y/N and a description.
			expect("成功生成主密钥", centralPort, "Y\n", SCCommand::autoMK);
			expect("生成节点编号为", centralPort, "1000\n127.0.0.1\n" + centralPort + "\nY\ncentral\n", SCCommand::saveNode);
			expect("生成节点编号为", centralPort, "2000\n127.0.0.1\n" + branchPort + "\nN\nbranch\n", SCCommand::saveNode);
			expect("成功保存节点信息", centralPort, "2000\n", SCCommand::sendNode);
			expect("成功生成主密钥", branchPort, "Y\n", SCCommand::autoMK);
			// SendKey finds the branch in the node map that the central's GetKeyStore refreshes
			waitForKeyStore();
			expect("申请密钥并存储成功", branchPort, "Y\n1\n0\n", SCCommand::requestKey);
			expect("申请密钥并存储成功", branchPort, "Y\n2\n", SCCommand::requestKey);
			expect("申请密钥并存储成功", branchPort, "Y\n3\n", SCCommand::requestKey);
			// The wait lets the central's GetKeyStore reload the keys just issued before they are
			// read.
			waitForKeyStore();
			// getorg2node maps org "2000" to the node id that keys the key store.
			liveCentralKeys = (Map<?, ?>) KeyStoreFactory.getKeyStore().get(KeyStoreFactory.getorg2node().get("2000"));
		} finally {
			// The branch process is destroyed and awaited, and the central stopped, even when a
			// console step fails.
			branchNode.destroy();
			branchNode.waitFor();
			centralNode.stop();
		}
		// Loading happens after both nodes are stopped, so each snapshot comes only from a home
		// directory and a database. The custom snapshot pairs the test home with the branch
		// database.
		branch = load(new File("home/branch"), branchDb);
		central = load(new File("home/central"), centralDb);
		custom = load(testHome("1"), branchDb);
	}

	/** Leaves the flags as a new JVM has them, so that a node started next loads everything. */
	@AfterClass
	public static void resetFlags() {
		KeyStoreFactory.setKeyUpdated(true);
		KeyStoreFactory.setNodeUpdated(true);
		KeyStoreFactory.setSysUpdated(true);
	}

	private static void expect(String reply, int port, String answers, java.util.concurrent.Callable<String> command)
			throws Exception {
		String printed = NodeTestSupport.console(port, answers, command);
		assertTrue(printed, printed.contains(reply));
	}

	private static void waitForKeyStore() throws Exception {
		// The loop polls up to 100 times at 100 ms, about 10 s, until both key and node flags are
		// cleared.
		for (int i = 0; i < 100 && (KeyStoreFactory.getKeyUpdated() || KeyStoreFactory.getNodeUpdated()); i++) {
			Thread.sleep(100);
		}
		assertFalse(KeyStoreFactory.getKeyUpdated() || KeyStoreFactory.getNodeUpdated());
	}

	/**
	 * Runs GetKeyStore on the home and database until it has loaded the keys, the node map and the
	 * local node (or until it ends, as it does with SecEffective "0"), then keeps what it published.
	 */
	private static Published load(File home, String db) throws Exception {
		// GetKeyStore takes its home and database from these system properties.
		System.setProperty("EAI_HOME", home.getAbsolutePath());
		System.setProperty("datastore.security.url", db);
		// Setting all three flags makes GetKeyStore load keys, nodes and system settings anew.
		KeyStoreFactory.setKeyUpdated(true);
		KeyStoreFactory.setNodeUpdated(true);
		KeyStoreFactory.setSysUpdated(true);
		GetKeyStore keyStore = new GetKeyStore();
		Thread thread = new Thread(keyStore);
		thread.start();
		// The loop waits until all three flags are cleared or the thread has ended on its own.
		while (thread.isAlive() && (KeyStoreFactory.getKeyUpdated() || KeyStoreFactory.getNodeUpdated()
				|| KeyStoreFactory.getSysUpdated())) {
			Thread.sleep(50);
		}
		// stopRunning and interrupt end its loop and any sleep, and join waits for it to end
		// before the snapshot is taken.
		keyStore.stopRunning();
		thread.interrupt();
		thread.join();
		// Published reads KeyStoreFactory in its field initializers, so it captures what this run
		// published.
		return new Published();
	}

	/** A home with the rules of home/branch and test fields: MEMO custom in the response direction, TOKEN integrated. */
	private static File testHome(String secEffective) throws Exception {
		// The temp home copies the branch's rule file into shared and writes a Field2Encrypt.xml
		// with three keytype-3 fields. ACCT_NO uses default both ways, MEMO uses Reverse for
		// responses, and TOKEN uses Reverse for requests with paratype integrated.
		File home = Files.createTempDirectory("field2encrypt").toFile();
		new File(home, "shared").mkdirs();
		new File(home, "components/security").mkdirs();
		Files.copy(new File("home/branch/shared/field2encrypt.rule.xml").toPath(),
				new File(home, "shared/field2encrypt.rule.xml").toPath());
		String custom = Reverse.class.getName();
		String xml = "<field2encrypt><switch name=\"SecEffective\" value=\"" + secEffective + "\"/>"
				+ field("ACCT_NO", "default", "default", "String")
				+ field("MEMO", "default", custom, "String")
				+ field("TOKEN", custom, "default", "integrated") + "</field2encrypt>";
		Files.write(new File(home, "components/security/Field2Encrypt.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return home;
	}

	private static String field(String name, String request, String response, String paraType) {
		// The same class serves encrypt and decrypt in each direction.
		return "<field name=\"" + name + "\" keytype=\"3\" encrypt-request=\"" + request + "\" encrypt-response=\"" + response
				+ "\" decrypt-request=\"" + request + "\" decrypt-response=\"" + response + "\" encrypt-paratype=\""
				+ paraType + "\" decrypt-paratype=\"" + paraType + "\"/>";
	}

	/** What GetKeyStore published in KeyStoreFactory. */
	static class Published {
		final Map keys = KeyStoreFactory.getKeyStore(), orgs = KeyStoreFactory.getorg2node(), ips = KeyStoreFactory.getIPStore();
		final boolean isCentral = KeyStoreFactory.getisCentral();
		final String local = KeyStoreFactory.getLocalNodeID();
		final SecurityConfigSet fields = KeyStoreFactory.getField2encrypt();

		/**
		 * use restores all six published values together, so keys, node map, IPs, role, local node
		 * and field rules always come from one load.
		 */
		void use() {
			KeyStoreFactory.setKeyStore(keys);
			KeyStoreFactory.setorg2node(orgs);
			KeyStoreFactory.setIPstore(ips);
			KeyStoreFactory.setisCentral(isCentral);
			KeyStoreFactory.setLocalNodeID(local);
			KeyStoreFactory.setField2encrypt(fields);
		}
	}

	/** A custom field class: reverses the text both ways. */
	public static class Reverse implements SecurityInterface {
		/**
		 * Only the string variants do work: reversing twice restores the text, so "abc" encrypts
		 * to "cba" and decrypts back to "abc".
		 */
		public String EncryptData(CompositeData data, String serviceID) {
			return null;
		}

		public String EncryptData(String data) {
			return new StringBuilder(data).reverse().toString();
		}

		public String DecryptData(CompositeData data, String serviceID) {
			return null;
		}

		public String DecryptData(String data) {
			return EncryptData(data);
		}
	}

	private static Field text(String value) {
		// The field length is the value's length, so "123456" is a string of length 6.
		Field fld = new Field(new FieldAttr(FieldType.FIELD_STRING, value.length()));
		fld.setValue(value);
		return fld;
	}

	/** A message from source to dest: PASSWORD and ACCT_NO (in a struct and in an array's struct) are configured. */
	private static CompositeData message(String source, String dest) {
		// A null source or dest leaves that head field out. CUST_NAME, the integer PASSWORD in the
		// card and the PHONES array of plain fields serve as values that must stay unchanged.
		CompositeData msg = new CompositeData();
		CompositeData head = new CompositeData();
		if (source != null) head.addField("SOURCE_BRANCH_NO", text(source));
		if (dest != null) head.addField("DEST_BRANCH_NO", text(dest));
		msg.addStruct("SYS_HEAD", head);
		msg.addField("PASSWORD", text("123456"));
		msg.addField("CUST_NAME", text("ZHANG SAN"));
		CompositeData account = new CompositeData();
		account.addField("ACCT_NO", text("6222000011112222"));
		msg.addStruct("ACCOUNT", account);
		CompositeData card = new CompositeData();
		card.addField("ACCT_NO", text("6222000033334444"));
		Field number = new Field(new FieldAttr(FieldType.FIELD_INT, 4));
		number.setValue(7);
		card.addField("PASSWORD", number);
		Array cards = new Array();
		cards.addStruct(card);
		msg.addArray("CARDS", cards);
		Array phones = new Array();
		phones.addField(text("13900001111"));
		msg.addArray("PHONES", phones);
		return msg;
	}

	private static String password(CompositeData msg) {
		return msg.getField("PASSWORD").strValue();
	}

	private static String cardAccount(CompositeData msg) {
		return msg.getArray("CARDS").getStruct(0).getField("ACCT_NO").strValue();
	}

	@Test
	public void bothNodesPublishTheExchangedWorkingKeysTheNodeMapAndTheirRole() {
		// The central's node id for org 2000 must be the branch's too, and both must hold the same
		// two working keys under it.
		String node = (String) central.orgs.get("2000");
		assertEquals(node, branch.orgs.get("2000"));
		assertEquals(2, ((Map) branch.keys.get(node)).size());
		assertEquals(branch.keys.get(node), central.keys.get(node));
		assertEquals("the running central's GetKeyStore refreshed its keys", liveCentralKeys, central.keys.get(node));
		assertEquals("2000", branch.local);
		assertFalse(branch.isCentral);
		assertEquals("1000", central.local);
		assertTrue(central.isCentral);
		// The stored IP is trimmed before comparing.
		assertEquals("127.0.0.1", central.ips.get("2000").toString().trim());
		SecurityConfig acct = branch.fields.getconfig("ACCT_NO");
		assertEquals("3", acct.getkeyType());
		assertEquals("default", acct.getdecryptType(false));
		assertEquals("String", acct.getdecryptparaType());
		assertEquals("SVR_ACCOUNT", ((ServiceCfg) acct.getServiceList().getCfgList().get(0)).getServiceCode());
		assertEquals("1", branch.fields.getSwitch("SecEffective"));
	}

	@Test
	public void stringEncryptedOnTheBranchDecryptsOnTheCentralAndAnOrgWithoutKeysIsRefused() throws Exception {
		branch.use();
		// Working keys 2 and 3 give different ciphers for the same value.
		String cipher = DataProcess.encryptData("123456", 6, 2, "2000");
		assertNotEquals("123456", cipher);
		assertNotEquals(cipher, DataProcess.encryptData("123456", 6, 3, "2000"));
		central.use();
		// The central decrypts with the branch's key index and the cipher's own length.
		assertEquals("123456", DataProcess.decryptData(cipher, cipher.length(), 2, "2000"));
		// the central's own org has no keys, 9999 no node
		for (String org : new String[] { "1000", "9999" }) {
			try {
				if (org.equals("1000")) DataProcess.decryptData(cipher, cipher.length(), 2, org);
				else DataProcess.encryptData("123456", 6, 2, org);
				fail("no keys for org " + org);
			} catch (SecurityNormalException e) {
				assertEquals("获取机构" + org + "的密钥失败", e.errCode());
			}
		}
	}

	@Test
	public void requestFromTheBranchAndResponseFromTheCentralRoundTripChangingOnlyConfiguredStrings() {
		CompositeData request = message("2000", "1000");
		branch.use();
		// Only the string PASSWORD and the ACCT_NO fields in ACCOUNT and in the CARDS struct
		// change; the integer PASSWORD, CUST_NAME, phones and head stay as they were.
		CompositeData sent = DataProcess.encryptData(request);
		assertNotEquals(password(request), password(sent));
		assertNotEquals("6222000011112222", sent.getStruct("ACCOUNT").getField("ACCT_NO").strValue());
		assertNotEquals(cardAccount(request), cardAccount(sent));
		assertEquals("ZHANG SAN", sent.getField("CUST_NAME").strValue());
		assertEquals(7, sent.getArray("CARDS").getStruct(0).getField("PASSWORD").intValue());
		assertEquals("13900001111", sent.getArray("PHONES").getField(0).strValue());
		assertEquals("2000", sent.getStruct("SYS_HEAD").getField("SOURCE_BRANCH_NO").strValue());
		central.use();
		CompositeData received = DataProcess.decryptData(sent);
		// Comparing the toString texts shows the whole message came back exactly.
		assertEquals(request.toString(), received.toString());
		assertEquals("123456", password(received));

		CompositeData response = message("1000", "2000");
		// With false (the response direction), the central's cipher of "123456" equals the
		// branch's cipher from the request, so the same value and key give the same result in both
		// directions.
		CompositeData answered = DataProcess.encryptData(response, false);
		assertEquals(password(sent), password(answered));
		branch.use();
		CompositeData answer = DataProcess.decryptData(answered, false);
		assertEquals(response.toString(), answer.toString());
		assertEquals("123456", password(answer));
	}

	@Test
	public void localVariantsWriteTheLocalOrgIntoTheHeadFirst() {
		branch.use();
		// The source is left out so that encryptDataLocal has to write the local org, 2000, into
		// the head.
		CompositeData sent = DataProcess.encryptDataLocal(message(null, "1000"));
		assertEquals("2000", sent.getStruct("SYS_HEAD").getField("SOURCE_BRANCH_NO").strValue());
		assertNotEquals("123456", password(sent));
		// With DEST removed, decryptDataLocal must write 2000 as the destination before it
		// decrypts.
		sent.getStruct("SYS_HEAD").removeObject("DEST_BRANCH_NO");
		CompositeData received = DataProcess.decryptDataLocal(sent);
		assertEquals("2000", received.getStruct("SYS_HEAD").getField("DEST_BRANCH_NO").strValue());
		assertEquals("123456", password(received));
		assertEquals("6222000033334444", cardAccount(received));
	}

	@Test
	public void customClassTakesItsFieldInTheConfiguredDirectionAndIntegratedNeedsTheExtendedInterface() {
		custom.use();
		// the branch decrypts with the keys of DEST_BRANCH_NO, its own org
		CompositeData msg = message("2000", "2000");
		msg.addField("MEMO", text("abc"));
		CompositeData response = DataProcess.encryptData(msg, false);
		// In the response direction MEMO goes through Reverse, so "abc" becomes "cba" and decrypts
		// back.
		assertEquals("cba", response.getField("MEMO").strValue());
		assertEquals("abc", DataProcess.decryptData(response, false).getField("MEMO").strValue());
		CompositeData request = DataProcess.encryptData(msg, true);
		// In the request direction MEMO uses the default cipher, which gives 16 uppercase hex
		// digits.
		assertTrue(request.getField("MEMO").strValue().matches("[0-9A-F]{16}"));
		request.addField("TOKEN", text("xyz"));
		try {
			// TOKEN needs integrated handling in the request direction, which Reverse cannot give,
			// so decryption fails with this SecurityException message.
			DataProcess.decryptData(request, true);
			fail("integrated with a plain SecurityInterface");
		} catch (SecurityException e) {
			assertEquals("要使用integrated参数类型，需要实现ExtSecurityInterface接口", e.getMessage());
		}
	}

	@Test
	public void messageTextChangesOnlyTheConfiguredValuesAndRoundTrips() throws Exception {
		String plain = "<service><body>" + String.format(HEAD, "PASSWORD", 6, "123456")
				+ String.format(HEAD, "CUST_NAME", 9, "ZHANG SAN") + String.format(HEAD, "ACCT_NO", 4, "6222")
				+ "<data name=\"LIST\"><array><data><struct>" + String.format(HEAD, "ACCT_NO", 4, "6333")
				+ "</struct></data></array></data></body></service>";
		branch.use();
		byte[] cipher = DataProcess.encrypt(plain.getBytes(StandardCharsets.UTF_8), "2000");
		// The expected text replaces each configured value with its cipher: PASSWORD with key 2
		// and both ACCT_NO values with key 3. CUST_NAME keeps its plain text.
		String expected = plain.replace(">123456<", ">" + DataProcess.encryptData("123456", 6, 2, "2000") + "<")
				.replace(">6222<", ">" + DataProcess.encryptData("6222", 4, 3, "2000") + "<")
				.replace(">6333<", ">" + DataProcess.encryptData("6333", 4, 3, "2000") + "<");
		assertEquals(expected, new String(cipher, StandardCharsets.UTF_8));
		central.use();
		assertEquals(plain, new String(DataProcess.decrypt(cipher, "2000"), StandardCharsets.UTF_8));
	}

	@Test
	public void messageWithoutSysHeadIsRefused() {
		branch.use();
		// Both directions need SYS_HEAD to find the two orgs' key index and fail without it.
		for (boolean encrypt : new boolean[] { true, false }) {
			CompositeData msg = new CompositeData();
			msg.addField("PASSWORD", text("123456"));
			try {
				if (encrypt) DataProcess.encryptData(msg);
				else DataProcess.decryptData(msg);
				fail("no SYS_HEAD");
			} catch (SecurityNormalException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("获取通讯双方机构密钥索引失败"));
			}
		}
	}

	@Test
	public void switchOffReturnsEveryInputUnchangedAndLoadsNoKeys() throws Exception {
		// With SecEffective "0" and an empty database, GetKeyStore ends without loading, so the
		// key flag stays set.
		Published off = load(testHome("0"), NodeTestSupport.newDatabase());
		assertTrue("GetKeyStore loaded keys with the switch off", KeyStoreFactory.getKeyUpdated());
		branch.use();
		// The branch keys stay in place with switched-off rules, so any unchanged output comes
		// from the switch and not from missing keys.
		KeyStoreFactory.setField2encrypt(off.fields);
		CompositeData msg = message("2000", "2000");
		// assertSame shows that each message method returns its very input, while the string and
		// byte methods return their input text unchanged.
		assertSame(msg, DataProcess.encryptData(msg));
		assertSame(msg, DataProcess.decryptData(msg, false));
		assertSame(msg, DataProcess.encryptDataLocal(msg));
		assertSame(msg, DataProcess.decryptDataLocal(msg));
		assertEquals("123456", DataProcess.encryptData("123456", 6, 2, "2000"));
		assertEquals("ABC", DataProcess.decryptData("ABC", 3, 2, "2000"));
		String text = String.format(HEAD, "ACCT_NO", 4, "6222");
		assertEquals(text, new String(DataProcess.encrypt(text.getBytes(StandardCharsets.UTF_8), "2000"), StandardCharsets.UTF_8));
	}
}

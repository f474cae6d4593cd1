/*
 * Starts one central node and its database for the class and drives console commands through
 * NodeTestSupport.console. That call feeds typed answers to an SCCommand method against the node's
 * port and returns what was printed. Results are checked both in the printed text and in key_info
 * rows read straight from the database. All tests share the node and database, so their key rows
 * accumulate.
 */
package com.renribex.framework.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.eai.server.NodeServer;
import com.renribex.framework.security.client.SCCommand;
import com.renribex.framework.security.keystore.DESKey;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The master key commands of the console against a central node started from home/central. */
public class CentralNodeConsoleTest {

	private static NodeServer node;
	private static int port;
	private static String db;

	@BeforeClass
	public static void startCentral() throws Exception {
		port = NodeTestSupport.freePort();
		db = NodeTestSupport.newDatabase();
		node = NodeTestSupport.startNode("central", port, db);
	}

	@AfterClass
	public static void stopCentral() {
		node.stop();
	}

	/**
	 * Rows come back as "KeySign|KeyValue" ordered by sign, so the current master key (sign 0)
	 * comes first and history follows, as "1|"+firstKey shows.
	 */
	private static List<String> masterKeys() throws Exception {
		return NodeTestSupport.rows(db, "SELECT KeySign, KeyValue FROM key_info"
				+ " WHERE NodeID = '000000000' AND KeyType = '0' ORDER BY KeySign");
	}

	/** GetKeyStore clears the flag only when it has loaded the key store without an exception. */
	private static void assertKeyStoreLoaded() throws Exception {
		// The loop polls up to 50 times at 100 ms, about 5 s, for GetKeyStore to clear the flag.
		for (int i = 0; i < 50 && KeyStoreFactory.getKeyUpdated(); i++) {
			Thread.sleep(100);
		}
		assertFalse("GetKeyStore did not load the new key", KeyStoreFactory.getKeyUpdated());
		// The thread is found by name among all live threads, showing that the load did not end
		// it.
		boolean alive = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			alive |= t.getName().contains("GetKeyStore") && t.isAlive();
		}
		assertTrue("GetKeyStore thread died", alive);
	}

	@Test
	public void autoMKTwiceMovesTheFirstKeyToHistory() throws Exception {
		String first = NodeTestSupport.console(port, "Y\n", SCCommand::autoMK);
		assertTrue(first, first.contains("成功生成主密钥"));
		// The second column is the stored key value, which the console output must contain.
		String firstKey = masterKeys().get(0).split("\\|")[1];
		assertTrue(first.contains(firstKey));

		// A lowercase "y" also confirms.
		String second = NodeTestSupport.console(port, "y\n", SCCommand::autoMK);
		List<String> keys = masterKeys();
		assertEquals(2, keys.size());
		assertEquals("1|" + firstKey, keys.get(1));
		String current = keys.get(0).split("\\|")[1];
		assertTrue(second.contains(current));
		// The stored value is protected under MK_PROTECT_KEY and decrypts to a 16-character key.
		assertEquals(16, DESKey.desDecrypt(current, DESKey.MK_PROTECT_KEY).length());
		assertKeyStoreLoaded();
	}

	@Test
	public void autoMKAnsweredNoSendsNothing() throws Exception {
		int before = masterKeys().size();
		// Answering N prints no success message, and the row count stays the same.
		assertFalse(NodeTestSupport.console(port, "N\n", SCCommand::autoMK).contains("成功生成主密钥"));
		assertEquals(before, masterKeys().size());
	}

	@Test
	public void handMKRefusesABadPartAndStoresTheTypedKey() throws Exception {
		// After confirming with Y, the malformed entries 12G45678 and 1234567 are typed before the
		// accepted ones. The resulting key is 12345678ABCDEF09.
		String out = NodeTestSupport.console(port,
				"Y\n12G45678\n1234567\n12345678\n12345678\nabcdef09\nABCDEF09\n", SCCommand::handMK);
		assertTrue(out, out.contains("12345678ABCDEF09"));
		String current = masterKeys().get(0).split("\\|")[1];
		assertEquals("12345678ABCDEF09", DESKey.desDecrypt(current, DESKey.MK_PROTECT_KEY));
		assertKeyStoreLoaded();
	}

	/** Fixed lengths count characters, and a quote in a value is bound as data, not SQL. */
	@Test
	public void aChineseQuotedDescriptionKeepsTheFixedLayout() throws Exception {
		// The answers are org 0009, IP, port 7999, N for not central, and a description with
		// Chinese characters and an apostrophe.
		String created = NodeTestSupport.console(port, "0009\n127.0.0.1\n7999\nN\n分行 O'Neil\n", SCCommand::saveNode);
		assertTrue(created, created.contains("000900010"));
		String selected = NodeTestSupport.console(port, "0009\n", SCCommand::selectNode);
		// The IP is padded to its fixed width before the CRLF that ends the line.
		assertTrue(selected, selected.contains("节   点  IP: 127.0.0.1      \r\n是否中心节点: 否"));
		assertTrue(selected, selected.contains("描        述: 分行 O'Neil "));
	}
}

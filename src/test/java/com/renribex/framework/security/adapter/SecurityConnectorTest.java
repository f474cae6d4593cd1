package com.renribex.framework.security.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.component.ComponentManagerGetter;
import com.dc.eai.config.AdapterConfig;
import com.dc.eai.config.ServiceConfig;
import com.dc.eai.data.CompositeData;
import com.dc.eai.server.NodeServer;
import com.dc.eai.service.ServiceResult;
import com.renribex.framework.security.NodeTestSupport;
import com.renribex.framework.security.Security;
import com.renribex.framework.security.client.SCCommand;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The node's connector, dispatcher and node adapter, against a central node started from home/central. */
public class SecurityConnectorTest {

	private static final String SELECT = "Security03Security032000", NONE = "数据库中没有相应的节点信息";

	private static NodeServer node;
	private static int port;

	@BeforeClass
	public static void startCentral() throws Exception {
		port = NodeTestSupport.freePort();
		node = NodeTestSupport.startNode("central", port, NodeTestSupport.newDatabase());
	}

	@AfterClass
	public static void stopCentral() {
		node.stop();
	}

	private static String frame(String message) {
		return String.format("%010d", message.length()) + message;
	}

	/** Writes the parts a moment apart on a new connection to the port, and reads the reply ("" when closed). */
	private static String reply(int port, String... parts) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return reply(s, parts);
		}
	}

	private static String reply(Socket s, String... parts) throws Exception {
		s.setSoTimeout(5000);
		for (String part : parts) {
			s.getOutputStream().write(part.getBytes());
			Thread.sleep(200);
		}
		byte[] b = new byte[4096];
		int n = s.getInputStream().read(b);
		return n < 0 ? "" : new String(b, 0, n);
	}

	@Test
	public void aLengthHeaderInTwoPiecesIsReadWhole() throws Exception {
		assertTrue(reply(port, "00000", frame(SELECT).substring(5)).contains(NONE));
	}

	@Test
	public void aBadLengthHeaderClosesTheConnection() throws Exception {
		assertEquals("", reply(port, "abcdefghij" + SELECT));
	}

	@Test
	public void aLongConnectionServesMessagesUntilTheEndPack() throws Exception {
		AdapterConfig config = new AdapterConfig();
		config.setAttribute("commport", String.valueOf(NodeTestSupport.freePort()));
		config.setAttribute("mode", "1");
		config.setAttribute("dispatcher", "normal-dispatcher");
		Thread connector = new Thread(new SecurityConnector(config));
		connector.setDaemon(true);
		connector.start();
		Thread.sleep(1000);
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(config.getAttribute("commport")))) {
			String first = reply(s, frame(SELECT));
			assertTrue(first, first.contains(NONE));
			assertEquals(first, reply(s, frame(SELECT)));
			assertEquals("", reply(s, frame(">>>")));
		}
	}

	@Test
	public void aServiceThatThrowsGetsAnErrorReply() throws Exception {
		NodeTestSupport.console(port, "0003\n127.0.0.1\n" + NodeTestSupport.freePort() + "\nN\nd\n", SCCommand::saveNode);
		String out = reply(port, frame("Security06Security060003"));
		assertTrue(out, out.startsWith("adapter_connect_error"));
	}

	@Test
	public void aResultWithoutStatusGetsAnErrorReply() throws Exception {
		ComponentManagerGetter.getManager().addComponent("SecurityDeleteNode", new Security() {
			public ServiceResult execute(CompositeData data) {
				return new ServiceResult();
			}

			public ServiceConfig getConfig() {
				return null;
			}
		});
		assertEquals("service_unknow_exception", reply(port, frame("Security04Security040003")));
	}
}

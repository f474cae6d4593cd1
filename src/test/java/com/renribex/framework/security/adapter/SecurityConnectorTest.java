/*
 * Drives a central node's security connector over plain sockets, with each message preceded by a
 * zero-padded ten-digit length. startCentral boots one node from home/central on a free port with
 * a new database, and all tests share it, so a component replaced or node saved in one test stays
 * for the rest. One test runs its own SecurityConnector in mode 1 on another port, and the last
 * three tests talk to local server threads to check the node adapter and SecurityTCPSocket.
 */
package com.renribex.framework.security.adapter;

import static org.junit.Assert.assertArrayEquals;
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

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The node's connector, dispatcher and node adapter, against a central node started from home/central. */
public class SecurityConnectorTest {

	/**
	 * With a fresh database the node answers SELECT with a reply containing NONE; the tests use
	 * that as the sign a request was understood.
	 */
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

	/**
	 * SELECT has 24 characters, so its frame is 0000000024 followed by the message.
	 */
	private static String frame(String message) {
		return String.format("%010d", message.length()) + message;
	}

	/** Writes the parts a moment apart on a new connection to the port, and reads the reply ("" when closed). */
	private static String reply(int port, String... parts) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return reply(s, parts);
		}
	}

	/**
	 * Each part is written and followed by a 200 ms pause before the next; one read of up to 4096
	 * bytes is taken as the whole reply, and -1, the node closing the socket, becomes "".
	 */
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

	private static SecurityAdapter adapter(int mode, int nodetype, int port) {
		AdapterConfig config = new AdapterConfig();
		config.setAttribute("mode", String.valueOf(mode));
		config.setAttribute("nodetype", String.valueOf(nodetype));
		config.setAttribute("address", "127.0.0.1");
		config.setAttribute("commport", String.valueOf(port));
		config.setAttribute("timeout", "5000");
		config.setAttribute("maxbytes", "2048");
		return new SecurityAdapter(config);
	}

	@Test
	public void aLengthHeaderInTwoPiecesIsReadWhole() throws Exception {
		// "00000" arrives first and the rest of the header with the body later, yet the reply
		// carries NONE, so the connector keeps reading until all ten header bytes are in.
		assertTrue(reply(port, "00000", frame(SELECT).substring(5)).contains(NONE));
	}

	@Test
	public void aBadLengthHeaderClosesTheConnection() throws Exception {
		// Ten non-digit header bytes get no answer: the node closes the connection and reply
		// returns "".
		assertEquals("", reply(port, "abcdefghij" + SELECT));
	}

	@Test
	public void aLongConnectionServesMessagesUntilTheEndPack() throws Exception {
		AdapterConfig config = new AdapterConfig();
		config.setAttribute("commport", String.valueOf(NodeTestSupport.freePort()));
		config.setAttribute("mode", "1");
		config.setAttribute("dispatcher", "normal-dispatcher");
		// The connector runs as a daemon thread so it cannot keep the JVM alive, and the
		// one-second sleep gives it time to bind before the client connects.
		Thread connector = new Thread(new SecurityConnector(config));
		connector.setDaemon(true);
		connector.start();
		Thread.sleep(1000);
		try (Socket s = new Socket("127.0.0.1", Integer.parseInt(config.getAttribute("commport")))) {
			String first = reply(s, frame(SELECT));
			assertTrue(first, first.contains(NONE));
			assertEquals(first, reply(s, frame(SELECT)));
			// The framed message ">>>" ends the long connection: the connector closes it without
			// writing a reply.
			assertEquals("", reply(s, frame(">>>")));
		}
	}

	@Test
	public void aServiceThatThrowsGetsAnErrorReply() throws Exception {
		// Saves a node for org 0003 on a free port nothing listens on, so the request below makes
		// the node fail when reaching it, and the thrown failure comes back as a reply beginning
		// adapter_connect_error.
		NodeTestSupport.console(port, "0003\n127.0.0.1\n" + NodeTestSupport.freePort() + "\nN\nd\n", SCCommand::saveNode);
		String out = reply(port, frame("Security06Security060003"));
		assertTrue(out, out.startsWith("adapter_connect_error"));
	}

	@Test
	public void aResultWithoutStatusGetsAnErrorReply() throws Exception {
		// Replaces SecurityDeleteNode in the shared node with a component whose result has no
		// status; it stays registered for any later test in this class.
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

	@Test
	public void aNodeAdapterInLongModeConnectsToTheNodeOfEachRequest() throws Exception {
		SecurityAdapter adapter = adapter(1, 0, 0);
		adapter.start();
		byte[] request = (SELECT + String.format("%5d", port) + "127.0.0.1      ").getBytes();
		assertTrue(new String((byte[]) adapter.doComm(request)).contains(NONE));
		assertTrue(new String((byte[]) adapter.doComm(request)).contains(NONE));
		adapter.stop();
	}

	@Test
	public void theNodeAdapterSendsTheRequestBytesAsTheyAre() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			FutureTask<byte[]> peer = new FutureTask<byte[]>(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] head = new byte[10];
					in.readFully(head);
					byte[] body = new byte[Integer.parseInt(new String(head))];
					in.readFully(body);
					s.getOutputStream().write("OK".getBytes());
					return body;
				}
			});
			new Thread(peer).start();
			// Bytes 0xFF and 0x80 are included to show nothing in the body is altered: the peer
			// reads the ten-digit header, then exactly that many bytes.
			byte[] request = { 'S', (byte) 0xFF, (byte) 0x80, '1' };
			adapter(0, 1, server.getLocalPort()).doComm(request);
			assertArrayEquals(request, peer.get());
		}
	}

	@Test
	public void recvWaitsForBytesThatComeInSeveralReads() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// "abc" and "def" are written 200 ms apart, so recv must keep reading until all six
			// requested bytes have arrived.
			new Thread(() -> {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					out.write("abc".getBytes());
					out.flush();
					Thread.sleep(200);
					out.write("def".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			SecurityTCPSocket sock = new SecurityTCPSocket("127.0.0.1", server.getLocalPort(), 5000, 2048);
			sock.connect();
			byte[] b = new byte[6];
			sock.recv(b, 0, 6);
			sock.close();
			assertEquals("abcdef", new String(b));
		}
	}
}

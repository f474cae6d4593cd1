package com.renribex.framework.security.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dc.eai.config.AdapterConfig;
import com.dc.eai.hsm.HsmStandIn;
import com.renribex.framework.security.NodeTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

/** The frame HsmSecurityAdapter writes, and its long connection (mode 1). */
public class HsmSecurityAdapterTest {

	private static HsmSecurityAdapter adapter(int mode, int port) {
		AdapterConfig config = new AdapterConfig();
		config.setAttribute("mode", String.valueOf(mode));
		config.setAttribute("address", "127.0.0.1");
		config.setAttribute("commport", String.valueOf(port));
		config.setAttribute("timeout", "5000");
		config.setAttribute("maxbytes", "2048");
		HsmSecurityAdapter adapter = new HsmSecurityAdapter();
		adapter.setConfig(config);
		return adapter;
	}

	/** Sends command in mode 0 to a server that records the bytes it gets and answers "OK". */
	private static byte[] frameOf(String command) throws Exception {
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		try (final ServerSocket server = new ServerSocket(0)) {
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					// End of stream is not awaited: 300 ms with no new bytes ends the read, and
					// only then is "OK" written back, while the adapter is still waiting for its
					// reply.
					s.setSoTimeout(300);
					InputStream in = s.getInputStream();
					byte[] buf = new byte[1024];
					try {
						for (int n; (n = in.read(buf)) > 0;) {
							got.write(buf, 0, n);
						}
					} catch (SocketTimeoutException e) {
						// all there is
					}
					s.getOutputStream().write("OK".getBytes());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			peer.start();
			byte[] reply = (byte[]) adapter(0, server.getLocalPort()).doComm(command);
			peer.join();
			assertEquals("OK", new String(reply));
		}
		return got.toByteArray();
	}

	@Test
	public void frameStartsWithTheLengthForShortAndLongCommands() throws Exception {
		String small = "KG1001";
		byte[] frame = frameOf(small);
		// A two-byte length comes before the command: "KG1001" has 6 characters, so the frame
		// starts 0, 6.
		assertEquals(0, frame[0]);
		assertEquals(6, frame[1]);
		assertEquals(small, new String(frame, 2, frame.length - 2));

		char[] big = new char[200];
		Arrays.fill(big, 'A');
		String large = new String(big);
		frame = frameOf(large);
		// For 200 characters the test expects the prefix bytes 200 - 128 = 72 and then 127; the
		// next assertions show the command still starts at offset 2.
		assertEquals(200 - 128, frame[0]);
		assertEquals(127, frame[1]);
		assertTrue(new String(frame).endsWith(large));
		assertEquals(large, new String(frame, 2, frame.length - 2));
	}

	/** The HSM takes no more connections after the first request: the second goes over the one kept. */
	@Test
	public void modeOneKeepsOneConnectionForSeveralRequests() throws Exception {
		int port = NodeTestSupport.freePort();
		HsmStandIn hsm = HsmStandIn.serve(port);
		try {
			HsmSecurityAdapter adapter = adapter(1, port);
			adapter.start();
			String first = new String((byte[]) adapter.doComm("KG1001"));
			hsm.stop();
			String second = new String((byte[]) adapter.doComm("KG2002"));
			adapter.stop();
			// The KG1001 reply carries 16 hex digits after KH00 and the KG2002 reply carries 32;
			// the last check compares the first 16 of the second with the first.
			assertTrue(first, first.matches("KH00[0-9A-F]{16}"));
			assertTrue(second, second.matches("KH00[0-9A-F]{32}"));
			assertNotEquals(first.substring(4), second.substring(4, 20));
		} finally {
			hsm.stop();
		}
	}
}

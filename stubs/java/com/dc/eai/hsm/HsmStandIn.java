// Stand-in for the hardware security module (HSM) behind security-hsm-tcp-adapter: a small TCP server that generates keys and encrypts PIN blocks as requested.
package com.dc.eai.hsm;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Speaks HsmSecurityAdapter's frame: a request is 2 length bytes (0,n when n &lt; 128; n-128,127
 * otherwise), then the command text;
 * the reply is the answer text with no length. A connection may carry any number of requests.
 * (A 127-character request reads as 128: the adapter's frame gives both the same length bytes.)
 * <p>
 * Commands (hex keys and blocks, upper case):
 * <ul>
 * <li>generate key: KG + keyflag (1 single, 2 double, 3 triple length) + key index (3 digits);
 * answer KH00 + a fresh key;</li>
 * <li>encrypt PIN: PE + pintype + key index (3) + keyflag + the PIN key (16 hex per keyflag) + the
 * clear PIN block (16) [+ the PAN field (16) when pintype is 3 or 7, XORed into the block];
 * answer PF00 + the block encrypted under the PIN key (DES, or 3DES for a longer key).</li>
 * </ul>
 * Bad data answers error 15, another command 68 (the answer code is the command code with its
 * second letter advanced).
 * <p>
 * The address and port are those of the component security-hsm-tcp-adapter in
 * EAI_HOME/components.xml; a system property component.security-hsm-tcp-adapter.commport
 * overrides the port, as it does for the node.
 */
public class HsmStandIn implements Runnable {

	private static Log log = LogFactory.getLog(HsmStandIn.class);

	private static final String COMPONENT = "security-hsm-tcp-adapter";

	private static final SecureRandom random = new SecureRandom();

	private final ServerSocket server;

	private Thread thread;

	private HsmStandIn(ServerSocket server) {
		this.server = server;
	}

	public static void main(String[] args) throws Exception {
		Element conf = null;
		NodeList components = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(System.getProperty("EAI_HOME"), "components.xml")).getDocumentElement()
				.getElementsByTagName("component");
		for (int i = 0; i < components.getLength(); i++) {
			if (COMPONENT.equals(((Element) components.item(i)).getAttribute("name"))) {
				conf = (Element) components.item(i);
			}
		}
		String address = attribute(conf, "address");
		String port = System.getProperty("component." + COMPONENT + ".commport", attribute(conf, "commport"));
		start(address, Integer.parseInt(port)).run();
	}

	private static String attribute(Element conf, String name) {
		NodeList attributes = conf.getElementsByTagName("attribute");
		for (int i = 0; i < attributes.getLength(); i++) {
			Element attribute = (Element) attributes.item(i);
			if (name.equals(attribute.getAttribute("name"))) {
				return attribute.getAttribute("value");
			}
		}
		return null;
	}

	/**
	 * Listens on address:port; run() serves until stop().
	 */
	public static HsmStandIn start(String address, int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
		log.info("HSM stand-in listening on " + address + ":" + port);
		return new HsmStandIn(server);
	}

	/** Starts serving on 127.0.0.1:port in a daemon thread. */
	public static HsmStandIn serve(int port) throws IOException {
		HsmStandIn hsm = start("127.0.0.1", port);
		hsm.thread = new Thread(hsm, "hsm-stand-in");
		hsm.thread.setDaemon(true);
		hsm.thread.start();
		return hsm;
	}

	/**
	 * Stops listening; the port is free again when this returns. Connections already open are
	 * still served.
	 */
	public void stop() throws Exception {
		server.close();
		if (thread != null) {
			thread.join();
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						talk(socket);
					}
				}, "hsm-stand-in-connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					log.error("accept failed", e);
				}
			}
		}
	}

	private void talk(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int b0 = in.read();
				if (b0 < 0) {
					return;
				}
				int b1 = in.readUnsignedByte();
				int length = b1 == 127 ? b0 + 128 : b1;
				byte[] request = new byte[length];
				in.readFully(request);
				String answer = answer(new String(request, "ISO-8859-1"));
				out.write(answer.getBytes("ISO-8859-1"));
				out.flush();
			}
		} catch (EOFException e) {
			log.warn("request cut short");
		} catch (IOException e) {
			log.warn("connection failed", e);
		}
	}

	private static String answer(String request) {
		String cmd = request.length() < 2 ? request : request.substring(0, 2);
		String code = cmd.length() < 2 ? "??" : cmd.substring(0, 1) + (char) (cmd.charAt(1) + 1);
		try {
			if ("KG".equals(cmd)) {
				if (!request.matches("KG[123]\\d{3}")) {
					throw new IllegalArgumentException("keyflag or index");
				}
				byte[] key = new byte[8 * (request.charAt(2) - '0')];
				random.nextBytes(key);
				return code + "00" + hex(key);
			}
			if ("PE".equals(cmd)) {
				int keyLength = 16 * (request.charAt(6) - '0');
				String key = request.substring(7, 7 + keyLength);
				String pin = request.substring(7 + keyLength, 23 + keyLength);
				char pintype = request.charAt(2);
				if (pintype == '3' || pintype == '7') {
					pin = xor(pin, request.substring(23 + keyLength, 39 + keyLength));
				}
				return code + "00" + encrypt(pin, key);
			}
			return code + "68";
		} catch (Exception e) {
			log.warn("bad request " + request, e);
			return code + "15";
		}
	}

	private static String encrypt(String block, String key) throws Exception {
		byte[] k = unhex(key);
		Cipher cipher;
		if (k.length == 8) {
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
		} else {
			byte[] k3 = new byte[24];
			System.arraycopy(k, 0, k3, 0, 16);
			System.arraycopy(k, k.length == 16 ? 0 : 16, k3, 16, 8);
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k3, "DESede"));
		}
		return hex(cipher.doFinal(unhex(block)));
	}

	private static String xor(String a, String b) {
		byte[] x = unhex(a);
		byte[] y = unhex(b);
		for (int i = 0; i < x.length; i++) {
			x[i] ^= y[i];
		}
		return hex(x);
	}

	private static byte[] unhex(String s) {
		if (!s.matches("([0-9A-Fa-f]{2})+")) {
			throw new IllegalArgumentException("not hex: " + s);
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			s.append(String.format("%02X", b[i] & 0xff));
		}
		return s.toString();
	}
}

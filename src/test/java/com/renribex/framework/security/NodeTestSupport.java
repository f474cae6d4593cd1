package com.renribex.framework.security;

import com.dc.eai.server.NodeServer;
import com.renribex.framework.security.client.ClientConsole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts a node from a home of the project on a free port with its own database, and runs console
 * commands against it the way ClientConsole does.
 */
public final class NodeTestSupport {

	private NodeTestSupport() {
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A new database URL in a temporary folder. */
	public static String newDatabase() throws Exception {
		File dir = Files.createTempDirectory("node-db").toFile();
		return "jdbc:h2:" + new File(dir, "security").getAbsolutePath();
	}

	/** Starts home/&lt;role&gt; in this JVM with the connector on the given port and the database. */
	public static NodeServer startNode(String role, int port, String dbUrl) throws Exception {
		System.setProperty("component.security-connector.commport", String.valueOf(port));
		System.setProperty("datastore.security.url", dbUrl);
		System.setProperty("datastore.local.url", dbUrl);
		System.setProperty("webhost.port", "0");
		return NodeServer.start(new File("home/" + role));
	}

	/**
	 * Starts home/branch as its own process (a JVM holds one node), its adapter pointed at the
	 * central's port, and waits until it listens. JVM options may be added.
	 */
	public static Process startBranchProcess(int port, int centralPort, String dbUrl, File log, String... options)
			throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dfile.encoding=" + System.getProperty("file.encoding"),
				"-DEAI_HOME=" + new File("home/branch").getAbsolutePath(),
				"-Dcomponent.security-connector.commport=" + port,
				"-Dcomponent.security-tcp-adapter.commport=" + centralPort,
				"-Ddatastore.security.url=" + dbUrl, "-Ddatastore.local.url=" + dbUrl));
		command.addAll(Arrays.asList(options));
		command.add(NodeServer.class.getName());
		Process branch = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; i < 300 && branch.isAlive(); i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return branch;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		branch.destroy();
		throw new AssertionError("branch node did not start: " + new String(Files.readAllBytes(log.toPath())));
	}

	/**
	 * Runs a console command against the node on the port: the command builder reads the answers
	 * one line at a time, as typed, and ClientConsole sends what it built. Returns all it printed.
	 */
	public static String console(int port, String answers, Callable<String> command) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("port", String.valueOf(port));
		System.setIn(new TypedLines(answers));
		System.setOut(new PrintStream(printed, true));
		try {
			String request = command.call();
			if (!"".equals(request)) {
				ClientConsole.testSingle(request);
			}
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = printed.toString(Charset.defaultCharset().name());
		out.print(text);
		return text;
	}

	/** Rows of a query on the database, each row's columns joined with '|'. */
	public static List<String> rows(String dbUrl, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(dbUrl, "sa", "");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= n; i++) {
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Standard input that hands out one line per read, as a terminal does. */
	static class TypedLines extends InputStream {
		private final byte[] data;
		private int pos;

		TypedLines(String lines) {
			data = lines.getBytes();
		}

		public int read() {
			return pos < data.length ? data[pos++] & 0xff : -1;
		}

		public int read(byte[] b, int off, int len) {
			if (pos >= data.length) {
				return -1;
			}
			int n = 0;
			while (n < len && pos < data.length) {
				b[off + n++] = data[pos];
				if (data[pos++] == '\n') {
					break;
				}
			}
			return n;
		}
	}
}

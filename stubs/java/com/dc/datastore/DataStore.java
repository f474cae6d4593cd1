// Stand-in for the platform's datastore: one JDBC connection per thread, opened on demand.
package com.dc.datastore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import com.dc.exception.SystemException;

/**
 * A thread keeps its connection (auto-commit) until close; the next call opens a new one, so
 * close never stops later work on the thread. The first connection to a URL creates the schema
 * (datastore/schema.sql on the class path) where it is missing and stays open, so the database
 * is not reopened each time a thread closes its connection.
 */
public class DataStore {

	private static final Map<String, Connection> opened = new HashMap<String, Connection>();

	private final String name;

	private final DataStoreMan man;

	private final ThreadLocal<Connection> current = new ThreadLocal<Connection>();

	private final ThreadLocal<String> currentUrl = new ThreadLocal<String>();

	DataStore(String name, DataStoreMan man) {
		this.name = name;
		this.man = man;
	}

	/** The thread's connection; a new one when there is none or the configured URL changed. */
	public Connection getConnection() throws SQLException {
		String url = man.setting(name, "url");
		if (url == null)
			throw new SystemException("datastore.url_not_configured: " + name);
		Connection conn = current.get();
		if (conn != null && url.equals(currentUrl.get()) && !conn.isClosed())
			return conn;
		close(true);
		String user = man.setting(name, "user");
		String password = man.setting(name, "password");
		user = user == null ? "sa" : user;
		password = password == null ? "" : password;
		synchronized (opened) {
			if (!opened.containsKey(url))
				opened.put(url, createSchema(DriverManager.getConnection(url, user, password)));
		}
		conn = DriverManager.getConnection(url, user, password);
		conn.setAutoCommit(true);
		current.set(conn);
		currentUrl.set(url);
		return conn;
	}

	/**
	 * Releases the thread's connection. Every statement has already committed on its own, so
	 * commit has nothing left to decide.
	 */
	public void close(boolean commit) {
		Connection conn = current.get();
		current.remove();
		currentUrl.remove();
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				throw new SystemException("datastore.close_failed", e);
			}
		}
	}

	private static Connection createSchema(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement()) {
			for (String sql : readSchema().split(";")) {
				if (sql.trim().length() > 0)
					st.execute(sql);
			}
		}
		return conn;
	}

	private static String readSchema() {
		InputStream in = DataStore.class.getClassLoader().getResourceAsStream("datastore/schema.sql");
		if (in == null)
			throw new SystemException("datastore.schema_not_found");
		StringBuilder sb = new StringBuilder();
		try (InputStream s = in) {
			for (String line : new String(s.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (!line.trim().startsWith("--"))
					sb.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new SystemException("datastore.schema_unreadable", e);
		}
		return sb.toString();
	}
}

// Stand-in for the platform's "zip" URL protocol: zip:<archive>!/<entry> reads one entry of an archive.
package com.dc.util.zip;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Handler extends URLStreamHandler {

	private static final String PKGS = "java.protocol.handler.pkgs";

	private static final String PREFIX = "com.dc.util";

	/**
	 * Registers this handler through java.protocol.handler.pkgs, which makes the JDK look for
	 * com.dc.util.zip.Handler when a "zip" URL is first made.
	 */
	public static synchronized void init() {
		String pkgs = System.getProperty(PKGS);
		if (pkgs == null || pkgs.length() == 0) {
			System.setProperty(PKGS, PREFIX);
		} else if (!("|" + pkgs + "|").contains("|" + PREFIX + "|")) {
			System.setProperty(PKGS, pkgs + "|" + PREFIX);
		}
	}

	protected URLConnection openConnection(URL u) throws IOException {
		String spec = u.getFile();
		int p = spec.indexOf("!/");
		if (p < 0)
			throw new MalformedURLException("no !/ in " + u);
		return new ZipURLConnection(u, spec.substring(0, p), spec.substring(p + 2));
	}

	/**
	 * Opens the archive on connect; the stream it gives closes the archive when closed.
	 */
	static class ZipURLConnection extends URLConnection {

		private String archive;

		private String entry;

		private ZipFile zf;

		private ZipEntry ze;

		ZipURLConnection(URL url, String archive, String entry) {
			super(url);
			this.archive = archive;
			this.entry = entry;
		}

		public void connect() throws IOException {
			if (connected)
				return;
			zf = new ZipFile(archive);
			ze = zf.getEntry(entry);
			if (ze == null) {
				zf.close();
				throw new FileNotFoundException(entry + " in " + archive);
			}
			connected = true;
		}

		public InputStream getInputStream() throws IOException {
			connect();
			final ZipFile file = zf;
			return new FilterInputStream(zf.getInputStream(ze)) {
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						file.close();
					}
				}
			};
		}
	}
}

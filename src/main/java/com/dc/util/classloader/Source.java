/*
 * Read-only view of a located class or resource: its URL, contents, timestamp and size.
 */
package com.dc.util.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface Source {
    URL getURL();
    InputStream getInputStream() throws IOException;
    byte[] getBytes();
    long lastModified();
    long length();
}

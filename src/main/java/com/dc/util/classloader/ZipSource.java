/*
 * Wraps one entry of an open ZipFile as a Source. It reads the size and timestamp from the entry
 * and streams the contents from the shared ZipFile, which it does not close. URLs use the zip
 * protocol with an archive!/entry spec.
 */
package com.dc.util.classloader;

import com.dc.util.zip.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipSource implements Source {

    private ZipFile zf;
    private ZipEntry ze;

    static{
       try {
		Handler.init();
	} catch (Throwable e) {
		e.printStackTrace();
	}
    }

    public ZipSource(ZipFile res, ZipEntry resinfo) {
        zf = res;
        ze = resinfo;
    }

    public InputStream getInputStream() throws IOException {
        return zf.getInputStream(ze);
    }

    public URL getURL() {
        URL url;
        try {
            String archive = zf.getName().replace(File.separatorChar, '/');
            // For example, archive C:\lib\x.jar with entry a/B.class gives the spec
            // C:/lib/x.jar!/a/B.class.
            String spec = (new StringBuffer()).append(archive).append('!').append('/').append(ze.getName()).toString();
            url = new URL("zip", "", spec);
        } catch (MalformedURLException mfe) {
            url = null;
        }
        return url;
    }

    public byte[] getBytes() {
  	// The buffer size comes from the entry's declared uncompressed size.
  	int size = (int) length();
        byte bytes[] = new byte[size];
        try {
            InputStream is = getInputStream();
	    int read;
            for (int i = 0; i < size; i += read)
	    	read = is.read(bytes, i, size - i);

            is.close();
            return bytes;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
  }

    public long lastModified() {
        return ze.getTime();
    }

    public long length() {
        return ze.getSize();
    }

    public String toString() {
        if (zf != null)
            return zf.getName();
        else
            return (new StringBuffer()).append("ZIP file ").append(getURL()).toString();
    }

    public ZipEntry getEntry() {
        return ze;
    }

    public ZipFile getFile() {
        return zf;
    }

}

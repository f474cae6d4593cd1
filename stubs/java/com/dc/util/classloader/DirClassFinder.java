// Stand-in for the platform's folder class finder: classes and resources as files under one folder.
package com.dc.util.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

public class DirClassFinder implements ClassFinder {

    private File dir;
    private char sep = File.separatorChar;

    public DirClassFinder(String dir) {
        this.dir = new File(dir);
    }

    public Source getClassSource(String className) {
        if (className == null || className.equals("")) {
            return null;
        }
        return getSource(className.replace('.', sep) + ".class");
    }

    public Source getSource(String file) {
        if (file == null || file.equals("")) {
            return null;
        }
        File f = new File(dir, file.replace('/', sep));
        if (!f.isFile()) {
            return null;
        }
        return new FileSource(f);
    }

    /**
     * Nothing is held open between lookups.
     */
    public void close() {
    }

    public String toString() {
        return "DirClassFinder@" + hashCode() + "(" + dir + ")";
    }

    /**
     * A plain file found under the folder.
     */
    static class FileSource implements Source {

        private File file;

        FileSource(File file) {
            this.file = file;
        }

        public URL getURL() {
            try {
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                return null;
            }
        }

        public InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }

        /**
         * Null when the file cannot be read, as ZipSource does.
         */
        public byte[] getBytes() {
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return null;
        }

        public long lastModified() {
            return file.lastModified();
        }

        public long length() {
            return file.length();
        }

        public String toString() {
            return file.getPath();
        }
    }
}

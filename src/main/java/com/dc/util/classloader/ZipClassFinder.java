/*
 * Finds classes and resources inside one zip or jar archive, which the constructor opens once.
 * Class names are turned into entry paths and looked up in the archive. A miss falls through to a
 * secondary finder built from the archive by ClassFinderUtil, if one was created. If opening the
 * archive fails, the exception is swallowed and every getSource call returns null.
 */
package com.dc.util.classloader;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipClassFinder implements ClassFinder {

    private String path;
    private ZipFile file = null;
    private char sep = File.separatorChar;
    // 辅助用的manifest class finder
    private ClassFinder mcf = null;

    public ZipClassFinder(String zipFilePath) {
        this.path = zipFilePath;
        try {
            file = new ZipFile(zipFilePath);
            mcf = getManifestFinder();
        } catch (Exception e) {
        }
    }

    public Source getClassSource(String className) {
        if (className == null || className.equals("")) {
            return null;
        }
        // For example, "a.b.C" becomes "a/b/C.class" on Unix or "a\b\C.class" on Windows;
        // getSource then maps the separator back to '/', as zip entry names require.
        String name = new StringBuffer().append(
                className.replace('.', sep)).append(".class").toString();
        return getSource(name);
    }

    public Source getSource(String file) {
        if (this.file == null) {
            return null;
        }
        if (file == null || file.equals("")) {
            return null;
        }
        String name = file.replace(sep, '/');
        ZipEntry ze = this.file.getEntry(name);
        if (ze != null) {
            return new ZipSource(this.file, ze);
        }
        if (mcf != null) {
            return mcf.getSource(file);
        }
        return null;
    }

    private ClassFinder getManifestFinder() {
        try {
            return ClassFinderUtil.getManifestFinder(this.file);
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    public String toString() {
        return "ZipClassFinder@" + hashCode() + "(" + path + ")";
    }

}

// Stand-in for the platform's class finder helpers: follows the Class-Path of a jar's manifest.
package com.dc.util.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ClassFinderUtil {

    /**
     * Archives whose manifest is being followed on this thread, so jars naming each other do
     * not recurse without end.
     */
    private static final ThreadLocal opening = new ThreadLocal() {
        protected Object initialValue() {
            return new HashSet();
        }
    };

    private ClassFinderUtil() {
    }

    /**
     * A finder over the Class-Path entries of the archive's manifest, resolved against the
     * archive's folder, or null when there is no manifest or no Class-Path. Entries that are not
     * file URLs are skipped.
     */
    public static ClassFinder getManifestFinder(ZipFile zf) throws IOException {
        ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
        if (ze == null) {
            return null;
        }
        Manifest mf;
        InputStream in = zf.getInputStream(ze);
        try {
            mf = new Manifest(in);
        } finally {
            in.close();
        }
        String classPath = mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        if (classPath == null || classPath.trim().length() == 0) {
            return null;
        }
        File archive = new File(zf.getName()).getCanonicalFile();
        Set current = (Set) opening.get();
        if (!current.add(archive.getPath())) {
            return null;
        }
        try {
            URI base = archive.getParentFile().toURI();
            StringBuffer path = new StringBuffer();
            StringTokenizer st = new StringTokenizer(classPath);
            while (st.hasMoreTokens()) {
                URI entry = base.resolve(st.nextToken());
                if (!"file".equals(entry.getScheme())) {
                    continue;
                }
                if (path.length() > 0) {
                    path.append(File.pathSeparator);
                }
                path.append(new File(entry).getPath());
            }
            if (path.length() == 0) {
                return null;
            }
            return new PathClassFinder(path.toString());
        } finally {
            current.remove(archive.getPath());
        }
    }
}

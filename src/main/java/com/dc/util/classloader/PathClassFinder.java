/*
 * Looks up classes and resources along a path-separator-delimited list of directories and
 * archives, handing each lookup to one finder per entry. The constructor canonicalizes each entry
 * and classifies it once: a directory gets a DirClassFinder, a regular file gets a ZipClassFinder,
 * and anything else is marked NOT_EXIST and skipped from then on. Lookups try the entries in list
 * order and return the first non-null Source, so earlier entries shadow later ones. close forwards
 * to every finder that was created.
 */
package com.dc.util.classloader;

import com.dc.util.StringUtils;

import java.io.File;
import java.io.IOException;

public class PathClassFinder implements ClassFinder {

    private String classpathStr;
    private String[] classpath;
    /**
     * Parallel by index to classpath and cfs. An entry keeps the default 0 (NOT_EXIST) when
     * canonicalization fails or when the path exists but is neither a directory nor a file, and
     * its cfs slot then stays null.
     */
    protected int[] flags;
    protected ClassFinder[] cfs;
    protected final static int NOT_EXIST = 0;
    protected final static int ZIP = 1;
    protected final static int DIR = 2;

    public PathClassFinder(String path) {
        classpathStr = path;
        classpath = StringUtils.splitCompletely(path, File.pathSeparator);
        int len = classpath.length;
        flags = new int[len];
        cfs = new ClassFinder[len];
        for (int i = 0; i < len; i++) {
            File file = new File(classpath[i]);
            try {
                classpath[i] = file.getCanonicalPath();
            } catch (IOException e) {
                flags[i] = NOT_EXIST;
                continue;
            }
            if (!file.exists()) {
                flags[i] = NOT_EXIST;
            } else if (file.isDirectory()) {
                flags[i] = DIR;
                cfs[i] = new DirClassFinder(classpath[i]);
            } else if (file.isFile()) {
                flags[i] = ZIP;
                cfs[i] = new ZipClassFinder(classpath[i]);
            }
        }
    }

    public Source getClassSource(String className) {
        if (className == null || className.equals("")) {
            return null;
        }
        Source source = null;
        // Skipping NOT_EXIST entries is required, because those slots in cfs are null.
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == NOT_EXIST) {
                continue;
            }
            source = cfs[i].getClassSource(className);
            if (source != null) {
                return source;
            }
        }
        return source;
    }

    public Source getSource(String file) {
        if (file == null || file.equals("")) {
            return null;
        }
        Source source = null;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == NOT_EXIST) {
                continue;
            }
            source = cfs[i].getSource(file);
            if (source != null) {
                return source;
            }
        }
        return source;
    }

    public ClassFinder getManifestFinder() {
        return null;
    }

    public void close() {
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] == NOT_EXIST) {
                continue;
            }
            cfs[i].close();
        }
    }

    public String toString() {
        return "PathClassFinder@" + hashCode() + "(" + classpathStr + ")";
    }

}

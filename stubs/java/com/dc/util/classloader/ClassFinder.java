// Stand-in for the platform's class finder contract: locates class files and resources in one place.
package com.dc.util.classloader;

/**
 * Lookups return null when the name is not found.
 */
public interface ClassFinder {

    /**
     * @param className a dotted class name, e.g. "a.b.C"
     */
    Source getClassSource(String className);

    /**
     * @param file a relative resource path, e.g. "a/b/c.xml"
     */
    Source getSource(String file);

    void close();
}

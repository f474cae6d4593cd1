/*
 * Checks that PathClassFinder searches a path string in order, and that a missing entry in the
 * path does not stop the search. The path here holds a folder, an absent entry and a jar, and the
 * jar's manifest Class-Path leads to a second jar. A resource or a dotted class name comes from
 * the first entry that holds it, and a miss gives null. A source from a jar gives a zip: URL that
 * can be opened, and after the finder is closed the jar's file throws IllegalStateException.
 */
package com.dc.util.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PathClassFinderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a jar whose manifest has version 1.0 and, when classPath is not null, a Class-Path;
	 * nameText is read as name/text pairs, so ("q/lib.txt", "from lib") makes one entry, and the
	 * varargs must come in pairs.
	 */
	private static void jar(File file, String classPath, String... nameText) throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (classPath != null)
			mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
		// Closing the JarOutputStream writes the jar's central directory, so the file is complete
		// before any finder opens it.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), mf)) {
			for (int i = 0; i < nameText.length; i += 2) {
				out.putNextEntry(new JarEntry(nameText[i]));
				out.write(nameText[i + 1].getBytes("UTF-8"));
			}
		}
	}

	/**
	 * Decodes as UTF-8 because both jar and Files.write stored the texts in UTF-8.
	 */
	private static String text(Source s) throws Exception {
		return new String(s.getBytes(), "UTF-8");
	}

	@Test
	public void findsInFolderAndJarInPathOrderFollowingTheManifest() throws Exception {
		File dir = tmp.newFolder("dir");
		new File(dir, "p").mkdirs();
		// The folder comes before main.jar in the path, so its p/r.txt ("from dir") shadows the
		// jar's p/r.txt ("from jar").
		Files.write(new File(dir, "p/r.txt").toPath(), "from dir".getBytes("UTF-8"));
		Files.write(new File(dir, "p/A.class").toPath(), "class A".getBytes("UTF-8"));
		// lib.jar is not on the path; only the relative Class-Path "lib.jar" in main.jar's
		// manifest reaches it.
		jar(tmp.newFile("lib.jar"), null, "q/lib.txt", "from lib");
		File main = tmp.newFile("main.jar");
		jar(main, "lib.jar", "p/r.txt", "from jar", "p/B.class", "class B");
		// The middle entry points at a file that was never created, yet the lookups after it still
		// find the jar's entries.
		String path = dir + File.pathSeparator + new File(tmp.getRoot(), "absent") + File.pathSeparator + main;

		PathClassFinder finder = new PathClassFinder(path);
		assertEquals("from dir", text(finder.getSource("p/r.txt")));
		// The dotted class name p.A is looked up as the entry p/A.class.
		assertEquals("class A", text(finder.getClassSource("p.A")));
		Source b = finder.getClassSource("p.B");
		assertEquals("class B", text(b));
		assertEquals("from lib", text(finder.getSource("q/lib.txt")));
		assertNull(finder.getSource("p/none.txt"));
		assertNull(finder.getClassSource(""));

		// The URL names the jar by its canonical path, then "!/" and the entry name.
		assertEquals("zip:" + main.getCanonicalPath() + "!/p/B.class", b.getURL().toString());
		try (InputStream in = b.getURL().openStream()) {
			assertEquals("class B", new String(in.readAllBytes(), "UTF-8"));
		}

		finder.close();
		try {
			((ZipSource) b).getFile().getEntry("p/B.class");
			fail("jar still open after close");
		} catch (IllegalStateException e) {
			// closed
		}
	}
}

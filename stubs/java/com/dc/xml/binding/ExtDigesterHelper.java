// Stand-in for the platform's XML binding: builds an object from an XML file with commons-digester xmlrules.
package com.dc.xml.binding;

import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;

public class ExtDigesterHelper {

	/**
	 * Parses xml with the digester rules of rules (xmlrules format), creating classes through cl.
	 * @return the root object the rules build
	 */
	public static Object load(URL rules, ClassLoader cl, URL xml) throws Exception {
		Digester digester = DigesterLoader.createDigester(rules);
		digester.setClassLoader(cl);
		return digester.parse(xml);
	}
}

/*
 * Tests that LoadHelper.load, given a urn-conf file listing urns with rule and data files, throws
 * one SystemException naming each urn whose files are missing. It also tests that LoadCase on its
 * own records such a failure in the LoadResult and returns instead of throwing. All files are
 * written to a per-test temporary folder, and the good urn loads from there by plain file names.
 */
package com.dc.eai.load.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.exception.SystemException;
import com.dc.xml.loading.LoadResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into the temporary folder and returns the file's URL.
	 */
	private URL write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.toURI().toURL();
	}

	/**
	 * Arguments come in threes (urn, rule file, data file); the Digester rules build a
	 * MapperConfig and call addItem(name, expr) for each item element.
	 */
	private URL component(String... urnRulesData) throws Exception {
		write("mapper.rule.xml", "<digester-rules><pattern value=\"mapper\">"
				+ "<object-create-rule classname=\"com.dc.eai.config.MapperConfig\"/>"
				+ "<call-method-rule pattern=\"item\" methodname=\"addItem\" paramcount=\"2\"/>"
				+ "<call-param-rule pattern=\"item\" paramnumber=\"0\" attrname=\"name\"/>"
				+ "<call-param-rule pattern=\"item\" paramnumber=\"1\" attrname=\"expr\"/>"
				+ "</pattern></digester-rules>");
		write("mapper.xml", "<mapper><item name=\"x\" expr=\"in.a.b\"/><item name=\"y\" expr=\"'lit'\"/></mapper>");
		StringBuffer conf = new StringBuffer("<urn-conf>");
		for (int i = 0; i < urnRulesData.length; i += 3)
			conf.append("<urn name=\"").append(urnRulesData[i]).append("\" rules=\"").append(urnRulesData[i + 1])
					.append("\" data=\"").append(urnRulesData[i + 2]).append("\"/>");
		return write("urn-conf.xml", conf.append("</urn-conf>").toString());
	}

	@Test
	public void aMissingRuleOrDataFileIsRecordedAndReported() throws Exception {
		// good has both files, nodata lacks its data file and norules lacks its rule file.
		URL conf = component("urn:obj:good", "mapper.rule.xml", "mapper.xml", "urn:obj:nodata", "mapper.rule.xml",
				"none.xml", "urn:obj:norules", "none.rule.xml", "mapper.xml");
		try {
			LoadHelper.load(conf, getClass().getClassLoader());
			fail("missing files were swallowed");
		} catch (SystemException e) {
			assertEquals("load_config_error", e.errCode());
			// Only the two broken urns are listed, in their order in the conf, while good loads;
			// the cause is the FileNotFoundException for a missing file.
			assertEquals("[urn:obj:nodata, urn:obj:norules]", String.valueOf(e.getScenes().get("failed")));
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof FileNotFoundException);
		}

		// LoadCase itself records the failure in the result and goes on
		LoadResult result = new LoadResult();
		Map configs = new HashMap();
		// The entry maps the urn to its rule and data URLs, resolved against the conf URL so they
		// point into the temporary folder.
		configs.put("urn:obj:nodata", new URL[] { new URL(conf, "mapper.rule.xml"), new URL(conf, "none.xml") });
		// LoadCase reads the class loader and the configs from the result, so both must be put
		// there before load.
		result.putProduct(LoadHelper.CLASSLOADER, getClass().getClassLoader());
		result.putProduct(LoadHelper.CONFIGS, configs);
		new LoadCase("urn:obj:nodata").load(result);
		assertTrue(result.getFailures().get("urn:obj:nodata") instanceof FileNotFoundException);
		assertEquals(null, result.getProduct("urn:obj:nodata"));
	}
}

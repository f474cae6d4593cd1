// Stand-in for the platform's datastore manager: names a datastore and hands out its DataStore.
package com.dc.datastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.dc.exception.SystemException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Datastore settings come from EAI_HOME/datastore.properties (keys <name>.url, <name>.user,
 * <name>.password); a system property datastore.<name>.url overrides the URL.
 */
public class DataStoreMan {

	private static Log log = LogFactory.getLog(DataStoreMan.class);

	private static final DataStoreMan instance = new DataStoreMan();

	private final Map<String, DataStore> stores = new ConcurrentHashMap<String, DataStore>();

	private Properties settings;

	public static DataStoreMan getInstance() {
		return instance;
	}

	public DataStore getDataStore(String name) {
		return stores.computeIfAbsent(name, n -> new DataStore(n, this));
	}

	/** The setting of a datastore, e.g. setting("security", "url"); null when not given. */
	String setting(String name, String key) {
		String value = "url".equals(key) ? System.getProperty("datastore." + name + ".url") : null;
		return value != null ? value : settings().getProperty(name + "." + key);
	}

	private synchronized Properties settings() {
		if (settings == null) {
			settings = new Properties();
			String eaiHome = System.getProperty("EAI_HOME");
			File file = new File(eaiHome, "datastore.properties");
			if (eaiHome != null && file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					settings.load(in);
				} catch (IOException e) {
					throw new SystemException("datastore.settings_unreadable", e);
				}
				if (log.isDebugEnabled())
					log.debug("datastore settings read from " + file);
			}
		}
		return settings;
	}
}

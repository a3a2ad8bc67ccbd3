// Stand-in for the JEX framework's class: the settings, read at each call from the properties file that the
// system property jex.config names, else jex.properties in the working folder.
package jex.sys;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class JexSystemConfig {

	private static Properties load() {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("jex.config", "jex.properties"))) {
			props.load(in);
		} catch (IOException e) {
			// no settings
		}
		return props;
	}

	/** The names one level under path/, null when none. */
	public static List<String> keys(String path) {
		List<String> keys = new ArrayList<String>();
		for (String name : load().stringPropertyNames()) {
			if (name.startsWith(path + "/")) {
				String key = name.substring(path.length() + 1).split("/")[0];
				if (!keys.contains(key))
					keys.add(key);
			}
		}
		return keys.isEmpty() ? null : keys;
	}

	/** The value of path/key, null when none. */
	public static String get(String path, String key) {
		return load().getProperty(path + "/" + key);
	}
}

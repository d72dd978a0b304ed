package sand.basic;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The settings file: the one named by the system property global.config, else global.properties in
 * the working directory. It is read anew on every call, so a write is seen by later reads and runs.
 */
public class GlobalConfig {
	static Logger logger = Logger.getLogger(GlobalConfig.class);

	static String file() {
		return System.getProperty("global.config", "global.properties");
	}

	static Properties load() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file())) {
			p.load(in);
		} catch (IOException e) {
			logger.warn("cannot read " + file() + ": " + e);
		}
		return p;
	}

	public static synchronized String readProperty(String key) {
		return load().getProperty(key);
	}

	public static synchronized void writeProperty(String key, String value) {
		Properties p = load();
		p.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(file())) {
			p.store(out, null);
		} catch (IOException e) {
			logger.error("cannot write " + file(), e);
		}
	}
}

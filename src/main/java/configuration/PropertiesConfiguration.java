/*
 * Loads one Properties set at construction, then maps each IConfiguration getter to a single key,
 * returning null for a missing key. The file named by the hadooputil.config system property wins
 * over the classpath resource. That property is read only in the constructor, so it must be set
 * before construction.
 */
package configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads hadooputil.properties from the classpath, or the file that the system property
 * hadooputil.config names.
 */
public class PropertiesConfiguration implements IConfiguration
{
	public static final String CONFIG_PROPERTY = "hadooputil.config";

	private final Properties props = new Properties();

	public PropertiesConfiguration() throws IOException {
		String file = System.getProperty(CONFIG_PROPERTY);
		// When no property is set and the resource is absent, getResourceAsStream returns null and
		// load then throws.
		try (InputStream in = file == null ? getClass().getResourceAsStream("/hadooputil.properties") : new FileInputStream(file)) {
			props.load(in);
		}
	}

	public String getHbaseUser() {
		return props.getProperty("hbase.user");
	}

	public String getHadoopUser() {
		return props.getProperty("hadoop.user");
	}

	public String getHbaseConfig() {
		return props.getProperty("hbase.conf.dir");
	}

	public String gethadoopConfDir() {
		return props.getProperty("hadoop.conf.dir");
	}

	public String GetKeytabLocation() {
		return props.getProperty("keytab.location");
	}
}

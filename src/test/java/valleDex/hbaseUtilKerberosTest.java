/*
 * Starts a MiniKdc under target/kerberos-test and makes a keytab for hbase/<local host name>. For
 * each test it writes an hbase-site.xml turning on Kerberos with that keytab, plus a
 * service.properties whose hbase.conf.dir points there. With the principal pattern set,
 * constructing hbaseUtil logs in as the host-qualified principal. Without it, instance() fails
 * with a message about the principal location.
 */
package valleDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import configuration.IConfiguration;
import configuration.PropertiesConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Kerberos branch of the constructor, against a MiniKdc; its JVM's login is its own. */
public class hbaseUtilKerberosTest {
	private static final File WORK = new File("target/kerberos-test");
	private static final File KEYTAB = new File(WORK, "hbase.keytab");
	private static MiniKdc kdc;
	private static String host;

	@BeforeClass
	public static void startKdc() throws Exception {
		WORK.mkdirs();
		kdc = new MiniKdc(MiniKdc.createConf(), WORK);
		kdc.start();
		host = InetAddress.getLocalHost().getHostName();
		// MiniKdc adds its realm, which gives hbase/<host>@<realm>, the name the first test
		// expects.
		kdc.createPrincipal(KEYTAB, "hbase/" + host);
	}

	private static IConfiguration settings(String name, boolean withPrincipal) throws Exception {
		File dir = new File(WORK, name);
		dir.mkdirs();
		Configuration site = new Configuration(false);
		site.set("hadoop.security.authentication", "kerberos");
		site.set("hbase.security.authentication", "kerberos");
		if (withPrincipal)
			site.set("hbase.regionserver.kerberos.principal", "hbase/_HOST@" + kdc.getRealm());
		site.set("hbase.client.keytab.file", KEYTAB.getAbsolutePath());
		// A short ZooKeeper session timeout and no recovery retries make the client give up
		// quickly when no quorum answers.
		site.set("zookeeper.session.timeout", "1000");
		site.set("zookeeper.recovery.retry", "0");
		try (OutputStream out = new FileOutputStream(new File(dir, "hbase-site.xml"))) {
			site.writeXml(out);
		}
		File props = new File(dir, "service.properties");
		String text = "hbase.user=hbase\nhadoop.user=hdfs\nhbase.conf.dir=" + dir.getAbsolutePath() + "\n";
		Files.write(props.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The PropertiesConfiguration constructor reads this property, so it is set just before
		// construction; each settings call replaces the previous one.
		System.setProperty(PropertiesConfiguration.CONFIG_PROPERTY, props.getPath());
		return new PropertiesConfiguration();
	}

	@Test
	public void constructorLogsInFromTheKeytabWithTheHostName() throws Exception {
		// Calls the constructor directly rather than instance(), so a fresh login runs even if
		// another object already exists.
		new hbaseUtil(settings("kerberos", true));
		// The login user is JVM-wide, so this reads the result of the constructor's keytab login.
		assertEquals("hbase/" + host + "@" + kdc.getRealm(), UserGroupInformation.getLoginUser().getUserName());
	}

	@Test
	public void withoutAPrincipalEveryAttemptFails() throws Exception {
		IConfiguration config = settings("noprincipal", false);
		Exception e = assertThrows(Exception.class, () -> hbaseUtil.instance(config));
		assertTrue(e.getMessage(), e.getMessage().contains("Unable to find the kerberos principal location"));
	}
}

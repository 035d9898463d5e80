/*
 * Starts embedded Jetty on a free port with src/main/webapp at /, and points the service at the
 * cluster's service.properties. It then drives each route with real HTTP calls, checking status
 * and body text against HDFS read directly through the cluster's FileSystem. All tests share one
 * cluster and one server, so each writes under its own paths.
 */
package resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import configuration.PropertiesConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInCluster;

/** The /hadoop jobs over HTTP, through web.xml, on the stand-in cluster's HDFS. */
public class hadooputilTest {
	private static FileSystem fs;
	private static String base;
	/** GET /hdfs2 as a fresh service's first call, before any other job has opened the FileSystem. */
	private static String freshRoot;

	@BeforeClass
	public static void start() throws Exception {
		File conf = new File("target/hadooputil-test");
		fs = StandInCluster.start(conf).getDFSCluster().getFileSystem();
		// Set before any request so the service's PropertiesConfiguration reads the cluster's file
		// instead of the classpath resource.
		System.setProperty(PropertiesConfiguration.CONFIG_PROPERTY, new File(conf, "service.properties").getPath());
		Server server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Classes come from the test classpath before the webapp's own, so the service runs
		// against the same Hadoop and HBase libraries as the test.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		// Port 0 picks a free port; the real one is read from the first connector after start.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/hadoop";
		fs.mkdirs(new Path("/listed"));
		// Taken here, while it is the first service call, so the listing also proves that GSONGet
		// works before another job has run; it already contains /listed from the line before.
		freshRoot = call("GET", "/hdfs2", null, 200);
	}

	/**
	 * Fails the test unless the status matches. Error bodies come from getErrorStream, since
	 * HttpURLConnection's getInputStream throws for codes of 400 and up.
	 */
	private static String call(String method, String path, String json, int status) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(status, connection.getResponseCode());
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	private static void write(String path, String text) throws IOException {
		try (FSDataOutputStream out = fs.create(new Path(path))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void hello() throws Exception {
		assertEquals("{\"data\":\"Hello World!\"}", call("GET", "/hello.json", null, 200));
	}

	@Test
	public void anUnknownRouteAnswers404() throws Exception {
		call("GET", "/nowhere", null, 404);
	}

	@Test
	public void pathInfoOfPostedPathAndOfRoot() throws Exception {
		write("/listed/a", "abc");
		String listed = call("POST", "/hdfs", "{\"path\":\"/listed\"}", 200);
		// Size 3 is the whole-subtree total of /listed, whose only file holds "abc".
		assertTrue(listed, listed.startsWith("{\"path\":\"/listed\",\"directory\":true,\"size\":3,"));
		assertTrue(listed, listed.contains("\"children\":[{\"path\":\"/listed/a\",\"directory\":false,\"size\":3,"));
		assertTrue(freshRoot, freshRoot.startsWith("{\"path\":\"/\",\"directory\":true,") && freshRoot.contains("{\"path\":\"/listed\""));
	}

	@Test
	public void racksOfTheBlocks() throws Exception {
		write("/racked", "abc");
		String expected = "[{\"offset\":0,\"length\":3,\"hosts\":[\"127.0.0.1\"],\"topologyPaths\":[\"/default-rack/127.0.0.1:";
		assertTrue(call("POST", "/getrack", "{\"path\":\"/racked\"}", 200).startsWith(expected));
		// The GET form with the path as query parameter gives the same blocks.
		assertTrue(call("GET", "/getrack?path=/racked", null, 200).startsWith(expected));
	}

	@Test
	public void concatJoinsThePartsInNameOrder() throws Exception {
		// Written in reverse name order to show that joining follows names, not creation order.
		write("/parts/part-1", "world");
		write("/parts/part-0", "hello ");
		call("POST", "/concat", "{\"partFilePath\":\"/parts\",\"finalPath\":\"/joined\"}", 200);
		try (InputStream in = fs.open(new Path("/joined"))) {
			assertEquals("hello world", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void setAttrsSetsOwnerGroupAndPermission() throws Exception {
		write("/owned", "abc");
		call("POST", "/setattrs", "{\"path\":\"/owned\",\"owner\":\"hbase\",\"group\":\"hadoop\",\"permission\":\"640\"}", 200);
		FileStatus status = fs.getFileStatus(new Path("/owned"));
		// The octal text sent is the octal text read back, so "640" round-trips.
		assertEquals("hbase:hadoop:640", status.getOwner() + ":" + status.getGroup() + ":" + Integer.toOctalString(status.getPermission().toShort()));
	}

	@Test
	public void deleteFilesRemovesThePathsOrAnswersTheError() throws Exception {
		write("/doomed/a", "abc");
		write("/doomed2", "abc");
		call("POST", "/deletefiles", "{\"paths\":[\"/doomed\",\"/doomed2\"]}", 200);
		assertFalse(fs.exists(new Path("/doomed")) || fs.exists(new Path("/doomed2")));
		// The path is already gone, so delete returns false, deleteFiles throws, and the handler
		// answers 500 with the ErrorFormat body.
		assertEquals("{\"isError\":true,\"error\":\"Could not delete /doomed\",\"other\":\"Could not delete /doomed\"}",
				call("POST", "/deletefiles", "{\"paths\":[\"/doomed\"]}", 500));
	}
}

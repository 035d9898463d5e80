/*
 * Exposes HDFS operations over REST under /hadoop: directory listing, rack lookup, file
 * concatenation, attribute setting and file deletion. Each endpoint first gets
 * DirectoryContentsUtils through its instance method, using the injected configuration, and then
 * hands the work to it. Results come back as Gson-built JSON or as an empty 200 response.
 * Exceptions propagate to the registered exception mapper.
 */
package resources;

import com.github.gbraccialli.hdfs.DirectoryContentsUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import configuration.IConfiguration;

import inputs.HDFSInput;
import inputs.HadoopConcatInput;
import inputs.HdfsDeleteInput;
import inputs.HelloWorld;
import inputs.PathInfo;
import inputs.rackpath;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/hadoop")
public class hadooputil{

	private static final Logger logger = Logger.getLogger(hadooputil.class);
	@Inject
	HelloWorld helloWorld;

	private IConfiguration config;

	@Inject
	public hadooputil(IConfiguration config) {
		this.config = config;

	}

	
	@GET
	@Path("/hello.json")
	@Produces(MediaType.APPLICATION_JSON)
	public Data getJsonMessage() throws Exception {

		// The returned utility is not used here, because the greeting comes from the injected
		// HelloWorld.
		DirectoryContentsUtils.instance(config);

		return new Data(helloWorld.say());
	}

	@GET
	@Path("/hdfs2")
	@Produces(MediaType.APPLICATION_JSON)
	public String getJSON(@PathParam("username") String path) throws Exception {
		Gson gson = new GsonBuilder().create();

		DirectoryContentsUtils.instance(config);
		// Lists using a default-constructed HDFSInput, so that class's defaults decide which path
		// is read.
		return gson.toJson(DirectoryContentsUtils.GSONGet(new HDFSInput()));
	}

	@POST
	@Path("/hdfs")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response getJSON(final HDFSInput input) throws Exception {
		Gson gson = new GsonBuilder().create();

		DirectoryContentsUtils.instance(config);
		// The JSON body is bound to HDFSInput, and the returned PathInfo is serialized with Gson
		// rather than by the JAX-RS provider.
		PathInfo pathInfo = DirectoryContentsUtils.GSONGet(input);
		return Response.ok(gson.toJson(pathInfo), MediaType.APPLICATION_JSON)
				.build();
	}

	@POST
	@Path("/getrack")
	@Consumes(MediaType.APPLICATION_JSON)
	public String getRack(final rackpath path) throws Exception {
		DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);

		return hdfsDirUtil.getRack(path);
	}

	/**
	 * GET counterpart of the rack lookup, which takes the path from a query parameter and calls
	 * the String overload of getRack.
	 */
	@GET
	@Path("/getrack")
	public String getRackDetails(@QueryParam("path") String path)
			throws Exception {
		DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);

		return hdfsDirUtil.getRack(path);

	}

	@POST
	@Path("/concat")
	public Response concatFile(HadoopConcatInput input) throws Exception {

		
		// Passes both paths to ConcatFiles, and the empty 200 is returned only when that call
		// throws nothing.
		DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
		hdfsDirUtil.ConcatFiles(input);
		return Response.ok().build();
	}

	@POST
	@Path("/setattrs")
	public Response setAttrs(PathInfo input) throws Exception {

		DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
		hdfsDirUtil.setAttrs(input);
		return Response.ok().build();
	}

	@POST
	@Path("/deletefiles")
	public Response deleteFiles(HdfsDeleteInput input) throws Exception {

		 

		logger.info("Delete api called");
		DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(config);
		// The 200 is returned only when deleteFiles throws nothing, and any failure goes to the
		// exception mapper.
		hdfsDirUtil.deleteFiles(input);
		return Response.ok().build();
	}

	/**
	 * Wraps the greeting text so the hello endpoint can return it as JSON.
	 */
	public static class Data {

		private String text;

		public Data(String data) {
			text = data;
		}

		public String getData() {

			return text;
		}
	}
}

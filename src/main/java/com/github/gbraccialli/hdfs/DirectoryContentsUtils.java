/*
 * Holds one Hadoop FileSystem and runs HDFS path jobs on it: a one-level listing, block locations
 * as JSON, joining part files, setting owner, group and permission, recursive delete and recursive
 * chown. instance() builds the FileSystem from core-site.xml and hdfs-site.xml in the configured
 * directory and opens it as the configured user. The static GSONGet and getSize read the static
 * instance field, so instance() must run first or they throw a NullPointerException. Directory
 * sizes come from getSize, so a listing makes one content-summary call for each directory it
 * shows.
 */
package com.github.gbraccialli.hdfs;

import com.google.gson.Gson;

import configuration.IConfiguration;

import inputs.HDFSInput;
import inputs.HadoopConcatInput;
import inputs.HdfsDeleteInput;
import inputs.PathInfo;
import inputs.rackpath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;

/**
 * HDFS jobs on one shared FileSystem, opened on the first instance call from the Hadoop client
 * files of the configured directory, as the configured Hadoop user.
 */
public class DirectoryContentsUtils
{
	private static DirectoryContentsUtils instance;

	private final FileSystem fs;

	private DirectoryContentsUtils(IConfiguration config) throws Exception {
		Configuration conf = new Configuration();
		conf.addResource(new Path(config.gethadoopConfDir(), "core-site.xml"));
		conf.addResource(new Path(config.gethadoopConfDir(), "hdfs-site.xml"));
		// The URI comes from fs.defaultFS in the two loaded files, and this form of get opens the
		// filesystem as the named Hadoop user.
		fs = FileSystem.get(FileSystem.getDefaultUri(conf), conf, config.getHadoopUser());
	}

	/**
	 * Only the first call builds the object; later calls return it and ignore their config
	 * argument.
	 */
	public static synchronized DirectoryContentsUtils instance(IConfiguration config) throws Exception {
		if (instance == null)
			instance = new DirectoryContentsUtils(config);
		return instance;
	}

	public FileSystem getFsObj() {
		return fs;
	}

	public static PathInfo GSONGet(HDFSInput input) throws IOException {
		FileStatus status = instance.fs.getFileStatus(new Path(input.getPath()));
		PathInfo info = pathInfo(status);
		if (status.isDirectory()) {
			List<PathInfo> children = new ArrayList<PathInfo>();
			// Only direct children are listed and their own children stay unset, but a directory
			// child still gets its whole-subtree size.
			for (FileStatus child : instance.fs.listStatus(status.getPath()))
				children.add(pathInfo(child));
			info.setChildren(children);
		}
		return info;
	}

	private static PathInfo pathInfo(FileStatus status) throws IOException {
		PathInfo info = new PathInfo();
		info.setPath(Path.getPathWithoutSchemeAndAuthority(status.getPath()).toString());
		info.setDirectory(status.isDirectory());
		// A directory holding only a 3-byte file reports size 3.
		info.setSize(status.isDirectory() ? getSize(status.getPath().toString()) : status.getLen());
		info.setOwner(status.getOwner());
		info.setGroup(status.getGroup());
		// Octal text of the permission bits, so rw-r----- gives "640", the form setAttrs parses
		// back.
		info.setPermission(Integer.toOctalString(status.getPermission().toShort()));
		return info;
	}

	public String getRack(rackpath path) throws IOException {
		return getRack(path.getPath());
	}

	public String getRack(String path) throws IOException {
		FileStatus status = fs.getFileStatus(new Path(path));
		List<Map<String, Object>> blocks = new ArrayList<Map<String, Object>>();
		for (BlockLocation location : fs.getFileBlockLocations(status, 0, status.getLen())) {
			// LinkedHashMap keeps put order, so each JSON object reads offset, length, hosts,
			// topologyPaths.
			Map<String, Object> block = new LinkedHashMap<String, Object>();
			block.put("offset", location.getOffset());
			block.put("length", location.getLength());
			block.put("hosts", location.getHosts());
			block.put("topologyPaths", location.getTopologyPaths());
			blocks.add(block);
		}
		return new Gson().toJson(blocks);
	}

	public void ConcatFiles(HadoopConcatInput input) throws IOException {
		FileStatus[] parts = fs.listStatus(new Path(input.getPartFilePath()));
		// FileStatus compares by path, so part-0 is copied before part-1 whatever order they were
		// written in.
		Arrays.sort(parts);
		try (FSDataOutputStream out = fs.create(new Path(input.getFinalPath()))) {
			for (FileStatus part : parts) {
				// Subdirectories in the part folder are skipped.
				if (part.isFile()) {
					try (InputStream in = fs.open(part.getPath())) {
						// Passing false keeps out open so the next part appends to it; the
						// enclosing try closes it after the last part.
						IOUtils.copyBytes(in, out, 4096, false);
					}
				}
			}
		}
	}

	public void setAttrs(PathInfo input) throws IOException {
		Path path = new Path(input.getPath());
		if (input.getOwner() != null || input.getGroup() != null)
			fs.setOwner(path, input.getOwner(), input.getGroup());
		if (input.getPermission() != null)
			fs.setPermission(path, new FsPermission(Short.parseShort(input.getPermission(), 8)));
	}

	public void deleteFiles(HdfsDeleteInput input) throws IOException {
		for (String path : input.getPaths()) {
			// Stops at the first path whose delete returns false, such as one already gone; paths
			// before it stay deleted.
			if (!fs.delete(new Path(path), true))
				throw new IOException("Could not delete " + path);
		}
	}

	/** Sets owner and group on the path and everything below it; a path not yet made has nothing to change. */
	public void ChangePermission(String path, String owner, String group) throws IOException {
		Path root = new Path(path);
		if (fs.exists(root))
			setOwnerBelow(fs.getFileStatus(root), owner, group);
	}

	private void setOwnerBelow(FileStatus status, String owner, String group) throws IOException {
		// The parent is changed before its children, depth-first.
		fs.setOwner(status.getPath(), owner, group);
		if (status.isDirectory()) {
			for (FileStatus child : fs.listStatus(status.getPath()))
				setOwnerBelow(child, owner, group);
		}
	}

	/** Bytes of all below the path, which may be a full URI. */
	public static long getSize(String path) throws IOException {
		return instance.fs.getContentSummary(new Path(path)).getLength();
	}
}

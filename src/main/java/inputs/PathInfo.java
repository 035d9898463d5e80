/*
 * One HDFS path as JSON: the path without scheme, a directory flag, size in bytes, owner, group,
 * octal permission text and children. DirectoryContentsUtils fills children only for the directory
 * it lists, so they stay null on files and on the children themselves. setAttrs reads path, owner,
 * group and permission back from the same type, and skips an owner-and-group or permission change
 * whose fields are null.
 */
package inputs;

import java.util.List;

public class PathInfo
{
	private String path;
	private boolean directory;
	private long size;
	private String owner;
	private String group;
	private String permission;
	private List<PathInfo> children;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public List<PathInfo> getChildren() {
		return children;
	}

	public void setChildren(List<PathInfo> children) {
		this.children = children;
	}
}

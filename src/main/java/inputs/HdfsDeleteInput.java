/*
 * Paths that deleteFiles removes recursively, one after another, in list order.
 */
package inputs;

import java.util.List;

public class HdfsDeleteInput
{
	private List<String> paths;

	public List<String> getPaths() {
		return paths;
	}

	public void setPaths(List<String> paths) {
		this.paths = paths;
	}
}

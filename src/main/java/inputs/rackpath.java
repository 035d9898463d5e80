/*
 * Request body naming the file whose block locations getRack reports.
 */
package inputs;

public class rackpath
{
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}

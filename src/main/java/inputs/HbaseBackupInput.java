/*
 * Request body for snapshot and backup jobs: table, staging root, backup type such as FULL, and
 * jrDir and collectID. The tests set the last two to keep the snapshot and write its file list to
 * the collectID path.
 */
package inputs;

public class HbaseBackupInput
{
	private String table;
	private String staging;
	private String bkptype;
	private String jrDir;
	private String collectID;

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getStaging() {
		return staging;
	}

	public void setStaging(String staging) {
		this.staging = staging;
	}

	public String getBkptype() {
		return bkptype;
	}

	public void setBkptype(String bkptype) {
		this.bkptype = bkptype;
	}

	public String getJrDir() {
		return jrDir;
	}

	public void setJrDir(String jrDir) {
		this.jrDir = jrDir;
	}

	public String getCollectID() {
		return collectID;
	}

	public void setCollectID(String collectID) {
		this.collectID = collectID;
	}
}

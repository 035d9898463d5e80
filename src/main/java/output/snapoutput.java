/*
 * Result of a snapshot or WAL replay: name, creation time in milliseconds, table, version and
 * staging path. HbaseIncremental passes version 0 and its output folder as staging.
 */
package output;

public class snapoutput
{
	private String name;
	private long creationTime;
	private String table;
	private int version;
	private String staging;

	public snapoutput(String name, long creationTime, String table, int version, String staging) {
		this.name = name;
		this.creationTime = creationTime;
		this.table = table;
		this.version = version;
		this.staging = staging;
	}

	public String getName() {
		return name;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getTable() {
		return table;
	}

	public int getVersion() {
		return version;
	}

	public String getStaging() {
		return staging;
	}
}

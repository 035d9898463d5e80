/*
 * Request body for a WAL replay: table, staging root, and start and end times in epoch
 * milliseconds bounding the replayed edits.
 */
package inputs;

public class HbaseIncrInput
{
	private String table;
	private String staging;
	private long startTime;
	private long endTime;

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

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}

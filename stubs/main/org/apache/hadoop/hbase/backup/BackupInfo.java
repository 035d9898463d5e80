/* Stand-in for the vendor HBase backup API, which no registry serves. */
package org.apache.hadoop.hbase.backup;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.TableName;

public class BackupInfo {
  private String backupId;
  private List<TableName> tables = new ArrayList<>();
  private String targetRootDir;
  private int progress;

  public BackupInfo() {
  }

  public BackupInfo(String backupId, List<TableName> tables, String targetRootDir) {
    this.backupId = backupId;
    this.tables = tables;
    this.targetRootDir = targetRootDir;
  }

  public String getJobId() {
    return backupId;
  }

  public String getTargetRootDir() {
    return targetRootDir;
  }

  public int getProgress() {
    return progress;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public String getTableListAsString() {
    List<String> names = new ArrayList<>();
    for (TableName table : tables) {
      names.add(table.getNameAsString());
    }
    return String.join(",", names);
  }
}

/* Stand-in for the vendor HBase backup API, which no registry serves. */
package org.apache.hadoop.hbase.backup;

import org.apache.hadoop.hbase.TableName;

public class RestoreRequest {
  private String backupRootDir;
  private String backupId;
  private boolean check;
  private boolean overwrite;
  private TableName[] fromTables;
  private TableName[] toTables;

  public String getBackupRootDir() {
    return backupRootDir;
  }

  public RestoreRequest setBackupRootDir(String backupRootDir) {
    this.backupRootDir = backupRootDir;
    return this;
  }

  public String getBackupId() {
    return backupId;
  }

  public RestoreRequest setBackupId(String backupId) {
    this.backupId = backupId;
    return this;
  }

  public boolean isCheck() {
    return check;
  }

  public RestoreRequest setCheck(boolean check) {
    this.check = check;
    return this;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public RestoreRequest setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
    return this;
  }

  public TableName[] getFromTables() {
    return fromTables;
  }

  public RestoreRequest setFromTables(TableName[] fromTables) {
    this.fromTables = fromTables;
    return this;
  }

  public TableName[] getToTables() {
    return toTables;
  }

  public RestoreRequest setToTables(TableName[] toTables) {
    this.toTables = toTables;
    return this;
  }
}

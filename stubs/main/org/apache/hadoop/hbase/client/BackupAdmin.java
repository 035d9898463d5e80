/*
 * Stand-in for the vendor HBase backup API, which no registry serves. A backup here only records
 * the request in one history per process and creates its image folder targetRootDir/backupId;
 * no table data is copied.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.backup.BackupInfo;
import org.apache.hadoop.hbase.backup.BackupRequest;

public class BackupAdmin {
  /** Newest first. */
  private static final List<BackupInfo> HISTORY = Collections.synchronizedList(new ArrayList<BackupInfo>());

  private final Configuration conf;

  public BackupAdmin(Configuration conf) {
    this.conf = conf;
  }

  /** Hands out the backup admin for an HBaseAdmin's cluster. */
  public static BackupAdmin getBackupAdmin(HBaseAdmin admin) {
    return new BackupAdmin(admin.getConfiguration());
  }

  public String backupTables(BackupRequest request) throws IOException {
    String backupId = "backup_" + System.currentTimeMillis();
    BackupInfo info = new BackupInfo(backupId, request.getTableList(), request.getTargetRootDir());
    Path image = new Path(request.getTargetRootDir(), backupId);
    image.getFileSystem(conf).mkdirs(image);
    info.setProgress(100);
    HISTORY.add(0, info);
    return backupId;
  }

  /** Runs the backup on a thread of its own; it is in the history once that thread has added it. */
  public Future<String> backupTablesAsync(final BackupRequest request) {
    FutureTask<String> task = new FutureTask<>(() -> backupTables(request));
    new Thread(task).start();
    return task;
  }

  public List<BackupInfo> getHistory(int n) {
    synchronized (HISTORY) {
      return new ArrayList<>(HISTORY.subList(0, Math.min(n, HISTORY.size())));
    }
  }

  public BackupInfo getBackupInfo(String backupId) {
    synchronized (HISTORY) {
      for (BackupInfo info : HISTORY) {
        if (info.getJobId().equals(backupId)) {
          return info;
        }
      }
    }
    return null;
  }

  public int getProgress(String backupId) throws IOException {
    BackupInfo info = getBackupInfo(backupId);
    if (info == null) {
      throw new IOException("No backup " + backupId);
    }
    return info.getProgress();
  }

  /** Deletes the backup images and history entries of the ids given; returns how many it found. */
  public int deleteBackups(String[] backupIds) throws IOException {
    int deleted = 0;
    for (String backupId : backupIds) {
      BackupInfo info = getBackupInfo(backupId);
      if (info != null) {
        Path image = new Path(info.getTargetRootDir(), backupId);
        image.getFileSystem(conf).delete(image, true);
        HISTORY.remove(info);
        deleted++;
      }
    }
    return deleted;
  }

  public void close() throws IOException {
  }
}

/* Stand-in for the vendor HBase backup API, which no registry serves. */
package org.apache.hadoop.hbase.backup;

import org.apache.hadoop.conf.Configuration;

public class BackupRestoreClientFactory {
  public static RestoreClient getRestoreClient(Configuration conf) {
    return new RestoreClient(conf);
  }
}

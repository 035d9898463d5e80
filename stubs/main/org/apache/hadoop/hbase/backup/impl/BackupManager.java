/* Stand-in for the vendor HBase backup API, which no registry serves: it only takes the settings. */
package org.apache.hadoop.hbase.backup.impl;

import org.apache.hadoop.conf.Configuration;

public class BackupManager {
  public BackupManager(Configuration conf) {
  }
}

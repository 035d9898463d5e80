/* Stand-in for the vendor HBase backup API, which no registry serves. */
package org.apache.hadoop.hbase.backup;

public enum BackupType {
  FULL, INCREMENTAL
}

/* Stand-in for the vendor HBase backup API, which no registry serves: it only holds the settings. */
package org.apache.hadoop.hbase.backup;

import org.apache.hadoop.conf.Configured;

public class BackupDriver extends Configured {
}

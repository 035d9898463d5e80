/*
 * Stand-in for the vendor HBase backup API, which no registry serves: it checks that the backup
 * image exists and logs what would be restored where. No data is moved.
 */
package org.apache.hadoop.hbase.backup;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;

public class RestoreClient {
  private static final Log LOG = LogFactory.getLog(RestoreClient.class);
  private final Configuration conf;

  public RestoreClient(Configuration conf) {
    this.conf = conf;
  }

  public void restore(String backupRootDir, String backupId, boolean check, TableName[] fromTables,
      TableName[] toTables, boolean overwrite) throws IOException {
    Path image = new Path(backupRootDir, backupId);
    if (!image.getFileSystem(conf).exists(image)) {
      throw new IOException("Backup image " + image + " does not exist");
    }
    LOG.info("Would restore " + Arrays.toString(fromTables) + " from " + image + " into "
        + Arrays.toString(toTables == null ? fromTables : toTables) + " (check " + check
        + ", overwrite " + overwrite + ")");
  }
}

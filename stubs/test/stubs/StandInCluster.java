/*
 * Stand-in for the Hadoop cluster: HBaseTestingUtility's mini cluster (real HDFS, ZooKeeper and
 * HBase in this JVM). Its configuration is written as core-site.xml, hdfs-site.xml and
 * hbase-site.xml into the folder given, with service.properties, the service's settings for it.
 * The users hbase and hdfs are HDFS superusers here, as on a usual cluster.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.security.UserGroupInformation;

public class StandInCluster {
  public static HBaseTestingUtility start(File confDir) throws Exception {
    UserGroupInformation.createUserForTesting("hbase", new String[] {"supergroup"});
    UserGroupInformation.createUserForTesting("hdfs", new String[] {"supergroup"});
    HBaseTestingUtility util = new HBaseTestingUtility();
    util.startMiniCluster();
    confDir.mkdirs();
    for (String name : new String[] {"core-site.xml", "hdfs-site.xml", "hbase-site.xml"}) {
      try (OutputStream out = new FileOutputStream(new File(confDir, name))) {
        util.getConfiguration().writeXml(out);
      }
    }
    String dir = confDir.getAbsolutePath();
    try (Writer out = new FileWriter(new File(confDir, "service.properties"))) {
      out.write("hbase.user=hbase\nhadoop.user=hdfs\nhbase.conf.dir=" + dir + "\nhadoop.conf.dir=" + dir + "\n");
    }
    return util;
  }

  public static void main(String[] args) throws Exception {
    start(new File(args[0]));
    System.out.println("Stand-in cluster ready; its configuration is in " + args[0]);
    Thread.currentThread().join();
  }
}

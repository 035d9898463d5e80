/**
 * Attaches HBase build metadata to the org.apache.hadoop.hbase package through the
 * VersionAnnotation package annotation.
 */
@VersionAnnotation(version = "1.1.2.2.6.3.0-235", revision = "6f982c8e667e7a18451fcbc12c5e2758b178ec78", user = "jenkins", date = "Mon Oct 30 02:19:26 UTC 2017", url = "git://ctr-e134-1499953498516-238405-01-000011.hwx.site/grid/0/jenkins/workspace/HDP-parallel-suse11sp3/SOURCES/hbase", srcChecksum = "a3bd627e46a9a94cd352d7e907100bb5")
package org.apache.hadoop.hbase;

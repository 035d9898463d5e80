/* Stand-in: the version annotation that HBase 1.4 no longer ships, for package-info.java. */
package org.apache.hadoop.hbase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface VersionAnnotation {
  String version();

  String revision();

  String user();

  String date();

  String url();

  String srcChecksum();
}

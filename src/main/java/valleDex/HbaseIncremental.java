package valleDex;

import configuration.IConfiguration;

import inputs.HbaseIncrInput;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.mapreduce.WALInputFormat;
import org.apache.hadoop.hbase.mapreduce.WALPlayer;
import org.apache.hadoop.util.Time;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

import output.snapoutput;

/**
 * Replays one table's WAL entries of a time window into HFiles, staged as
 * staging/ns~table/ns_table_millis for hbaseUtil.restoreIncr to bulk-load. WALPlayer reads one
 * folder a run, so the WALs and oldWALs folders each get a run and a bulk-load folder there.
 */
public class HbaseIncremental
{
	private static Logger log = Logger.getLogger(HbaseIncremental.class);
	/** Set by hbaseUtil.WalPlayer before each ProcessLogs call. */
	public static IConfiguration globalconfig;
	public static Configuration configuration;

	public static snapoutput ProcessLogs(HbaseIncrInput input) throws Exception
	{
		TableName table = TableName.valueOf(input.getTable());
		long now = Time.now();
		String name = table.getNamespaceAsString() + "_" + table.getQualifierAsString() + "_" + now;
		Path output = new Path(input.getStaging() + "/" + table.getNamespaceAsString() + "~" + table.getQualifierAsString() + "/" + name);
		Path rootDir = new Path(configuration.get("hbase.rootdir"));
		for (String walDir : new String[] { HConstants.HREGION_LOGDIR_NAME, HConstants.HREGION_OLDLOGDIR_NAME }) {
			Configuration conf = new Configuration(configuration);
			conf.set("wal.bulk.output", new Path(output, walDir).toString());
			conf.setLong(WALInputFormat.START_TIME_KEY, input.getStartTime());
			conf.setLong(WALInputFormat.END_TIME_KEY, input.getEndTime());
			log.info("Replaying " + walDir + " for " + table + " into " + output);
			if (ToolRunner.run(conf, new WALPlayer(conf), new String[] { new Path(rootDir, walDir).toString(), table.getNameAsString() }) != 0)
				throw new IOException("WALPlayer failed on " + walDir + " for " + table);
		}
		return new snapoutput(name, now, table.getNameAsString(), 0, output.toString());
	}
}

/*
 * Runs hbaseUtil against one cluster started by StandInCluster, with PropertiesConfiguration
 * reading that cluster's service.properties. Each test starts with hbaseUtil.instance(config), so
 * none relies on another having run first. Each creates its own uniquely named tables and staging
 * folders, so tests share the cluster without clashing. Helpers make tables with numbered rows,
 * backup inputs, collect-mode snapshots and restore requests. Results are checked through the
 * cluster's own Admin and FileSystem rather than through hbaseUtil.
 */
package valleDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import configuration.IConfiguration;
import configuration.PropertiesConfiguration;

import inputs.HbaseBackupInput;
import inputs.HbaseIncrInput;
import inputs.RestoreReq;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotDisabledException;
import org.apache.hadoop.hbase.backup.BackupInfo;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

import output.snapoutput;

import stubs.StandInCluster;

/** hbaseUtil's jobs on one stand-in cluster, through the configuration the service reads. */
public class hbaseUtilTest {
	/**
	 * Used as both column family and qualifier.
	 */
	private static final byte[] CF = Bytes.toBytes("cf");
	private static HBaseTestingUtility cluster;
	private static Admin admin;
	private static FileSystem fs;
	private static IConfiguration config;

	@BeforeClass
	public static void start() throws Exception {
		File conf = new File("target/hbaseutil-test");
		cluster = StandInCluster.start(conf);
		admin = cluster.getHBaseAdmin();
		fs = cluster.getDFSCluster().getFileSystem();
		System.setProperty(PropertiesConfiguration.CONFIG_PROPERTY, new File(conf, "service.properties").getPath());
		config = new PropertiesConfiguration();
	}

	/**
	 * Row i gets key "row"+i and value i as 4 bytes, so rows 3 gives row0, row1 and row2.
	 */
	private static Table table(String name, int rows) throws Exception {
		Table table = cluster.createTable(TableName.valueOf(name), CF);
		for (int i = 0; i < rows; i++)
			table.put(new Put(Bytes.toBytes("row" + i)).addColumn(CF, CF, Bytes.toBytes(i)));
		return table;
	}

	private static HbaseBackupInput input(String table, String staging) {
		HbaseBackupInput input = new HbaseBackupInput();
		input.setTable(table);
		input.setStaging(staging);
		return input;
	}

	/**
	 * Setting jrDir and collectID selects the mode in which the tests see the snapshot kept and
	 * its files listed in collectFile; the staging root is never checked here.
	 */
	private static snapoutput collect(String table, File collectFile) throws Exception {
		HbaseBackupInput input = input(table, "/unused");
		input.setJrDir("/jr");
		input.setCollectID(collectFile.getPath());
		return hbaseUtil.snapshot(input);
	}

	/**
	 * The setters chain. A null target gives a null target array, which restoreSnap treats as a
	 * restore in place of the source table.
	 */
	private static RestoreReq restoreReq(String root, String id, String from, String to, boolean overwrite) {
		RestoreReq req = new RestoreReq();
		req.setBackupRootDir(root).setBackupId(id).setOverwrite(overwrite);
		req.setFromTablesNames(new String[] { from });
		req.setToTablesNames(to == null ? null : new String[] { to });
		return req;
	}

	@Test
	public void aLiveInstanceIsReused() throws Exception {
		hbaseUtil live = hbaseUtil.instance(config);
		// connect and initialize hand back the same live object rather than building another.
		assertSame(live, hbaseUtil.connect(config));
		assertSame(live, hbaseUtil.initialize(config));
	}

	@Test
	public void listsTablesAndTheirRegions() throws Exception {
		hbaseUtil.instance(config);
		table("listed", 0);
		HTableDescriptor[] tables = hbaseUtil.loaddbs();
		List<List<HRegionInfo>> regions = hbaseUtil.loaddbregions();
		// Both lists run in the same table order: the first region of list i belongs to table i.
		assertEquals(tables.length, regions.size());
		for (int i = 0; i < tables.length; i++)
			assertEquals(tables[i].getTableName(), regions.get(i).get(0).getTable());
		assertTrue(admin.tableExists(TableName.valueOf("listed")));
	}

	@Test
	public void snapshotIsExportedToStagingAndDropped() throws Exception {
		hbaseUtil.instance(config);
		table("exported", 3);
		HbaseBackupInput input = input("exported", "/stage");
		snapoutput out = hbaseUtil.snapshot(input);
		// snapshot rewrites the input's table to its namespace-qualified form.
		assertEquals("default:exported", input.getTable());
		assertTrue(out.getName().startsWith("default_exported_"));
		// Staging may come back as a full URI, so only its path part is compared.
		assertEquals("/stage/default~exported/" + out.getName(), new Path(out.getStaging()).toUri().getPath());
		assertTrue(fs.exists(new Path(out.getStaging(), ".hbase-snapshot/" + out.getName() + "/.snapshotinfo")));
		// Once exported, the snapshot is dropped from the cluster.
		assertTrue(admin.listSnapshots(out.getName()).isEmpty());
	}

	@Test
	public void collectModeKeepsTheSnapshotAndListsItsFiles() throws Exception {
		hbaseUtil util = hbaseUtil.instance(config);
		table("collected", 3);
		// Flushing leaves exactly one store file, the one the listing's last line must name.
		util.flushAllTables();
		assertEquals(1, cluster.getHBaseCluster().getRegions(TableName.valueOf("collected")).get(0).getStore(CF).getStorefilesCount());
		File collectFile = new File("target/collect-test");
		snapoutput out = collect("collected", collectFile);
		assertEquals(1, admin.listSnapshots(out.getName()).size());
		// Each listed line ends with namespace~table~snapshot after a colon.
		String tag = ":default~collected~" + out.getName();
		String snapDir = hbaseUtil.getDataDir() + "/.hbase-snapshot";
		List<String> lines = Files.readAllLines(collectFile.toPath());
		// The first line names the snapshot directory itself, with the marker prefix and tag and
		// no number.
		assertEquals("%??HBASESNAP%" + snapDir + tag, lines.get(0));
		// File lines also end with "|" and a number after the tag.
		assertTrue(lines.get(2), lines.get(2).matches("%\\?\\?HBASESNAP%" + snapDir + "/" + out.getName() + "/\\.snapshotinfo" + tag + "\\|\\d+"));
		assertTrue(lines.get(lines.size() - 1), lines.get(lines.size() - 1).matches(".*/data/default/collected/\\w+/cf/\\w+" + tag + "\\|\\d+"));
	}

	@Test
	public void restoreSnapClonesOrRestoresInPlace() throws Exception {
		hbaseUtil.instance(config);
		Table source = table("source", 3);
		File collectFile = new File("target/collect-restore");
		String snap = collect("source", collectFile).getName();
		// Cloning into a new table copies the 3 rows and removes the collected snapshot
		// afterwards.
		hbaseUtil.restoreSnap(restoreReq(null, snap, "source", "clone", true));
		assertEquals(3, cluster.countRows(TableName.valueOf("clone")));
		assertTrue(admin.listSnapshots(snap).isEmpty());

		snap = collect("source", collectFile).getName();
		// row9 is added after the snapshot, so restoring in place must drop it and leave 3 rows.
		source.put(new Put(Bytes.toBytes("row9")).addColumn(CF, CF, CF));
		hbaseUtil.restoreSnap(restoreReq(null, snap, "source", null, true));
		assertEquals(3, cluster.countRows(TableName.valueOf("source")));

		String refused = collect("source", collectFile).getName();
		// Without overwrite, restoring over the enabled source table is refused.
		assertThrows(TableNotDisabledException.class, () -> hbaseUtil.restoreSnap(restoreReq(null, refused, "source", null, false)));
	}

	@Test
	public void walPlayerStagesRowsThatRestoreIncrLoadsIntoAnotherTable() throws Exception {
		hbaseUtil.instance(config);
		// Taken before the table exists, so the window covers all of its puts.
		long start = System.currentTimeMillis();
		table("incr", 3);
		table("incrcopy", 0);
		HbaseIncrInput input = new HbaseIncrInput();
		input.setTable("default:incr");
		input.setStaging("/incr");
		input.setStartTime(start);
		// One millisecond past now, so edits from the current millisecond fall inside the window.
		input.setEndTime(System.currentTimeMillis() + 1);
		snapoutput out = hbaseUtil.WalPlayer(input);
		// WALs and oldWALs each get a replay run of their own, and each leaves its own _SUCCESS
		// marker.
		assertTrue(fs.exists(new Path(out.getStaging(), "WALs/_SUCCESS")) && fs.exists(new Path(out.getStaging(), "oldWALs/_SUCCESS")));
		// Loads the rows staged under /incr for default:incr into default:incrcopy, which started
		// empty.
		hbaseUtil.restoreIncr(restoreReq("/incr", null, "default:incr", "default:incrcopy", false));
		assertEquals(3, cluster.countRows(TableName.valueOf("incrcopy")));
	}

	@Test
	public void backupIsTrackedRestoredAndDeleted() throws Exception {
		hbaseUtil util = hbaseUtil.instance(config);
		table("backedup", 1);
		HbaseBackupInput input = input("default:backedup", "/backup");
		input.setBkptype("FULL");
		List<BackupInfo> history = util.doBackup(input);
		String id = history.get(0).getJobId();
		// doBackup returns only once the job reports 100 percent.
		assertEquals(100, hbaseUtil.getProgress(id));
		// The table list is shown without its namespace.
		assertEquals("backedup", hbaseUtil.getInfo(id).getTableListAsString());
		// The backup image lives at root/namespace~table/backup id.
		Path image = new Path("/backup/default~backedup", id);
		assertTrue(fs.exists(image));
		util.doRestore(restoreReq("/backup/default~backedup", id, "default:backedup", null, false));
		// An unqualified table name is accepted too, and a new backup gets a new job id.
		input.setTable("backedup");
		assertNotEquals(id, util.doBackup(input).get(0).getJobId());
		util.deleteBackup(id);
		// deleteBackup removes the image folder and the record, so getInfo then returns null.
		assertFalse(fs.exists(image));
		assertNull(hbaseUtil.getInfo(id));

		input.setBkptype("DIFFERENTIAL");
		// Only FULL is accepted as a backup type; DIFFERENTIAL throws.
		assertThrows(IllegalArgumentException.class, () -> util.doBackup(input));
	}

	@Test
	public void sizesAndSnapshotDelete() throws Exception {
		hbaseUtil util = hbaseUtil.instance(config);
		table("sized", 3);
		util.flushAllTables();
		assertTrue(hbaseUtil.getDataDirSize() > 0);
		// The log size is the content length of oldWALs under the data dir.
		assertEquals(fs.getContentSummary(new Path(hbaseUtil.getDataDir(), "oldWALs")).getLength(), (long) hbaseUtil.getLogDirSize());
		// The data dir is the HBase root dir as a path without scheme.
		assertEquals(cluster.getDefaultRootDirPath().toUri().getPath(), hbaseUtil.getDataDir());
		admin.snapshot("doomed", TableName.valueOf("sized"));
		util.deleteSnap("doomed");
		assertTrue(admin.listSnapshots("doomed").isEmpty());
	}
}

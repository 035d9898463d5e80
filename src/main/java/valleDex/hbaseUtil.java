/*
 * Wraps one HBase cluster for a backup service. It builds a Hadoop and HBase Configuration from
 * the configured directories, logs in (using Kerberos when the cluster config asks for it) and
 * keeps a single connection, admin and backup admin in static fields. Callers get the instance
 * through initialize, connect or instance. These reuse a live instance, or close it and build a
 * new one under a bounded exponential retry. Every other method reads the same static connection,
 * admin, configuration and globalconfig, so a constructor call must succeed before any of them is
 * used. Data takes three routes: full or incremental backups through the backup API; snapshots,
 * which are either exported to staging or turned into a collect file listing every snapshot file
 * with its size; and restores, either from a snapshot or by bulk-loading incremental HFiles.
 */
package valleDex;

import com.github.gbraccialli.hdfs.DirectoryContentsUtils;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import configuration.IConfiguration;

import inputs.HbaseBackupInput;
import inputs.HbaseIncrInput;
import inputs.RestoreReq;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.backup.BackupDriver;
import org.apache.hadoop.hbase.backup.BackupInfo;
import org.apache.hadoop.hbase.backup.BackupRequest;
import org.apache.hadoop.hbase.backup.BackupRestoreClientFactory;
import org.apache.hadoop.hbase.backup.BackupType;
import org.apache.hadoop.hbase.backup.RestoreClient;
import org.apache.hadoop.hbase.backup.impl.BackupManager;
import org.apache.hadoop.hbase.client.BackupAdmin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.HFileLink;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.protobuf.generated.SnapshotProtos;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.snapshot.ExportSnapshot;
import org.apache.hadoop.hbase.snapshot.SnapshotDescriptionUtils;
import org.apache.hadoop.hbase.snapshot.SnapshotManifest;
import org.apache.hadoop.security.SaslRpcServer;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Time;
import org.apache.log4j.Logger;

import output.snapoutput;

import util.BoundedExponentialRetryCallable;
import util.ThreadSleeper;

/**
 * Class encapsulating the HBase backup and restore API
 */
public class hbaseUtil {

        /**
         * HBase client files looked up by name in the configured HBase directory; names that do
         * not exist there are skipped, so a partial directory still loads.
         */
        private static final String[] HBASE_CONFIG = {
                "hbase-policy.xml",
                "hbase-site.xml",
                "hbase-default.xml"
        };
        /**
         * Hadoop client files. They are added before the HBase files, and a later Hadoop
         * Configuration resource overrides an earlier one for non-final keys, so HBase settings
         * win on conflict.
         */
        private static final String[] HADOOP_CONF_FILES = {
        	"core-site.xml",
        	"hdfs-site.xml",
        	"mapred-site.xml",
        	"yarn-site.xml"
        };
        /**
         * Connection, configuration and admins are static and shared by every instance; each
         * constructor run replaces them, so only the most recently built instance's handles are in
         * use.
         */
        private static Connection connection;
		private static Configuration configuration;
		private static HBaseAdmin adm;
		private static BackupAdmin bkpAdm;
		/**
		 * Cached instance, read without a lock in testConnection and replaced through connect,
		 * createConnection and close.
		 */
		private static volatile hbaseUtil tool = null;
        private static Logger log = Logger.getLogger(hbaseUtil.class);
        private static Future<String> backupId;
        /**
         * Kept static so the static snapshot, restore and Kerberos helpers can reach the user
         * names, keytab and DirectoryContentsUtils settings.
         */
        private static IConfiguration globalconfig;
        /**
         * Snapshot directory name under hbase.rootdir; generateCollectFiles reads snapshot
         * metadata from rootdir plus this name plus the snapshot name.
         */
        public static final String SNAP_PATH = ".hbase-snapshot";

        /**
         * Builds the configuration, sets the user system properties, logs in and then opens the
         * connection. Any failure is wrapped and rethrown, so a partly built instance is never
         * returned. System.setProperty throws NullPointerException when either configured user
         * name is null.
         */
        @Inject
        public hbaseUtil(IConfiguration config) throws Exception {
            globalconfig = config;
        	log.info("Getting driver meta data");
    		// Load HBase configuration
    		configuration = new Configuration();
    	    // Hadoop's simple-auth login reads HADOOP_USER_NAME from the system properties, so it
    	    // is set before any UserGroupInformation use below. The setting is process-wide.
    	    System.setProperty( "HBASE_USER_NAME"  , config.getHbaseUser() );
    	    System.setProperty( "HADOOP_USER_NAME" , config.getHadoopUser() );
    	    
    	    String hbaseConfigDir = config.getHbaseConfig();

    	    log.info("HBase user: " + (Strings.isNullOrEmpty(config.getHbaseUser()) ? "n/a" : config.getHbaseUser()));
    	    log.info("Hadoop user: " + (Strings.isNullOrEmpty(config.getHadoopUser()) ? "n/a" : config.getHadoopUser()));
    	    log.info("HBase config Dir: " + (Strings.isNullOrEmpty(config.getHbaseConfig()) ? "n/a" : config.getHbaseConfig()));
    	    log.info("Hadoop config Dir: " + (Strings.isNullOrEmpty(config.gethadoopConfDir()) ? "n/a" : config.gethadoopConfDir()));

    	    // A null Hadoop config dir makes new File(null, name) resolve the bare name against
    	    // the working directory.
    	    for(String file : HADOOP_CONF_FILES){
    	    	File f = new File(config.gethadoopConfDir(), file);
    	    	if(f.exists()){
    	    		configuration.addResource(new Path(f.getAbsolutePath()));
    	    		log.info(f.getAbsolutePath() + " added to resource list.");
    	    	}
    	    }
    	    
    	    for(String file : HBASE_CONFIG){
    	    	File f = new File(hbaseConfigDir, file);
    	    	if(f.exists()){
    	    		configuration.addResource(new Path(f.getAbsolutePath()));
    	    		log.info(f.getAbsolutePath() + " added to resource list");
    	    	}
    	    }
    	    try
    	    {
    			// Read only after all resource files are added, so the value comes from the loaded
    			// site files, not from defaults alone.
    			String strAuthentication = configuration.get("hbase.security.authentication");
    			if(!Strings.isNullOrEmpty(strAuthentication) && strAuthentication.equalsIgnoreCase("kerberos"))
    	    	{
    	    		// AuthKerberos reads the static configuration and globalconfig, both assigned
    	    		// above, so this call must stay after them.
    	    		AuthKerberos();
    	    	}
    	    	else
    	    	{
    	    		UserGroupInformation.setConfiguration(configuration);
    	    	}

    	    	// Opened after the login step so the connection runs as the logged-in user.
    	    	connection = ConnectionFactory.createConnection(configuration);
    	    	adm = new HBaseAdmin(connection);
    	    	// The backup admin is taken from this admin, so close() shuts the backup admin
    	    	// first and the connection last.
    	    	bkpAdm = BackupAdmin.getBackupAdmin(adm);
    	    }
    	    catch(Exception e)
    	    {
    	    	e.printStackTrace();
    	    	throw new Exception(e);
    	    }
    	    
        }


        /**
         * Returns false when there is no cached instance or its connection is closed or its admin
         * aborted; connect and instance then rebuild.
         */
        private static boolean testConnection(){
    		if(tool == null)
    			return false;

    		if( connection.isClosed() || adm.isAborted())
    			return false;


    		return true;
    	}

    	/**
    	 * Always goes through connect, so a live instance is reused instead of a second connection
    	 * being opened.
    	 */
    	public static hbaseUtil initialize(IConfiguration config) throws Exception{
            tool = connect(config);
            return tool;
        }

        /**
         * Synchronized so concurrent callers cannot each tear down and rebuild the shared
         * connection; a dead instance is closed before a new one is built.
         */
        public static synchronized hbaseUtil connect(IConfiguration config) throws Exception{
    		if(!testConnection()){
    			// house cleaning
    			if(tool != null)
    				tool.close();
 
    			return createConnection(config);
    		}

    		return tool;
    	}
         
        /**
         * Closes in reverse order of creation and clears the cached instance so testConnection
         * reports false afterwards.
         */
        private void close() throws IOException {
    		bkpAdm.close();	
    	    adm.close();
    		connection.close();
    		tool = null;
    	}

        /**
         * A failure while closing an old instance is only logged, so a broken connection never
         * blocks building a new one.
         */
        private static hbaseUtil createConnection(final IConfiguration config) throws Exception {

    		if(tool != null){
    			try{
    				tool.close();
    			}
    			catch(IOException e){
    				log.warn("Exception performing house cleaning -- closing current connection to jmx remote agent.  Msg: " + e.getLocalizedMessage(), e);
    			}
    		}
    	    
    		try{
    			// Each retry runs the full constructor, so every attempt reloads the config files
    			// and repeats the login.
    			tool = new BoundedExponentialRetryCallable<hbaseUtil>()
    			{
    				@Override
    				public hbaseUtil retriableCall() throws Exception{
    					log.info("Creating hbase connection");
    					return new hbaseUtil(config);
    				}
    			}.call();
    		}
    		catch (Exception e) {
    			log.error(e.getMessage(), e);
    			// Only the message is carried into the rethrown exception; the full stack trace is
    			// in the log line above.
    			throw new Exception(e.getMessage());
    		}
    		
    		return tool;
    		
    	}


    	/**
    	 * Same check-then-connect as connect, but the check runs outside the lock; connect repeats
    	 * the check while holding it.
    	 */
    	public static hbaseUtil instance(final IConfiguration config) throws Exception {
    		
    		if(!testConnection()){
    			tool = connect(config);
    		}

    		return tool;
    	}


    	// Load Hbase default config
        private static void loadConf() throws Exception {
    		// Used only by main. It rebuilds the static configuration from a fixed directory and
    		// opens a connection as remote user hbase with simple authentication. No Kerberos
    		// login is done, and adm and bkpAdm are left unchanged.
    		configuration = new Configuration();
    	    System.setProperty( "HBASE_USER_NAME"  , "hbase" );
    	    
    	    String hbaseConfigDir = "/etc/hbase/conf";
    	    SaslRpcServer.AuthMethod authmethod = SaslRpcServer.AuthMethod.SIMPLE;

    	    for(String file : HBASE_CONFIG){
    	    	File f = new File(hbaseConfigDir, file);
    	    	if(f.exists()){
    	    		configuration.addResource(new Path(f.getAbsolutePath()));
    	    	}
    	    }
    	    
    	    try
    	    {
    	    
    	    	// createRemoteUser makes an identity with no credentials, so this works only
    	    	// against clusters that accept simple authentication.
    	    	UserGroupInformation ugi = UserGroupInformation.createRemoteUser("hbase", authmethod);
    	    	User hbaseUser = User.create(ugi);
    	    	connection = ConnectionFactory.createConnection(configuration, hbaseUser);
    	    }
    	    catch(Exception e)
    	    {
    	    	e.printStackTrace();
    	    	throw new Exception(e);
    	    }
    	    
        }
              
    

    /**
     * Requires a live instance, because adm is assigned only by the constructor.
     */
    public static HTableDescriptor[] loaddbs() throws Exception
    {
    		return adm.listTables();
    }

    /**
     * Returns one region list per table, in the same order as listTables, so index i matches table
     * i.
     */
    public static List<List<HRegionInfo>> loaddbregions() throws Exception
    {
        HTableDescriptor[] tables = adm.listTables();
        List<List<HRegionInfo>> RegionInfo = new ArrayList<List<HRegionInfo>>();
        for(HTableDescriptor table : tables) {
            RegionInfo.add(adm.getTableRegions(table.getTableName()));
        }
        return RegionInfo;
    }

    
    
    /**
     * Runs a synchronous FULL backup of a fixed table to a fixed target root; the returned backup
     * id is only logged.
     */
    private static void doBackup() throws Exception
    {
    	try
    	{
    		log.info("Trying backup");
            BackupDriver bkpDriver = new BackupDriver();
            bkpDriver.setConf(configuration);
            TableName tbl = TableName.valueOf("TestTable");
            List<TableName> tables = new ArrayList<>();
            tables.add(tbl);
            BackupManager backupManager = new BackupManager(configuration);
            BackupInfo backupInfo = new BackupInfo();
            BackupAdmin backupAdmin = BackupAdmin.getBackupAdmin(adm);
            BackupRequest request = new BackupRequest();
            request.setBackupType(BackupType.valueOf("FULL")).setTableList(tables).setTargetRootDir("hdfs://203.0.113.10:8020/tmp/backup_");
            log.info(" Starting backup ");
            String backupId = backupAdmin.backupTables(request);
            log.info(" Backup ID [" + backupId + "}");
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		throw new Exception(e);
    	}
    	
    }
    
    /**
     * Starts the backup asynchronously, then polls the most recent history entry until a new one
     * names this table. The staging root is the input staging plus the table with ':' turned into
     * '~', so staging /stage and table ns:t1 give /stage/ns~t1. Returns the latest history entry,
     * a list of at most one BackupInfo.
     */
    public List<BackupInfo> doBackup(HbaseBackupInput bkpInput ) throws Exception
    {
    	log.info("Trying backup");
        BackupDriver bkpDriver = new BackupDriver();
        bkpDriver.setConf(configuration);
        String staging = bkpInput.getStaging() + "/" + bkpInput.getTable().replace(":", "~");
        log.info("Staging path "+staging);
        TableName tbl = TableName.valueOf(bkpInput.getTable());
        List<TableName> tables = new ArrayList<>();
        tables.add(tbl);
        BackupManager backupManager = new BackupManager(configuration);
        BackupInfo backupInfo = new BackupInfo();
        BackupRequest request = new BackupRequest();
        // BackupType.valueOf throws IllegalArgumentException unless the type string is exactly a
        // constant name such as FULL.
        request.setBackupType(BackupType.valueOf(bkpInput.getBkptype())).setTableList(tables).setTargetRootDir(staging);
        log.info(" Starting backup program ");
        // The latest backup before this one, so an earlier backup of this table is not taken for it
        List<BackupInfo> previous = bkpAdm.getHistory(1);
        String previousId = previous.isEmpty() ? null : previous.get(0).getJobId();
        bkpAdm.backupTablesAsync(request);
        if( ! bkpAdm.getHistory(1).isEmpty()) {
        	log.info("Table Name as string " + bkpAdm.getHistory(1).get(0).getTableListAsString() + " " + bkpInput.getTable());
        }
        // Empty until the new backup shows in the history. A table list without ':' is qualified
        // with default, as is the input, so t1 becomes default:t1 before the case-insensitive compare.
        List<BackupInfo> latest = bkpAdm.getHistory(1);
        String tableName = latest.isEmpty() || latest.get(0).getJobId().equals(previousId) ? "" : latest.get(0).getTableListAsString();
        if( ! tableName.contains(":")) {
        	tableName = "default" + ":" + tableName;
        }
        // Each failed check sleeps 10 s before the count is decremented, so the exception comes
        // after 50 sleeps, about 500 s.
        int count = 50;
        // Wait until the latest backup in the history is the one for this table
        while( tableName.compareToIgnoreCase(tbl.getNameWithNamespaceInclAsString()) != 0 )
        {
        	log.info("Table Didn't match " + tableName + " " + bkpInput.getTable());
	    	new ThreadSleeper().sleep(10000);
	    	latest = bkpAdm.getHistory(1);
	    	tableName = latest.isEmpty() || latest.get(0).getJobId().equals(previousId) ? "" : latest.get(0).getTableListAsString();
	        if( ! tableName.contains(":")) {
	        	tableName = "default" + ":" + tableName;
	        }
        	if(--count == 0 )
        		// Something went wrong
        		throw new IOException("Backup failed to start, please check the logs for more details");
        	
        }
        return latest;
    }

    /**
     * Prepares the table names, changes ownership of the backup root to the HBase user and the
     * owner of hbase.rootdir, then runs the backup-API restore. The check, overwrite and
     * table-mapping flags come from the request.
     */
    public void doRestore(RestoreReq rstInput) throws Exception
    {
    	log.info("Trying Restores");
        BackupDriver bkpDriver = new BackupDriver();
        bkpDriver.setConf(configuration);
        BackupManager backupManager = new BackupManager(configuration);
        log.info(" Starting restores ");
        rstInput.genTableNamesFromTables();
        rstInput.genTableNamesToTables();
        // Change permission of the backupRootDirectory
        DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
		hdfsDirUtil.ChangePermission(rstInput.getBackupRootDir(),globalconfig.getHbaseUser(),hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getOwner());
        // Switches the process-wide Hadoop user to the HBase user before the restore client is
        // built; the setting stays for all later calls in the process.
        System.setProperty("HADOOP_USER_NAME",globalconfig.getHbaseUser());
        RestoreClient client = BackupRestoreClientFactory.getRestoreClient(configuration);
        try {
			client.restore(rstInput.getBackupRootDir(), rstInput.getBackupId(), rstInput.isCheck(), rstInput.getFromTables(), rstInput.getToTables(), rstInput.isOverwrite());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}
    }

    public void deleteBackup(String backupID) throws IOException
    {
        bkpAdm.deleteBackups(new String[] { backupID });
    }

    /**
     * Requires a live instance; the progress value comes from the shared backup admin.
     */
    public static int getProgress(String backupId) throws IOException {
        log.info(" Backup ID : " + backupId);
        return bkpAdm.getProgress(backupId);
    }

    /**
     * Looks the backup up twice, once to log the job id and once to return it. An unknown id gives
     * null.
     */
    public static BackupInfo getInfo(String backupId) throws IOException
    {
        log.info("Backup ID : " + backupId);
        BackupInfo bkpinfo = bkpAdm.getBackupInfo(backupId);
        log.info("Obtained backup info " + (bkpinfo == null ? null : bkpinfo.getJobId()) );
        return bkpAdm.getBackupInfo(backupId);
    }

    public static Long getDataDirSize() throws Exception
    {
    	String dataDirectory = connection.getConfiguration().get("hbase.rootdir") + "/data";
    	DirectoryContentsUtils.instance(globalconfig);
    	return DirectoryContentsUtils.getSize(dataDirectory);
    }

    /**
     * Measures the oldWALs directory under hbase.rootdir in the same way as the data directory
     * size.
     */
    public static Long getLogDirSize() throws Exception
    {
    	String logDirectory = connection.getConfiguration().get("hbase.rootdir") + "/oldWALs";
        DirectoryContentsUtils.instance(globalconfig);
    	return DirectoryContentsUtils.getSize(logDirectory);
    }
    //======================================================================= Snapshot API ==================================================== //
    private static void mkdirRecurse(Path p)  throws Exception {
    	// Walks up to the first existing ancestor, then creates directories top-down. Each created
    	// level is owned by the HBase user, with the owner of hbase.rootdir as the group.
    	// Ancestors that already exist keep their ownership.
    	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
        if(!hdfsDirUtil.getFsObj().exists( p.getParent())) {
            mkdirRecurse(p.getParent());
        }
        hdfsDirUtil.getFsObj().mkdirs(p);
        FileStatus fileStatus = hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir")));
		hdfsDirUtil.getFsObj().setOwner(p,globalconfig.getHbaseUser(),fileStatus.getOwner());
     }

    /**
     * Qualifies the table name, takes a snapshot named namespace_table_millis and then does one of
     * two things. If a collect id and jr dir are both set, it writes a collect file. Otherwise it
     * exports the snapshot to staging and deletes it once the export has succeeded. For example,
     * table t1 at Time.now() 1000 gives namespace default and snapshot default_t1_1000, and the
     * input is changed to default:t1. With staging /stage the target is
     * /stage/default~t1/default_t1_1000.
     */
    public static snapoutput snapshot(HbaseBackupInput input) throws Exception
    {
    	try {
    			log.info("Snap backup");
                String Namespace;
                String Table;
                if ( input.getTable().contains(":") ) {
                	Namespace = input.getTable().split(":")[0];
                	Table  = input.getTable().split(":")[1];
                }
                else {
                	Namespace = "default";
                	Table = input.getTable();
                	input.setTable(Namespace + ":" + Table);
                }
                String SnapName = Namespace + "_" + Table + "_" + Time.now();
                // Staging directory
                String staging = Path.mergePaths(new Path(input.getStaging()), new Path("/" + Namespace + "~" + Table + "/" + SnapName + "/")).toString();
                // Take a snap of the table
                adm.snapshot(SnapName, input.getTable());
                // Read while the snapshot exists: export mode deletes it below
                HBaseProtos.SnapshotDescription snapdesc = adm.listSnapshots(SnapName).get(0);

                // If collect then just generate the list of collect files
                if (input.getJrDir() != null && input.getCollectID() != null) {
                	generateCollectFiles(input.getCollectID(),input.getJrDir(), SnapName, Namespace, Table);
                } else {
                	// Move the snap data to a location

                	// Qualified: ExportSnapshot closes the shared cached FileSystem of a target without a scheme
                	Path StagingPath = new Path(staging);
                	StagingPath = StagingPath.getFileSystem(configuration).makeQualified(StagingPath);
                	log.info(StagingPath.toUri().toString());
                	// The arguments are split on single spaces, so a staging URI that contains a
                	// space becomes several arguments.
                	String[] cmdArgs = ("-snapshot " + SnapName + " -copy-to " + StagingPath.toUri()).split(" ");
                	// The target tree is created and handed to the HBase user before the export,
                	// so ExportSnapshot writes into directories with the expected owner.
                	mkdirRecurse(StagingPath);
                	ExportSnapshot exp = new ExportSnapshot();
                	exp.setConf(configuration);
                	// A failed export keeps the snapshot on the cluster
                	int exitCode = exp.run(cmdArgs);
                	if (exitCode != 0)
                		throw new IOException("Snapshot export of " + SnapName + " failed with exit code " + exitCode);
                	// In export mode the snapshot is removed from the cluster once its data has
                	// been copied to staging.
                	adm.deleteSnapshot(SnapName);
                }

                return new snapoutput(snapdesc.getName(), snapdesc.getCreationTime(), snapdesc.getTable(), snapdesc.getVersion(), staging);
	    	}
	    	catch(Exception e)
	        {
	    		e.printStackTrace();
	    		throw new Exception(e);
	    	}
    }

    private static void generateCollectFiles(String collectID,String jrDir, String snapName, String namespace, String tableName ) throws Exception {
        String snapPath = configuration.get("hbase.rootdir");
        String pathStr = "/" + SNAP_PATH + "/" + snapName;
        Path workingDir = Path.mergePaths(new Path(snapPath), new Path(pathStr));
        DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
        HBaseProtos.SnapshotDescription snapdesc = SnapshotDescriptionUtils.readSnapshotInfo(hdfsDirUtil.getFsObj(), workingDir);
        SnapshotManifest manifest = SnapshotManifest.open(configuration, hdfsDirUtil.getFsObj(), workingDir,  snapdesc);
        FileWriter fWriter = new FileWriter(collectID);
        BufferedWriter writer = new BufferedWriter(fWriter);
        try {
        // Tag appended to every entry, for example default~t1~default_t1_1000, so a reader can
        // tell which table and snapshot each path belongs to.
        String TableString = namespace + "~" + tableName + "~" + snapName;
        // Write the snapshot parent directory (written twice)
        WriteData(hdfsDirUtil, writer, workingDir.getParent(), TableString);
        // Both entries point at the parent of the snapshot dir, rootdir/.hbase-snapshot.
        WriteData(hdfsDirUtil, writer, workingDir.getParent(), TableString);
        // Write the meta file
        WriteData(hdfsDirUtil, writer, Path.mergePaths(workingDir, new Path("/.snapshotinfo")), TableString);
        // Write the manifest file
        WriteData(hdfsDirUtil, writer, Path.mergePaths(workingDir, new Path("/data.manifest")), TableString);
        // Iterate through the region manifest
        for(Map.Entry<String, SnapshotProtos.SnapshotRegionManifest> manifestIter : manifest.getRegionManifestsMap().entrySet()) {
        	    // Get the path string for verification
        		String location = snapPath + "/archive/data/" + namespace + "/" + tableName + "/" + manifestIter.getKey();
                // Live region directory, rootdir/data/<ns>/<table>/<region>; archiveDir is its
                // counterpart under rootdir/archive/data.
                Path actualDir = Path.mergePaths(new Path(snapPath), new Path("/data/" + namespace + "/" + tableName + "/"+ manifestIter.getKey()));
                Path archiveDir = new Path(location);
                // Write the filesystem root directory
                WriteData(hdfsDirUtil, writer, new Path("/"), TableString);
                // Write the HBase root directory
                WriteData(hdfsDirUtil, writer, new Path(snapPath), TableString);
                // Writing the actual data directory
                WriteData(hdfsDirUtil, writer, actualDir, TableString);
                for(SnapshotProtos.SnapshotRegionManifest.FamilyFiles familyFiles : manifestIter.getValue().getFamilyFilesList()) {
                	    // The actualHTable location
                		Path actualHFileDir = Path.mergePaths(actualDir, new Path("/" +familyFiles.getFamilyName().toStringUtf8() + "/" ));
                		// Archive location
                		Path archiveHFileDir = Path.mergePaths(archiveDir, new Path("/" +familyFiles.getFamilyName().toStringUtf8() + "/"));
                		// Each store file is written once, in one of three ways: the live file,
                		// the target a link resolves to, or the archive copy when the live file is
                		// gone.
                		for( SnapshotProtos.SnapshotRegionManifest.StoreFile storefile : familyFiles.getStoreFilesList()) {
                	    // The actual H file location
                	    if(hdfsDirUtil.getFsObj().exists(Path.mergePaths(actualHFileDir,new Path("/" +storefile.getName())))) {
                	    	// Live file found. If its name has the link pattern it is resolved;
                	    	// otherwise the live path itself is written.
                	    	log.info("File exists" + Path.mergePaths(actualHFileDir,new Path("/" +storefile.getName())).toString());
                	    	// Might be a hfile link
                	    	if(HFileLink.isHFileLink(Path.mergePaths(actualHFileDir,new Path("/" +storefile.getName())))){
                	    		// The referenced table, region and hfile are parsed from the
                	    		// link's name, and the family comes from its parent directory.
                	    		Path hfileLinkPath = Path.mergePaths(actualHFileDir,new Path("/" +storefile.getName()));
                	    		String family = hfileLinkPath.getParent().getName();
                	    		TableName table = HFileLink.getReferencedTableName(hfileLinkPath.getName());
                				String region = HFileLink.getReferencedRegionName(hfileLinkPath.getName());
                				String hfile = HFileLink.getReferencedHFileName(hfileLinkPath.getName());
                				log.info("Table name: " + table);
                				// Archived location of the link target:
                				// rootdir/archive/data/<ns>/<qualifier>/<region>/<family>/<hfile>.
                				String archivedLocation = new StringBuilder().append(snapPath).append("/")
                										 .append("archive").append("/data/")
                										 .append(table.getNamespaceAsString()).append("/")
                										 .append(table.getQualifierAsString()).append("/")
                										 .append(region).append("/")
                										 .append(family).append("/").append(hfile)
                  										 .toString();
                				Path archivePath = new Path(archivedLocation);
                				// When the target is not in the archive but a .links-
                				// back-reference exists next to where it would be, the target is
                				// taken to be the live file under rootdir/data. If neither exists,
                				// the archive path is still used and WriteData's getFileStatus
                				// throws.
                				if(!hdfsDirUtil.getFsObj().exists(archivePath)){
                					// File might be moved
                					log.info("File might be a link: " + archiveHFileDir.toString());
                					String LinkArchivedLocation = new StringBuilder().append(snapPath).append("/")
										 .append("archive").append("/data/")
										 .append(table.getNamespaceAsString()).append("/")
										 .append(table.getQualifierAsString()).append("/")
										 .append(region).append("/")
										 .append(family).append("/.links-").append(hfile)
										 .toString();
                					log.info("Link location: " +  LinkArchivedLocation);
                					if(hdfsDirUtil.getFsObj().exists(new Path(LinkArchivedLocation))) {
                						String ActualMovedPath = snapPath + "/data/" +
                												 table.getNamespaceAsString()  + "/" + table.getQualifierAsString() + "/" + region + "/" + family + "/" + hfile;
                						archivePath = new Path(ActualMovedPath);
                					}

                				}
                				// This is a hfile link, write the actual file in the archive
                				WriteData(hdfsDirUtil, writer, archivePath, TableString);
                				// Skips the generic write below, so the link file itself is never
                				// listed, only its target.
                				continue;
                	    	}
                	    	// Func to write stuff to the file
                	    	WriteData(hdfsDirUtil, writer, Path.mergePaths(actualHFileDir,new Path("/" +storefile.getName())), TableString);
                	    }
                	    else
                	    {
                	    	// The Archive location
                	        WriteData(hdfsDirUtil, writer, Path.mergePaths(archiveHFileDir,new Path("/" +storefile.getName())), TableString);
                	    }
                	}
                }
        }

        writer.flush();
        } finally {
        writer.close();
        }
    }
    // Write an entry for the path; files also carry their size, so the worker can copy the object and move on
    public static void WriteData( DirectoryContentsUtils hdfsUtil ,BufferedWriter writer, Path writeThis, String TableString) throws IOException {
    	FileStatus status = hdfsUtil.getFsObj().getFileStatus(writeThis);
    	String Entry;
    	if(status.isFile())
    	{

    		Entry = "%??HBASESNAP%" + Path.getPathWithoutSchemeAndAuthority(writeThis).toString() + ":" + TableString + "|" + status.getLen();
    	}
    	else
    	{
        	// Directories should be created, sometimes if there are empty directories with no files they might not be copied unless we create them, for now creating everything
    		Entry = "%??HBASESNAP%" + Path.getPathWithoutSchemeAndAuthority(writeThis).toString() + ":" + TableString;
    	}
    	writer.write(Entry);
    	writer.newLine();
    }

    public static String getDataDir()
    {
    	return Path.getPathWithoutSchemeAndAuthority(new Path(configuration.get("hbase.rootdir"))).toString();
    }

    /**
     * Gives the archive and snapshot directories the owner and group of hbase.rootdir, then
     * restores the snapshot whose name is the request's backup id. The restore is in place when no
     * target table is given and a clone into the first target table otherwise. Only the first
     * table of each list is used, and the snapshot is deleted afterwards in both cases.
     */
    public static void restoreSnap(RestoreReq rstInput) throws Exception
    {
    	// Get the from and To table names
    	rstInput.genTableNamesFromTables();
    	rstInput.genTableNamesToTables();
    	// Change directory permissions
    	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
    	Path archivePath = new Path(configuration.get("hbase.rootdir"),"archive");
    	hdfsDirUtil.ChangePermission(archivePath.toString(),
    	hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getOwner(),
    	hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getGroup());
    	Path snapPath = new Path(configuration.get("hbase.rootdir"), SNAP_PATH);
    	log.info("SnapPath " + snapPath.toString());
    	hdfsDirUtil.ChangePermission(snapPath.toString(),
    			hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getOwner(),
    			hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getGroup());
    	// A null or empty target list means the snapshot is restored over its source table.
    	if ( rstInput.getToTables() == null || rstInput.getToTables().length == 0) {
    		// Restore invoked to the same database
    		log.info("Restore to same DB");
    		if( rstInput.isOverwrite() ) {
    			// Delete the old table
    			log.info("Table name " + rstInput.getFromTables()[0]);
    			// With overwrite set, an existing table is disabled and then deleted; HBase
    			// rejects deleting an enabled table, so the order matters.
    			if(adm.tableExists(rstInput.getFromTables()[0])) {
                    adm.disableTable(rstInput.getFromTables()[0]);
                    adm.deleteTable(rstInput.getFromTables()[0]);
                }
            }
    		adm.restoreSnapshot(rstInput.getBackupId(), false, true);
        } else {
        	// Restore to different database
        	log.info("Restore to Different DB");
        	if(rstInput.isOverwrite()) {
        		// Delete the old table
        		log.info("Restore to " + rstInput.getToTables()[0]);
                // Same disable-then-delete as the in-place branch, applied to the clone target
                // instead of the source.
                if( adm.tableExists(rstInput.getToTables()[0])) {
                     adm.disableTable(rstInput.getToTables()[0]);
                     adm.deleteTable(rstInput.getToTables()[0]);
                }
            }
        	adm.cloneSnapshot(rstInput.getBackupId(), rstInput.getToTables()[0], true);
        }
        // Runs after either branch, so the restored snapshot is always removed from the cluster
        // once restore or clone returns.
        adm.deleteSnapshot(rstInput.getBackupId());
    }

    public static void restoreIncr(RestoreReq rstInput) throws Exception
    {
    	// Get the from and To table names
    	rstInput.genTableNamesFromTables();
    	// The table names must be generated before the from and to lists are read below.
    	rstInput.genTableNamesToTables();
    	// Get the TableToRestore
    	TableName TableToRestore;
    	// When no target names are given, the data goes back into the first source table;
    	// otherwise into the first target table.
    	if ( rstInput.getToTablesNames() == null || rstInput.getToTablesNames().length == 0) {
            // Restore invoked to the same database
            TableToRestore = rstInput.getFromTables()[0];
        } else {
        	// Restore to different database
			TableToRestore = rstInput.getToTables()[0];
        }
    	DirectoryContentsUtils hdfsDirUtil = DirectoryContentsUtils.instance(globalconfig);
    	log.info("Staging location" + rstInput.getBackupRootDir().toString());
    	Path BackupRoot = new Path(rstInput.getBackupRootDir(),rstInput.getFromTablesNames()[0].replace(":", "~") );
    	// Change the permission to the same as the hbase root directory
    	hdfsDirUtil.ChangePermission(BackupRoot.toString(),
    	hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getOwner(),
    	hdfsDirUtil.getFsObj().getFileStatus(new Path(configuration.get("hbase.rootdir"))).getGroup());
    	// The set holds each directory to bulk load once, however many files it contains.
    	Set<String> Paths  = new HashSet<String>();
    	// Form a set of list of paths to commit, they are the parents of the directories this method returns
        RemoteIterator<LocatedFileStatus> fileStatusListIterator = hdfsDirUtil.getFsObj().listFiles(BackupRoot,true);
        // Recursive listing returns only files. For a file .../ns~t1/x/cf/hfile1 the grandparent
        // .../ns~t1/x is kept, a directory whose children are family directories. _SUCCESS markers
        // are skipped.
        while(fileStatusListIterator.hasNext())
        {
        	LocatedFileStatus fileStatus = fileStatusListIterator.next();
        	if ( fileStatus.isFile() && !"_SUCCESS".equals(fileStatus.getPath().getName()) )
        	{
        		// Add the grandparent directory of the file
        		Paths.add(fileStatus.getPath().getParent().getParent().toString());
        	}
        }
        // Logs in again from the keytab before bulk loading on Kerberos clusters, so the loads run
        // with fresh credentials.
        if("kerberos".equalsIgnoreCase(configuration.get("hbase.security.authentication")))
        	AuthKerberos();
        
        // HashSet order is unspecified, so the directories are loaded in no fixed order, each
        // through its own loader.
        for( String IncrPath : Paths ) {
        	log.info("Incremental Path " + IncrPath);
			LoadIncrementalHFiles blkLoadObj = new LoadIncrementalHFiles(configuration);
			blkLoadObj.run(new String[] { IncrPath, TableToRestore.getNameAsString() });
        }
    }

    public void deleteSnap(String snapID) throws IOException {
        adm.deleteSnapshot(snapID);
    }

    //======================================================================= Incremental API ==================================================== //

    public static snapoutput WalPlayer(HbaseIncrInput input) throws Exception
    {
    	// Copies the current configuration into HbaseIncremental's static fields before
    	// ProcessLogs runs, so it uses this connection's settings; each call overwrites them.
    	log.info("WAl player api");
    	// Pass on the configuration objects
    	HbaseIncremental.globalconfig = globalconfig;
    	HbaseIncremental.configuration = configuration;
    	return HbaseIncremental.ProcessLogs(input);
    }

    /**
     * Flushes every table's memstore so its recent writes are in HFiles before a snapshot or
     * backup reads them.
     */
    public void flushAllTables() throws Exception
    {
    	log.info("Flushing all Tables");
    	for( HTableDescriptor table : adm.listTables() ) {
    		log.info(table.getTableName());
    		adm.flush(table.getTableName());
    	}
    }

    //======================================================================= Common functions ==================================================== //

    public static void main(String[] args)
    {
    	// Only builds the default configuration and connection; failures are printed, not
    	// rethrown.
    	try
    	{
    	   loadConf();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Logs in from a keytab. The keytab comes from hbase.client.keytab.file, falling back to
     * globalconfig. The principal is the region server principal if set, else the client
     * principal; with neither set it throws. The first attempt drops everything from /_HOST
     * onwards, so hbase/_HOST@REALM becomes hbase. If that fails, it retries with _HOST replaced
     * by the local host name, for example hbase/node1@REALM.
     */
    public static void AuthKerberos() throws Exception {
		log.info("Kerberos auth detected");
		InetAddress ip = InetAddress.getLocalHost();
		log.info("Hostname: " + ip.getHostName());
		String keyTabLocation = null ;
		globalconfig.GetKeytabLocation();
		if ( configuration.get("hbase.client.keytab.file") != null ) {
			keyTabLocation = configuration.get("hbase.client.keytab.file");
		}

		if( Strings.isNullOrEmpty(keyTabLocation) ) {
			log.info("Couldn't find the required key from the configuration, using the examplecorp config file");
			keyTabLocation = globalconfig.GetKeytabLocation();
		}
		String principal ;
		if ( configuration.get("hbase.regionserver.kerberos.principal") != null) {
			principal = configuration.get("hbase.regionserver.kerberos.principal");
		} else if ( configuration.get("hbase.client.kerberos.principal") != null ) {
			principal = configuration.get("hbase.client.kerberos.principal");
		} else {
			throw new Exception("Unable to find the kerberos principal location");
		}
		log.debug("Principal: " + principal.replaceFirst("/_HOST.*", ""));
		log.debug("Keytab: " + keyTabLocation);

		try {
        	// The configuration is set again before each login attempt, so UserGroupInformation
        	// uses this cluster's security settings.
        	UserGroupInformation.setConfiguration(configuration);
			UserGroupInformation.loginUserFromKeytab(principal.replaceFirst("/_HOST.*", ""),
															   keyTabLocation);
		} catch (Exception e) {
			log.info("Failed for the first attempt, retrying with hostname");
			log.info(e);
			log.info(e.getMessage());
			log.info(e.getStackTrace());
        	UserGroupInformation.setConfiguration(configuration);
			UserGroupInformation.loginUserFromKeytab(principal.replace("_HOST", ip.getHostName()),
															   keyTabLocation);
		}
	}

}

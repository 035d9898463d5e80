/*
 * Extends the HBase restore request so that table lists can arrive as plain string arrays and be
 * turned into TableName arrays on demand. Callers set the string arrays first, then call the two
 * generate methods to fill the inherited from and to tables. The overridden accessors keep the
 * backup root directory in this class's own field.
 */
package inputs;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.backup.RestoreRequest;
import org.apache.hadoop.hbase.classification.InterfaceAudience;
import org.apache.hadoop.hbase.classification.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Evolving
public class RestoreReq extends  RestoreRequest
{
	  private String backupRootDir;
	    private String[] fromTablesNames;
	    private String[] toTablesNames;

	    @Override
	    public  String getBackupRootDir() {
	        return backupRootDir;
	    }

	    @Override
	    public RestoreReq setBackupRootDir(String backupRootDir) {
	        this.backupRootDir = backupRootDir;
	      return this; 
	    }
	    
	    /**
	     * Requires fromTablesNames to be set, since a null array throws NullPointerException
	     * before anything is stored.
	     */
	    public void genTableNamesFromTables()
	    {
	    	TableName[] tablenames=new TableName[fromTablesNames.length];
	    	for(int i=0;i<fromTablesNames.length;i++)
	    	{
	    		tablenames[i]= TableName.valueOf(fromTablesNames[i]);
	    	}
	    	this.setFromTables(tablenames);
	    }
	    
	    public void genTableNamesToTables()
	    {
	    	// Unlike the from list, a null to list is skipped, which leaves the inherited to
	    	// tables as they were.
	    	if(toTablesNames!=null) {
	    	TableName[] tablenames=new TableName[toTablesNames.length];
	    	for(int i=0;i<toTablesNames.length;i++)
	    	{
	    		tablenames[i]= TableName.valueOf(toTablesNames[i]);
	    	}
	    	this.setToTables(tablenames);
	    	}
	    }
	    
	    
	    
	    

		public String[] getFromTablesNames() {
			return fromTablesNames;
		}

		public void setFromTablesNames(String[] fromTablesNames) {
			this.fromTablesNames = fromTablesNames;
		}

		public String[] getToTablesNames() {
			return toTablesNames;
		}

		public void setToTablesNames(String[] toTablesNames) {
			this.toTablesNames = toTablesNames;
		}
	    
	    
}

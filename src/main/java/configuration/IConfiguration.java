/*
 * Settings the service reads: users, configuration directories and keytab location.
 */
package configuration;

public interface IConfiguration
{
	String getHbaseUser();

	String getHadoopUser();

	String getHbaseConfig();

	String gethadoopConfDir();

	String GetKeytabLocation();
}

/*
 * Carries environment-wide settings; the only one held is pgDatabaseIp, a plain string with no
 * format check.
 */
package nl.garririo.backplane.conf;

public class EnvironmentConfig
{
	private String pgDatabaseIp;


	public String getPgDatabaseIp()
	{
		return pgDatabaseIp;
	}

	
	public void setPgDatabaseIp(String pgDatabaseIp)
	{
		this.pgDatabaseIp = pgDatabaseIp;
	}	
	


}

/*
 * A plain bean of connection settings, read through getters. It holds the driver, URL and
 * credentials for a direct connection, a JNDI name, and the dbType dialect key.
 */
package evdalio.core.dao.meta;

/**
 * dbType names the dialect service dbType + "Dialect": "mysql" gives mysqlDialect, "mssql" gives
 * mssqlDialect.
 */
public class DBConnectionMeta {
	private String connectionName;
	private String driver;
	private String url;
	private String userId;
	private String pwd;
	/**
	 * A JNDI name, the kind of string ServiceLocator.getDataSource takes to look up a DataSource.
	 */
	private String jndi;
	/**
	 * Stored as given, with no check against the dialect services the container holds.
	 */
	private String dbType;

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getJndi() {
		return jndi;
	}

	public void setJndi(String jndi) {
		this.jndi = jndi;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
}

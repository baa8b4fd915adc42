/*
 * Describes one result column as DAOExecutor.fetchFields returns it: its name, display size, a
 * database type name and a type name.
 */
package evdalio.core.dao.meta;

public class JDBCQueryRSFieldMeta {
	private String name;
	/**
	 * An int, so it stays 0 when no size is set.
	 */
	private int displaySize;
	private String dbType;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDisplaySize() {
		return displaySize;
	}

	public void setDisplaySize(int displaySize) {
		this.displaySize = displaySize;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}

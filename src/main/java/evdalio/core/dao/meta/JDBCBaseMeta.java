/*
 * SQL text with its parameter values: the input of DAOExecutor.executeUpdate and the base of
 * JDBCQueryMeta.
 */
package evdalio.core.dao.meta;

public class JDBCBaseMeta {
	private String sql;
	private Object[] parameters;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
	}
}

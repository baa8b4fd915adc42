/*
 * Declares the dialect contract: it reads JDBC metadata result sets into maps, rewrites a query
 * into its total-count and single-page forms, and extracts a cause from an SQLException.
 */
package evdalio.core.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * One database's SQL dialect, looked up as the service named dbType + "Dialect".
 */
public interface DAODialectInterpreter {
	/**
	 * Each interpreter method returns nothing, so it must fill the map it is given in place.
	 */
	void interpreterColumnInfo(Map mapColumn, ResultSet resultSet) throws SQLException;

	void interpreterPrimaryKeyInfo(Map mapPK, ResultSet resultSet) throws SQLException;

	void interpreterImportedKeyInfo(Map mapFK, ResultSet resultSet) throws SQLException;

	void interpreterExportKeyInfo(Map mapFK, ResultSet resultSet) throws SQLException;

	void interpreterIndexInfo(Map mapIndex, ResultSet resultSet) throws SQLException;

	String getTotalCountSql(String originalSql);

	String getPaginationSql(String originalSql, int pageNo, int perPageNum);

	String getExceptionCaused(SQLException e);
}

/*
 * Reads JDBC database-metadata rows into maps with lowercase keys, and builds count and paging SQL
 * for MySQL from a caller's query. Each metadata method reads the current row of the given
 * ResultSet, so the caller moves the cursor and supplies the map. The SQL methods only rewrite
 * strings and run nothing.
 */
package evdalio.core.dao.impl.lightweight.dialect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import evdalio.core.dao.DAODialectInterpreter;
import evdalio.core.utilities.ObjectUtilities;

import org.apache.commons.lang.StringUtils;

/**
 * Lightweight ORM方言解析器 Mysql实现
 * 
 */
public class LightweightDAOMySqlInterpreter implements DAODialectInterpreter {
	public void interpreterColumnInfo(final Map mapColumn, final ResultSet resultSet) throws SQLException {
		// Column and type names are lowercased, so a null COLUMN_NAME or TYPE_NAME throws a
		// NullPointerException.
		mapColumn.put("column_name", resultSet.getString("COLUMN_NAME").toLowerCase());
		mapColumn.put("column_type", resultSet.getString("TYPE_NAME").toLowerCase());
		mapColumn.put("column_size", resultSet.getObject("COLUMN_SIZE"));
		mapColumn.put("decimal_digits", resultSet.getObject("DECIMAL_DIGITS"));
		mapColumn.put("num_prec_radix", resultSet.getObject("NUM_PREC_RADIX"));
		// NULLABLE is cast to Integer, so the driver must return that type here or a
		// ClassCastException follows.
		mapColumn.put("nullable", ObjectUtilities.booleanValueForInteger((Integer) resultSet.getObject("NULLABLE")));
		mapColumn.put("sql_data_type", resultSet.getObject("SQL_DATA_TYPE"));
	}

	/**
	 * Primary-key values are stored exactly as the driver returns them, without the lowercasing
	 * applied to column info.
	 */
	public void interpreterPrimaryKeyInfo(final Map mapPK, final ResultSet resultSet) throws SQLException {
		mapPK.put("table_name", resultSet.getObject("TABLE_NAME"));
		mapPK.put("column_name", resultSet.getObject("COLUMN_NAME"));
		mapPK.put("key_seq", resultSet.getObject("KEY_SEQ"));
		mapPK.put("pk_name", resultSet.getObject("PK_NAME"));
	}

	public void interpreterImportedKeyInfo(final Map mapFK, final ResultSet resultSet) throws SQLException {}

	public void interpreterExportKeyInfo(final Map mapFK, final ResultSet resultSet) throws SQLException {}

	public void interpreterIndexInfo(final Map mapIndex, final ResultSet resultSet) throws SQLException {
		mapIndex.put("table_name", resultSet.getObject("TABLE_NAME"));
		mapIndex.put("non_unique", resultSet.getObject("NON_UNIQUE"));
		mapIndex.put("index_name", resultSet.getObject("INDEX_NAME"));
		// The JDBC column TYPE is stored under the key index_type.
		mapIndex.put("index_type", resultSet.getObject("TYPE"));
		mapIndex.put("column_name", resultSet.getObject("COLUMN_NAME"));
		mapIndex.put("asc_or_desc", resultSet.getObject("ASC_OR_DESC"));
	}

	@Override
	public String getTotalCountSql(final String originalSql) {
		StringBuffer pagingSelect = new StringBuffer(100);
		// keywords are found in any case and after any whitespace, in a copy of the same length
		final String sql = originalSql.toLowerCase().replaceAll("\\s", " ");
		boolean nestSql = false;
		// Queries with distinct or a subselect are wrapped whole, because swapping their select
		// list for count(1) could change the count or cut inside a nested query.
		if ((sql.indexOf(" distinct ") != -1) || (sql.indexOf(" dist ") != -1) || (sql.indexOf("( select") != -1) || (sql.indexOf("(select") != -1)) {
			nestSql = true;
		}

		if (!nestSql) {
			pagingSelect.append("select count(1) ");
			// Only " from " with whitespace on both sides matches, in any case. For "select id,
			// name from t where x=1" the result is "select count(1)  from t where x=1".
			final int firstFrom = sql.indexOf(" from ");
			// The index is found in the lowercased copy but used on the original, which only works
			// because both strings have the same length.
			pagingSelect.append(StringUtils.substring(originalSql, firstFrom, originalSql.length()));
		} else {
			// The derived table gets the alias a, which MySQL requires for a subquery in FROM.
			pagingSelect.append("select count(*) from ( ");
			pagingSelect.append(originalSql);
			pagingSelect.append(" ) a");
		}
		return pagingSelect.toString();
	}

	@Override
	public String getPaginationSql(final String originalSql, int pageNo, int perPageNum) {
		// pageNo is 1-based. For pageNo 3 and perPageNum 10, the offset is 20 and the clause is
		// limit 20,10, which gives rows 21 to 30.
		int currentRowIndex = (pageNo - 1) * perPageNum;// 0 based
		return new StringBuilder("(").append(originalSql).append(") limit ").append(currentRowIndex).append(",").append(perPageNum).toString();
	}

	@Override
	public String getExceptionCaused(SQLException e) {
		// No message is derived from the exception, and null is returned.
		return null;
	}

}

package evdalio.core.dao.impl.lightweight.dialect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import evdalio.core.dao.DAODialectInterpreter;
import evdalio.core.utilities.ObjectUtilities;

import org.apache.commons.lang.StringUtils;

/**
 * Lightweight ORM方言解析器 MsSql实现
 * 
 */
public class LightweightDaoMsSqlInterpreter implements DAODialectInterpreter {
	public void interpreterColumnInfo(final Map mapColumn, final ResultSet resultSet) throws SQLException {
		// The JDBC metadata rows are the standard ones, read as the MySQL dialect reads them.
		new LightweightDAOMySqlInterpreter().interpreterColumnInfo(mapColumn, resultSet);
	}

	public void interpreterPrimaryKeyInfo(final Map mapPK, final ResultSet resultSet) throws SQLException {
		new LightweightDAOMySqlInterpreter().interpreterPrimaryKeyInfo(mapPK, resultSet);
	}

	public void interpreterImportedKeyInfo(final Map mapFK, final ResultSet resultSet) throws SQLException {}

	public void interpreterExportKeyInfo(final Map mapFK, final ResultSet resultSet) throws SQLException {}

	public void interpreterIndexInfo(final Map mapIndex, final ResultSet resultSet) throws SQLException {
		new LightweightDAOMySqlInterpreter().interpreterIndexInfo(mapIndex, resultSet);
	}

	@Override
	public String getTotalCountSql(final String originalSql) {
		StringBuffer pagingSelect = new StringBuffer(100);
		// keywords are found in any case and after any whitespace, in a copy of the same length
		final String sql = originalSql.toLowerCase().replaceAll("\\s", " ");
		boolean nestSql = false;
		// Same wrapping rule as the MySQL dialect: DISTINCT or subqueries are counted through a
		// derived table aliased "a".
		if ((sql.indexOf(" distinct ") != -1) || (sql.indexOf(" dist ") != -1) || (sql.indexOf("( select") != -1) || (sql.indexOf("(select") != -1)) {
			nestSql = true;
		}

		if (!nestSql) {
			pagingSelect.append("select count(1) ");
			final int firstFrom = sql.indexOf(" from ");
			pagingSelect.append(StringUtils.substring(originalSql, firstFrom, originalSql.length()));
		} else {
			pagingSelect.append("select count(*) from ( ");
			pagingSelect.append(originalSql);
			pagingSelect.append(" ) a");
		}
		return pagingSelect.toString();
	}

	@Override
	public String getPaginationSql(String originalSql, int pageNo, int perPageNum) {
		// A constant column is inserted right after the first "select", in any case, so that
		// ROW_NUMBER has an ORDER BY target. "select a from t" becomes "select 1 as _pg_id, a from
		// t".
		int index = originalSql.toLowerCase().indexOf("select") + 6;
		String part1 = originalSql.substring(0, index);
		String part2 = originalSql.substring(index);
		originalSql = part1 + " 1 as _pg_id," + part2;
		// For pageNo 3 and perPageNum 10 this gives 30, so the filter keeps rn 21 to 30.
		int currentRowIndex = pageNo * perPageNum;

		// ROW_NUMBER starts at 1 and BETWEEN is inclusive on both ends
		return new StringBuilder("select * from (").append("select *, ROW_NUMBER() over (order by b._pg_id) as rn from (").append(originalSql).append(") as b)").append(" as a")
				.append(" where a.rn between ").append(currentRowIndex - perPageNum + 1).append(" and ").append(currentRowIndex).toString();
	}

	@Override
	public String getExceptionCaused(SQLException e) {
		return ObjectUtilities.printExceptionStack(e);
	}

}

/*
 * Runs insert, update and delete statements and, once a statement succeeds, evicts the cache
 * region of the table it touches. executeUpdate and batchUpdate both use the base fixture's
 * prepare, bind and release steps and close the connection they receive, so each call consumes its
 * connection. The table name is pulled from the SQL text by a simple keyword scan and memoised in
 * tableNameCache; the region passed to ehCacheManager is PO_CACHE_ followed by that name.
 */
package evdalio.core.dao.impl.lightweight;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import evdalio.core.cache.CacheManager;
import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.exception.PersistenceException;
import evdalio.core.dao.meta.JDBCBaseMeta;
import evdalio.core.utilities.ObjectUtilities;
import evdalio.core.utilities.StringUtilities;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class LightweightDAOPersistenceFixture extends LightweightDAOBaseFixture {

	/**
	 * Keyed by the SQL's hashCode; only found names are stored, so SQL without a table keyword is
	 * scanned again on each call.
	 */
	private Map<Integer, String> tableNameCache = new HashMap<Integer, String>();

	private CacheManager ehCacheManager;

	public int executeUpdate(String sql, Object[] params, Connection conn, String dbType) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// The upper-casing here affects only the logged text.
			if (tracer.isInfoEnabled()) {
				tracer.logInfo("SQL:" + sql.toUpperCase());
				tracer.logInfo("PARAMETERS:[" + StringUtilities.combineString(params, ",") + "]");
			}
			ps = this.getPreparedStatement(sql, conn, dbType);
			this.initParam(ps, null, false, params);
			int updateRows = ps.executeUpdate();
			// Reached only after executeUpdate returns, so a failing statement leaves the cache
			// untouched.
			this.cleanCache(sql);
			return updateRows;
		} catch (DAORuntimeException e) {
			throw new PersistenceException(e);
		} catch (SQLException e) {
			// SQL errors reach the caller as a PersistenceException carrying the dialect's
			// wording, while the full stack is logged here.
			String exceptionCause = this.getSqlExceptionCause(dbType, e);
			tracer.logError(ObjectUtilities.printExceptionStack(e));
			throw new PersistenceException(exceptionCause);
		} finally {
			try {
				// Runs on every path, so the connection is closed whether or not the update
				// succeeded.
				this.release(ps, null, conn, dbType);
			} catch (DAORuntimeException e) {
				tracer.logError(e);
				throw new PersistenceException(e);
			}
		}
	}

	public int[] batchUpdate(List<JDBCBaseMeta> metas, Connection conn, String dbType) throws PersistenceException {
		int[] returnUpdatedRows = new int[0];
		PreparedStatement ps = null;
		try {
			// Statements run in list order on the one connection, each closed before the next is
			// prepared; e.g. two metas touching 3 and 0 rows return [3, 0], and an empty list
			// returns an empty array.
			Iterator it = metas.iterator();
			while (it.hasNext()) {
				JDBCBaseMeta daoMeta = (JDBCBaseMeta) it.next();
				ps = this.getPreparedStatement(daoMeta.getSql(), conn, dbType);
				this.initParam(ps, null, false, daoMeta.getParameters());
				returnUpdatedRows = ArrayUtils.add(returnUpdatedRows, ps.executeUpdate());
				ps.close();
			}
		} catch (DAORuntimeException e) {
			tracer.logError(e);
			throw new PersistenceException(e);
		} catch (SQLException e) {
			String exceptionCause = this.getSqlExceptionCause(dbType, e);
			tracer.logError(exceptionCause);
			throw new PersistenceException(exceptionCause);
		} finally {
			try {
				this.release(ps, null, conn, dbType);
			} catch (DAORuntimeException e) {
				tracer.logError(e);
				throw new PersistenceException(e);
			}
		}
		// Cache regions are evicted only after every statement and the release succeed; any
		// failure throws before this point.
		for (JDBCBaseMeta meta : metas) {
			this.cleanCache(meta.getSql());
		}
		return returnUpdatedRows;
	}

	private void cleanCache(String sql) {
		String tableName = this.extractTableName(sql);
		if (!StringUtils.isEmpty(tableName)) {
			ehCacheManager.endCheckpoint("PO_CACHE_" + tableName);
		}
	}

	private String extractTableName(String sql) {
		if (tableNameCache.containsKey(sql.hashCode())) {
			return tableNameCache.get(sql.hashCode());
		} else {
			// update counts only at position 0, and both keywords are matched in lower case; e.g.
			// for select * from orders where id = ?, from is found at 9, so the name starts at 9 +
			// 4 + 1 = 14 and ends at the next space, giving orders.
			String keyword = sql.indexOf("update") == 0 ? "update" : (sql.indexOf("from") > 0 ? "from" : "unknown");
			if (!"unknown".equals(keyword)) {
				int startIndex = sql.indexOf(keyword) + keyword.length() + 1;
				// the table name may be the last token of the statement
				int endIndex = sql.indexOf(' ', startIndex);
				if (endIndex < 0) {
					endIndex = sql.length();
				}
				String tableName = sql.substring(startIndex, endIndex).trim();
				tableNameCache.put(sql.hashCode(), tableName);
				return tableName;
			} else {
				return null;
			}
		}
	}

	/**
	 * @param ehCacheManager
	 *            the ehCacheManager to set
	 */
	public void setEhCacheManager(CacheManager ehCacheManager) {
		this.ehCacheManager = ehCacheManager;
	}

}

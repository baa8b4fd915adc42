/*
 * Declares the JDBC entry points. Queries are built from a JDBCQueryMeta, and a paged query
 * returns a Pagination. Updates take a JDBCBaseMeta. The interface also covers result-column
 * descriptions, raw SQL scripts, and queries by the name of a stored meta with a parameter map.
 */
package evdalio.core.dao;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import evdalio.core.dao.exception.DAOException;
import evdalio.core.dao.meta.DBConnectionMeta;
import evdalio.core.dao.meta.JDBCBaseMeta;
import evdalio.core.dao.meta.JDBCQueryMeta;
import evdalio.core.dao.meta.JDBCQueryRSFieldMeta;
import evdalio.core.dao.meta.Pagination;

public interface DAOExecutor {
	Collection executeQuery(JDBCQueryMeta queryMeta) throws DAOException;

	Pagination executePaginationQuery(JDBCQueryMeta queryMeta) throws DAOException;

	void executeUpdate(JDBCBaseMeta baseMeta) throws DAOException;

	List<JDBCQueryRSFieldMeta> fetchFields(JDBCQueryMeta queryMeta) throws DAOException;

	/**
	 * Same as the one-argument form, but run against the given connection settings.
	 */
	List<JDBCQueryRSFieldMeta> fetchFields(JDBCQueryMeta queryMeta, DBConnectionMeta connMeta) throws DAOException;

	/**
	 * Declares no exception, but DAOException is unchecked and can still escape.
	 */
	void executeSqlScript(String sqlScripts);

	Collection executeQuery(String daoMetaName, Map params) throws DAOException;

	Collection executeQuery(String daoMetaName, Map params, boolean aopRequired) throws DAOException;
}

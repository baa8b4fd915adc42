package evdalio.core.dao;

import evdalio.core.dao.meta.JDBCQueryMeta;

/**
 * Named by an entity's queryEnhancer: its SQL and parameters are appended to the entity's find.
 */
public interface DAOQueryEnhancer {
	JDBCQueryMeta loadEnhancedQuery(String tableName);
}

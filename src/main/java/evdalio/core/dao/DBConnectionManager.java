/*
 * Turns a DBConnectionMeta, with its driver, URL, credentials or JNDI name, into a JDBC
 * Connection.
 */
package evdalio.core.dao;

import java.sql.Connection;

import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.meta.DBConnectionMeta;

public interface DBConnectionManager {
	Connection getConnection(DBConnectionMeta connMeta) throws DAORuntimeException;
}

/*
 * Declares transaction begin and commit; failures come as the unchecked DAORuntimeException.
 */
package evdalio.core.dao;

import evdalio.core.dao.exception.DAORuntimeException;

public interface DAOTransactionManager {
	void begin() throws DAORuntimeException;

	void commit() throws DAORuntimeException;
}

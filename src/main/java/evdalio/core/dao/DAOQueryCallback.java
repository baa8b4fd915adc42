/*
 * Per-row and end-of-load hooks of a query; QueryDescMapperCallback forwards both to field
 * mappers.
 */
package evdalio.core.dao;

import java.util.Collection;

public interface DAOQueryCallback {
	void handleRow(Object row);

	void handleAfterLoadedAllData(Collection resultSet);
}

/*
 * Declares the writes of entity beans: insert, update, merge, update without null values, delete,
 * insert-or-update and batch delete. It also declares deleting the rows of an entity, named by
 * table, whose fields match a map.
 */
package evdalio.core.dao;

import java.util.Map;

import evdalio.core.dao.exception.PersistenceException;

public interface PersistenceManager {
	void insert(Object obj) throws PersistenceException;

	void update(Object obj) throws PersistenceException;

	void merge(Object obj) throws PersistenceException;

	void updateWithoutNullValue(Object obj) throws PersistenceException;

	void delete(Object obj) throws PersistenceException;

	void insertOrUpdate(Object obj) throws PersistenceException;

	void batchDelete(Object obj) throws PersistenceException;

	void deleteByAnyFields(String entityName, Map params) throws PersistenceException;
}

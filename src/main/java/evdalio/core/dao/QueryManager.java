/*
 * Declares reads of entity beans. There is a find by a bean that carries the key, optionally
 * limited to named fields. There are searches by whatever criteria a bean has set, with an AOP
 * flag and a size argument. Paged searches return a Pagination, and one of them also takes an
 * order-by argument.
 */
package evdalio.core.dao;

import java.util.Collection;

import evdalio.core.dao.exception.DAOException;
import evdalio.core.dao.meta.Pagination;

public interface QueryManager {
	Object find(Object obj) throws DAOException;

	Object find(Object obj, String[] fields) throws DAOException;

	Object find(Object pkObj, String[] fields, boolean aopRequired) throws DAOException;

	Collection findByAnyCriteria(Object bean) throws DAOException;

	Collection findByAnyCriteria(Object obj, boolean aopRequired, int maxSize) throws DAOException;

	Collection findByAnyCriteria(Object obj, String[] fields, boolean aopRequired) throws DAOException;

	Pagination findWithPagination(Object bean, int pageNo, int pageSize) throws DAOException;

	Pagination findWithPagination(Object bean, int pageNo, int pageSize, String orderBy) throws DAOException;
}

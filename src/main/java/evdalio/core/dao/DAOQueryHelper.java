/*
 * Declares loading of a master object's related data, picked by property name or by read method.
 */
package evdalio.core.dao;

import java.lang.reflect.Method;

import evdalio.core.dao.exception.DAOException;

public interface DAOQueryHelper {
	Object loadRelatedDataByPropertyName(Object masterObj, String propertyName, boolean aopRequired)
			throws DAOException;

	Object loadRelatedData(Object masterObj, Method readMethod, boolean aopRequired) throws DAOException;
}

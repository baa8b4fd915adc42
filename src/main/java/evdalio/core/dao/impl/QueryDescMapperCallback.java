/*
 * Forwards query callbacks. For each row, and once more with the loaded collection, it calls the
 * mapper service of every field in requireMappingFields, in list order. Each service is looked up
 * in the container again on every call.
 */
package evdalio.core.dao.impl;

import java.util.Collection;
import java.util.List;

import evdalio.core.dao.DAOQueryCallback;
import evdalio.core.datadict.meta.DataFieldMeta;
import evdalio.core.ioc.MKernelIOCFactory;

/**
 * Hands each row, and then the loaded collection, to the DAOQueryCallback service that each
 * field's descMapper names.
 */
public class QueryDescMapperCallback implements DAOQueryCallback {
	/**
	 * Must be set before the first callback, because both handlers iterate it.
	 */
	private List<DataFieldMeta> requireMappingFields;

	public void handleRow(Object row) {
		for (DataFieldMeta fieldMeta : requireMappingFields) {
			getMapper(fieldMeta).handleRow(row);
		}
	}

	public void handleAfterLoadedAllData(Collection resultSet) {
		for (DataFieldMeta fieldMeta : requireMappingFields) {
			getMapper(fieldMeta).handleAfterLoadedAllData(resultSet);
		}
	}

	/**
	 * descMapper must name a DAOQueryCallback bean. getService gives null for an unknown name, the
	 * cast of null passes, and the call made on it then throws NullPointerException.
	 */
	private DAOQueryCallback getMapper(DataFieldMeta fieldMeta) {
		return (DAOQueryCallback) MKernelIOCFactory.getIocContainer().getService(fieldMeta.getDescMapper());
	}

	public void setRequireMappingFields(List<DataFieldMeta> requireMappingFields) {
		this.requireMappingFields = requireMappingFields;
	}
}

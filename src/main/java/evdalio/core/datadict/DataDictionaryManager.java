package evdalio.core.datadict;

import java.util.ArrayList;
import java.util.List;

import evdalio.core.datadict.meta.DataEntityMeta;
import evdalio.core.datadict.meta.DataFieldMeta;
import evdalio.core.utilities.ClassUtilities;

/**
 * Holds the entity metas configured in the container; the library's XML autowires every
 * DataEntityMeta bean into it.
 */
public class DataDictionaryManager {
	private List<DataEntityMeta> entityMetas = new ArrayList<DataEntityMeta>();

	/**
	 * A proxy class resolves to the entity class it extends.
	 */
	public DataEntityMeta getEntityMetaByClazz(Class clazz) {
		Class canonicalClazz = ClassUtilities.getCanonicalClazz(clazz);
		for (DataEntityMeta entityMeta : entityMetas) {
			if (canonicalClazz.equals(entityMeta.getDomainClazz())) {
				return entityMeta;
			}
		}
		return null;
	}

	/**
	 * The entity name is its table name.
	 */
	public DataEntityMeta getEntityMeta(String entityName) {
		for (DataEntityMeta entityMeta : entityMetas) {
			if (entityName.equalsIgnoreCase(entityMeta.getDbTableName())) {
				return entityMeta;
			}
		}
		return null;
	}

	public DataFieldMeta getDataFieldMeta(DataEntityMeta entityMeta, String propertyName) {
		for (DataFieldMeta fieldMeta : entityMeta.getDataFields()) {
			if (propertyName.equals(fieldMeta.getName())) {
				return fieldMeta;
			}
		}
		return null;
	}

	/**
	 * Column names are matched ignoring case, since query rows carry them lowercased.
	 */
	public DataFieldMeta getDataFieldMetaByDbField(DataEntityMeta entityMeta, String dbFieldName) {
		for (DataFieldMeta fieldMeta : entityMeta.getDataFields()) {
			if (dbFieldName.equalsIgnoreCase(fieldMeta.getDbFieldName())) {
				return fieldMeta;
			}
		}
		return null;
	}

	public void setEntityMetas(List<DataEntityMeta> entityMetas) {
		this.entityMetas = entityMetas;
	}
}

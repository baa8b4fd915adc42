/*
 * Writes annotated entity objects to the database as SQL built from data-dictionary metadata, and
 * cascades each write to one-to-one, one-to-many and many-to-many related objects. Insert, update
 * and delete each read the entity's field metadata, build aligned column and parameter lists, have
 * the SQL generator render a statement, and hand it to callPersistenceFixture. That method either
 * runs the statement at once or queues it on the current lightweight session, depending on
 * transactonManaged. Interceptors run before and after each single-entity write, and a table's
 * cache entries are touched only when a checkpoint named "PO_CACHE_" plus the table name exists.
 * Related objects carry a bean status (DELETED, MODIFIED or empty) that picks which operation each
 * one receives.
 */
package evdalio.core.dao.impl.lightweight;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;

import evdalio.core.cache.CacheManager;
import evdalio.core.dao.DAOInterceptorManager;
import evdalio.core.dao.DAOInterceptorType;
import evdalio.core.dao.DAOOperation;
import evdalio.core.dao.PersistenceManager;
import evdalio.core.dao.QueryManager;
import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.exception.PersistenceException;
import evdalio.core.dao.impl.lightweight.utilities.LightweightSQLGenerator;
import evdalio.core.dao.impl.lightweight.utilities.LightweightSessionUtilities;
import evdalio.core.dao.meta.DBConnectionMeta;
import evdalio.core.dao.meta.JDBCBaseMeta;
import evdalio.core.datadict.DataDictionaryManager;
import evdalio.core.datadict.meta.DataEntityMeta;
import evdalio.core.datadict.meta.DataFieldMeta;
import evdalio.core.datadict.meta.ForeignKeyMeta;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.numbering.NumberSystemManager;
import evdalio.core.numbering.exception.NumberGenerateException;
import evdalio.core.trace.TraceManager;
import evdalio.core.trace.TraceProducer;
import evdalio.core.utilities.ClassUtilities;
import evdalio.core.utilities.ObjectUtilities;
import evdalio.core.utilities.bean.GenericStatusBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class PersistenceManagerLightweightImpl implements PersistenceManager {
	private QueryManager queryManager;

	/**
	 * Runs statements right away when writes are not transaction managed.
	 */
	private LightweightDAOPersistenceFixture persistenceFixture;

	private DataDictionaryManager dataDictionaryManager;

	private DBConnectionMeta connectionMeta;

	private evdalio.core.dao.DBConnectionManager connectionManager;

	/**
	 * When true, statements are queued on the current LightweightSessionUtilities session instead
	 * of running immediately.
	 */
	private boolean transactonManaged;

	private LightweightSQLGenerator daoLightweightSqlGenerator;
	
	/**
	 * Holds per-table caches keyed by "PO_CACHE_" plus the table name; updateCache and the bulk
	 * deletes use it.
	 */
	private CacheManager ehCacheManager;
	
	private DAOInterceptorManager daoInterceptorManager;

	/**
	 * Built from the IOC container when the class loads, so the "traceManager" service must be
	 * registered before this class is first used.
	 */
	private static TraceProducer tracer = ((TraceManager) MKernelIOCFactory.getIocContainer().getService("traceManager"))
			.createTraceProducer(PersistenceManagerLightweightImpl.class.getName());

	public void insert(Object obj) throws PersistenceException {
		Class clazz = ClassUtilities.getCanonicalClazz(obj.getClass());
		if (clazz.isAnnotationPresent(Entity.class)) {
			try {
				daoInterceptorManager.runInterceptor(obj,DAOOperation.INSERT,DAOInterceptorType.BEFORE);
				DataEntityMeta entityMeta = dataDictionaryManager.getEntityMetaByClazz(clazz);
				List<String> fields = new ArrayList<String>();
				List<Object> params = new ArrayList<Object>();
				handleOne2OneRelation(entityMeta, obj, fields, params, true);
				String tableName = entityMeta.getDbTableName();
				List<String> pks = entityMeta.getPks();
				List<DataFieldMeta> dataFields = entityMeta.getDataFields();
				// Virtual fields have no column and add nothing, which keeps fields and params the
				// same length and order.
				for (DataFieldMeta dataField : dataFields) {
					if (!dataField.isVirtual()) {
						String propertyName = dataField.getName();
						String fieldName = dataField.getDbFieldName();
						if (!fields.contains(fieldName)) {
							fields.add(fieldName);
						} else {
							continue;
						}
						boolean nullable = dataField.isNullable();
						Object value = ClassUtilities.getPropertyValue(obj, propertyName);
						// Example: with pks ["id"], an empty id and a number generator configured,
						// handleNonNullableField sets a generated id on obj, and the re-read below
						// picks it up.
						if (pks.contains(propertyName) || !nullable) {
							handleNonNullableField(value, obj, propertyName, dataField);
							// a generated number was written onto the object
							value = ClassUtilities.getPropertyValue(obj, propertyName);
						}
						// booleans are stored as 1/0
						if (value instanceof Boolean) {
							if (((Boolean) value).booleanValue()) {
								value = Integer.valueOf(1);
							} else {
								value = Integer.valueOf(0);
							}
						}
						params.add(value);
					}
				}
				// Each column name in fields lines up with the value at the same index in params,
				// which is the order the insert placeholders bind in.
				String sql = this.daoLightweightSqlGenerator.generateInsertSQL(tableName,
						fields.toArray(new String[fields.size()]));
				callPersistenceFixture(sql, params.toArray(new Object[params.size()]));
				// Cascading runs after the master row's insert statement is issued, with the same
				// INSERT operation.
				this.cascadeSave(entityMeta, obj, DAOOperation.INSERT);
				daoInterceptorManager.runInterceptor(obj,DAOOperation.INSERT,DAOInterceptorType.AFTER);
			} catch (NumberGenerateException e) {
				tracer.logError("dao", "DAO_EX_0002", "Number system error!", e);
				throw new PersistenceException(e);
			} catch (DAORuntimeException e) {
				tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
				throw new PersistenceException(e);
			}
		}
	}

	/**
	 * Acts only when value is null or empty for its property type. The generator is looked up by
	 * name in the IOC container, and the generated number is written onto obj rather than
	 * returned, so the caller must re-read the property. It throws when value is still null, but
	 * an empty non-null value passes through unchanged.
	 */
	private void handleNonNullableField(Object value, Object obj, String propertyName, DataFieldMeta dataField)
			throws NumberGenerateException, PersistenceException {
		Class propertyType = ClassUtilities.getPropertyType(obj, propertyName);
		if (ObjectUtilities.isNullOrEmpty(value, propertyType.getName())) {
			String numberGeneratorType = dataField.getNumberGeneratorType();
			if (!StringUtils.isEmpty(numberGeneratorType)) {
				NumberSystemManager numberGenerator = (NumberSystemManager) MKernelIOCFactory.getIocContainer()
						.getService(numberGeneratorType);
				if (numberGenerator != null) {
					value = numberGenerator.generateNumber(dataField.getNsDocType(), propertyType.getName(), obj, true);

					ClassUtilities.setPropertyValue(obj, propertyName, value);
				}
			}
			if (value == null) {
				throw new PersistenceException(propertyName + " can not be null!");
			}
		}
	}

	/**
	 * In transaction-managed mode the SQL and its parameters are wrapped in a JDBCBaseMeta and
	 * pushed to the current session for later execution. Otherwise they run now on a connection
	 * obtained from connectionManager for connectionMeta, with the database type passed along.
	 */
	public void callPersistenceFixture(String sql, Object[] params) throws DAORuntimeException {
		if (this.transactonManaged) {
			JDBCBaseMeta baseMeta = new JDBCBaseMeta();
			baseMeta.setSql(sql);
			baseMeta.setParameters(params);
			LightweightSessionUtilities.currentSession().pushJDBCBaseMeta(baseMeta);
		} else {
			this.persistenceFixture.executeUpdate(sql, params, this.connectionManager.getConnection(this.connectionMeta),
					this.connectionMeta.getDbType());
		}
	}

	/**
	 * Dispatches a related object to the public write method matching operation. Any other
	 * operation does nothing.
	 */
	private void updateObject(Object obj, DAOOperation operation) throws PersistenceException {
		if (DAOOperation.INSERT == operation) {
			this.insert(obj);
		} else if (DAOOperation.UPDATE == operation) {
			this.update(obj);
		} else if (DAOOperation.UPDATE_WITHOUT_NULLVALUE == operation) {
			this.updateWithoutNullValue(obj);
		} else if (DAOOperation.DELETE == operation) {
			this.delete(obj);
		}
	}

	public void update(Object obj) throws PersistenceException {
		executeUpdate(obj, false);
	}

	/**
	 * Behaves exactly like update, including null values being written.
	 */
	public void merge(Object obj) throws PersistenceException {
		executeUpdate(obj, false);
	}

	/**
	 * Non-key fields that are null are left out of the SET list, so their columns keep their
	 * stored values.
	 */
	public void updateWithoutNullValue(Object obj) throws PersistenceException {
		executeUpdate(obj, true);
	}

	/**
	 * Related objects are cascaded with DELETE before the master's own delete statement is issued.
	 * The where clause uses only primary key properties that are non-null.
	 */
	public void delete(Object obj) throws PersistenceException {
		Class clazz = ClassUtilities.getCanonicalClazz(obj.getClass());
		if (clazz.isAnnotationPresent(Entity.class)) {
			DataEntityMeta entityMeta = this.dataDictionaryManager.getEntityMetaByClazz(clazz);

			try {
				daoInterceptorManager.runInterceptor(obj,DAOOperation.DELETE,DAOInterceptorType.BEFORE);
				String tableName = entityMeta.getDbTableName();
				this.cascadeSave(entityMeta, obj, DAOOperation.DELETE);
				List<String> fields = new ArrayList<String>();
				List<String> pkNames = entityMeta.getPks();
				List _params = new ArrayList();
				for (String pkName : pkNames) {
					Object value = ClassUtilities.getPropertyValue(obj, pkName);

					String fieldName = this.dataDictionaryManager.getDataFieldMeta(entityMeta, pkName).getDbFieldName();
					if (value != null) {
						_params.add(value);
						fields.add(fieldName);
					}
				}
				// without a primary key value, match on every non-null field
				if (fields.size() == 0) {
					List<DataFieldMeta> fieldMetas = entityMeta.getDataFields();
					for (DataFieldMeta fieldMeta : fieldMetas) {
						String propertyName = fieldMeta.getName();
						String fieldName = fieldMeta.getDbFieldName();
						Object value = ClassUtilities.getPropertyValue(obj, propertyName);
						if (value != null) {
							_params.add(value);
							fields.add(fieldName);
						}
					}
				}
				String sql = this.daoLightweightSqlGenerator.generateDeleteSQL(tableName,
						fields.toArray(new String[fields.size()]));
				this.callPersistenceFixture(sql, _params.toArray(new Object[_params.size()]));
				// evict is true here, so the last argument is not used.
				this.updateCache(obj, entityMeta.getDbTableName(), true, false);
				daoInterceptorManager.runInterceptor(obj,DAOOperation.DELETE,DAOInterceptorType.AFTER);
			} catch (DAORuntimeException e) {
				tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
				throw new PersistenceException(e);
			}
		}
	}

	/**
	 * Does nothing unless the table's checkpoint exists. With evict true it removes the entry
	 * keyed by pkObj; otherwise it stores newObj under pkObj.
	 */
	private void updateCache(Object pkObj, String tableName, boolean evict, Object newObj){
		String checkpointKey = "PO_CACHE_" + tableName;
		boolean requireCache = ehCacheManager.existCheckpoint(checkpointKey);
		if (requireCache){
			if (evict){
				ehCacheManager.remove(pkObj,checkpointKey);
			} else {
				ehCacheManager.put(pkObj,checkpointKey,newObj);
			}
		}
	}
	
	/**
	 * Uses queryManager.find on the same object to decide: no match means insert, any match means
	 * update, which writes null values too.
	 */
	public void insertOrUpdate(Object obj) throws PersistenceException {
		try {
			Object target = this.queryManager.find(obj);
			if (target == null) {
				this.insert(obj);
			} else {
				this.update(obj);
			}
		} catch (DAORuntimeException e) {
			tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
			throw new PersistenceException(e);
		}
	}

	/**
	 * Shared by update, merge and updateWithoutNullValue. Before-and-after interceptors always run
	 * with UPDATE, even when nulls are ignored. Every primary key property must be non-null, or a
	 * PersistenceException is thrown.
	 */
	private void executeUpdate(Object obj, boolean ignoreNullValue) throws PersistenceException {
		Class<? extends Object> clazz = ClassUtilities.getCanonicalClazz(obj.getClass());
		if (clazz.isAnnotationPresent(Entity.class)) {
			DataEntityMeta entityMeta = this.dataDictionaryManager.getEntityMetaByClazz(clazz);

			String tableName = entityMeta.getDbTableName();
			try {
				daoInterceptorManager.runInterceptor(obj,DAOOperation.UPDATE,DAOInterceptorType.BEFORE);
				List<Object> _params = new ArrayList<Object>();
				List<Object> _pk = new ArrayList<Object>();
				List<String> criteriaFields = new ArrayList<String>();
				List<String> updatedFields = new ArrayList<String>();
				List<String> pks = entityMeta.getPks();
				List<DataFieldMeta> dataFields = entityMeta.getDataFields();
				for (DataFieldMeta dataField : dataFields) {
					if (!dataField.isVirtual()) {
						String propertyName = dataField.getName();
						boolean nullable = dataField.isNullable();
						String fieldName = dataField.getDbFieldName();
						Object value = ClassUtilities.getPropertyValue(obj, propertyName);
						if (pks.contains(propertyName)) {
							criteriaFields.add(fieldName);
							if (value == null) {
								throw new PersistenceException("PK can not be null!");
							}
							_pk.add(value);
						} else {
							// A null non-key value on a non-nullable field is rejected only when
							// nulls are being written. With ignoreNullValue the check is skipped
							// along with the column.
							if (value == null) {
								if (!ignoreNullValue) {
									if (!nullable) {
										throw new PersistenceException(
												"Field Name:" + fieldName + "can not be null!");
									}
									updatedFields.add(fieldName);
									_params.add(value);
								}
							} else {
								if (value instanceof Boolean) {
									if (((Boolean) value).booleanValue()) {
										value = Integer.valueOf(1);
									} else {
										value = Integer.valueOf(0);
									}
								}
								updatedFields.add(fieldName);
								_params.add(value);
							}
						}
					}
				}
				// Foreign key columns are appended, or replace a column already listed, through
				// putField, before the key values are added.
				handleOne2OneRelation(entityMeta, obj, updatedFields, _params, false);
				// primary key values bind to the where clause, after the updated fields
				_params.addAll(_pk);

				String[] _criteriaFields = criteriaFields.toArray(new String[criteriaFields.size()]);

				String[] _updatedFields = updatedFields.toArray(new String[updatedFields.size()]);

				String sql = this.daoLightweightSqlGenerator.generateUpdateSQL(tableName, _updatedFields, _criteriaFields);

				callPersistenceFixture(sql, _params.toArray(new Object[_params.size()]));

				// Children get the same null handling as the master: UPDATE_WITHOUT_NULLVALUE
				// makes MODIFIED related objects use updateWithoutNullValue.
				if (ignoreNullValue) {
					this.cascadeSave(entityMeta, obj, DAOOperation.UPDATE_WITHOUT_NULLVALUE);
				} else {
					this.cascadeSave(entityMeta, obj, DAOOperation.UPDATE);
				}
				daoInterceptorManager.runInterceptor(obj,DAOOperation.UPDATE,DAOInterceptorType.AFTER);
				// Updates the cached entry with the object after the after-interceptors have run.
				updateCache(obj, entityMeta.getDbTableName(), false, obj);
			} catch (DAORuntimeException e) {
				tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
				throw new PersistenceException(e);
			}
		}
	}

	/**
	 * Related values are cast to GenericStatusBean, so every cascaded one-to-one value and
	 * collection element must be one. One-to-one properties listed in getOne2OneNonUpdate are
	 * never cascaded.
	 */
	private void cascadeSave(DataEntityMeta entityMeta, Object obj, DAOOperation operation) throws PersistenceException {
		List<String> one2OneEntities = entityMeta.getByValueOne2One();
		if (!CollectionUtils.isEmpty(one2OneEntities)) {
			for (String propertyName : one2OneEntities) {
				if (!entityMeta.getOne2OneNonUpdate().contains(propertyName)) {
					GenericStatusBean propertyValue = (GenericStatusBean) ClassUtilities
							.getPropertyValue(obj, propertyName);
					if ((propertyValue != null) && ("DELETED".equals(propertyValue.getBeanStatus()))) {
						this.delete(propertyValue);
					}
					if (propertyValue == null) {
						continue;
					}
					if (DAOOperation.INSERT == operation) {
						this.insert(propertyValue);
					} else if (DAOOperation.DELETE == operation) {
						this.delete(propertyValue);
					} else if ((DAOOperation.UPDATE == operation) || (DAOOperation.UPDATE_WITHOUT_NULLVALUE == operation)) {
						if (propertyValue != null) {
							if ("MODIFIED".equals(propertyValue.getBeanStatus())) {
								this.updateObject(propertyValue, operation);
							} else if (StringUtils.isEmpty(propertyValue.getBeanStatus())) {
								this.insert(propertyValue);
							}
						}
					}
				}
			}
		}
		List<String> one2ManyEntities = entityMeta.getOne2Many();
		if (!CollectionUtils.isEmpty(one2ManyEntities)) {
			for (String propertyName : one2ManyEntities) {
				Object propertyValue = ClassUtilities.getPropertyValue(obj, propertyName);
				if ((propertyValue != null) && (propertyValue instanceof Collection)) {
					List deleteBuffer = new ArrayList();
					List modifyBuffer = new ArrayList();
					List insertBuffer = new ArrayList();
					for (Object subObj : (Collection) propertyValue) {
						// In a DELETE cascade every element goes to the delete buffer whatever its
						// status. Otherwise only DELETED elements do, MODIFIED ones are updated,
						// and the rest are inserted.
						if ((DAOOperation.DELETE != operation) && (!"DELETED".equals(((GenericStatusBean) subObj)
								.getBeanStatus()))) {
							if ("MODIFIED".equals(((GenericStatusBean) subObj).getBeanStatus())) {
								modifyBuffer.add(subObj);
							} else {
								insertBuffer.add(subObj);
							}
						} else {
							deleteBuffer.add(subObj);
						}
					}
					// deletes first, then updates, then inserts
					for (Object subModel : deleteBuffer) {
						processOne2ManySave(subModel, operation);
					}
					for (Object subModel : modifyBuffer) {
						processOne2ManySave(subModel, operation);
					}
					for (Object subModel : insertBuffer) {
						processOne2ManySave(subModel, operation);
					}
				}
			}
		}
		List<String> many2ManyEntities = entityMeta.getMany2Many();
		if (!CollectionUtils.isEmpty(many2ManyEntities)) {
			for (String propertyName : many2ManyEntities) {
				Object propertyValue = ClassUtilities.getPropertyValue(obj, propertyName);
				if ((propertyValue != null) && (propertyValue instanceof Collection)) {
					List deleteBuffer = new ArrayList();
					List insertBuffer = new ArrayList();
					// A many-to-many cascade only adds or removes join-table rows; it never writes
					// the related objects themselves.
					for (Object subObj : (Collection) propertyValue) {
						if ((DAOOperation.DELETE != operation) && (!"DELETED".equals(((GenericStatusBean) subObj)
								.getBeanStatus()))) {
							insertBuffer.add(subObj);
						} else {
							deleteBuffer.add(subObj);
						}
					}
					for (Object subModel : deleteBuffer) {
						processMany2ManySave(obj, subModel, operation, propertyName);
					}
					for (Object subModel : insertBuffer) {
						processMany2ManySave(obj, subModel, operation, propertyName);
					}
				}
			}
		}
	}

	/**
	 * During an update only DELETED elements remove a link and only empty-status elements add one.
	 * MODIFIED elements change nothing in the join table.
	 */
	private void processMany2ManySave(Object masterObj, Object subModel, DAOOperation operation, String propertyName)
			throws PersistenceException {
		if (DAOOperation.INSERT == operation) {
			processMany2ManyInsert(masterObj, subModel, propertyName);
		} else if ((DAOOperation.UPDATE == operation) || (DAOOperation.UPDATE_WITHOUT_NULLVALUE == operation)) {
			if ("DELETED".equals(((GenericStatusBean) subModel).getBeanStatus())) {
				processMany2ManyDelete(masterObj, subModel, propertyName);
			} else if (StringUtils.isEmpty(((GenericStatusBean) subModel).getBeanStatus())) {
				processMany2ManyInsert(masterObj, subModel, propertyName);
			}
		} else if (DAOOperation.DELETE == operation) {
			processMany2ManyDelete(masterObj, subModel, propertyName);
		}
	}

	/**
	 * During an update, elements that are not GenericStatusBean are skipped, and a status other
	 * than MODIFIED or DELETED leads to an insert.
	 */
	private void processOne2ManySave(Object subObj, DAOOperation operation) throws PersistenceException {
		if (DAOOperation.INSERT == operation) {
			this.insert(subObj);
		} else if ((DAOOperation.UPDATE == operation) || (DAOOperation.UPDATE_WITHOUT_NULLVALUE == operation)) {
			if (subObj instanceof GenericStatusBean) {
				if ("MODIFIED".equals(((GenericStatusBean) subObj).getBeanStatus())) {
					this.updateObject(subObj, operation);
				} else if ("DELETED".equals(((GenericStatusBean) subObj).getBeanStatus())) {
					updateObject(subObj, DAOOperation.DELETE);
				} else {
					this.insert(subObj);
				}
			}
		} else if (DAOOperation.DELETE == operation) {
			updateObject(subObj, DAOOperation.DELETE);
		}
	}

	/**
	 * For each one-to-one property, by reference and by value, it adds one column per foreign key,
	 * holding the related object's value for the referenced column. That value is found by mapping
	 * the referenced column name back to a property of the related entity.
	 */
	private void handleOne2OneRelation(DataEntityMeta entityMeta, Object obj, List<String> fields, List<Object> params,
			boolean isInsert) throws PersistenceException {
		List<String> allOne2One = new ArrayList<String>();
		allOne2One.addAll(entityMeta.getByReferenceOne2One());
		allOne2One.addAll(entityMeta.getByValueOne2One());
		if (!CollectionUtils.isEmpty(allOne2One)) {
			for (String one2OnePropertyName : allOne2One) {
				List<ForeignKeyMeta> fks = entityMeta.getForeignKeyMeta(one2OnePropertyName);
				if (fks != null) {
					for (ForeignKeyMeta fk : fks) {
						Object subObject = ClassUtilities.getPropertyValue(obj, one2OnePropertyName);
						if (fk != null) {
							// A null related object leaves its column out, unless the foreign key is not
							// nullable.
							if (subObject == null) {
								if (!fk.isNullable()) {
									throw new PersistenceException(one2OnePropertyName + " can not be null!");
								}
								continue;
							}
							// A DELETED related object sets the foreign key column to null and
							// clears its back-reference before returning.
							if ("DELETED".equals(((GenericStatusBean) subObject).getBeanStatus())) {
								putField(fields, params, fk.getName(), null);
								this.detachOne2One(subObject, obj);

								return;
							}
							DataEntityMeta subEntityMeta = this.dataDictionaryManager
									.getEntityMetaByClazz(subObject.getClass());

							DataFieldMeta dataFieldMeta = this.dataDictionaryManager.getDataFieldMetaByDbField(
									subEntityMeta, fk.getReferenceName());
							Object paramValue = ClassUtilities.getPropertyValue(subObject, dataFieldMeta.getName());
							putField(fields, params, fk.getName(), paramValue);
						}
					}
				}
			}
		}
	}

	/**
	 * A foreign key column that a data field already lists, as in an update, takes the foreign key
	 * value, so the column is never listed twice.
	 */
	private void putField(List<String> fields, List<Object> params, String field, Object value) {
		int index = fields.indexOf(field);
		if (index >= 0) {
			fields.remove(index);
			params.remove(index);
		}
		fields.add(field);
		params.add(value);
	}

	/**
	 * Clears the property on the related object whose name equals the master's simple class name,
	 * for example "Order" for an Order master.
	 */
	private void detachOne2One(Object subObject, Object masterObj) {
		Class masterClazz = ClassUtilities.getCanonicalClazz(masterObj.getClass());
		ClassUtilities.setPropertyValue(subObject, masterClazz.getSimpleName(), null);
	}

	/**
	 * Builds the where clause from every non-null property, joined with "=? and ", and lets
	 * trimAndStatement remove what follows the last condition.
	 */
	public void batchDelete(Object obj) throws PersistenceException {
		DataEntityMeta entityMeta = this.dataDictionaryManager.getEntityMetaByClazz(obj.getClass());
    	
		String sql = "delete from " + entityMeta.getDbTableName();
		Object[] _params = new Object[0];
		sql = sql + " where ";

		List<DataFieldMeta> fields = entityMeta.getDataFields();
		Iterator<DataFieldMeta> it = fields.iterator();
		while (it.hasNext()) {
			DataFieldMeta fieldMeta = it.next();
			Object value = ClassUtilities.getPropertyValue(obj, fieldMeta.getName());
			if (value != null) {
				String field = fieldMeta.getDbFieldName();
				sql = sql + field + "=? and ";
				_params = ArrayUtils.add(_params, value);
			}
		}
		sql = this.daoLightweightSqlGenerator.trimAndStatement(sql);
		try {
			this.callPersistenceFixture(sql, _params);

			// Rows deleted here are not known one by one, so the whole table's cache checkpoint is
			// ended rather than single entries evicted.
			String checkpointKey = "PO_CACHE_" + entityMeta.getDbTableName();
			ehCacheManager.endCheckpoint(checkpointKey);
		} catch (DAORuntimeException e) {
			tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
			throw new PersistenceException(e);
		}
	}

	/**
	 * Map keys become column names in the statement and values bind in the key set's iteration
	 * order. A null or empty map gives no where clause, so every row of entityName is deleted.
	 */
	public void deleteByAnyFields(String entityName, Map params) throws PersistenceException {
		DataEntityMeta entityMeta = this.dataDictionaryManager.getEntityMeta(entityName);
		
		String sql = "delete from " + entityName;
		Object[] _params = new Object[0];
		if ((params != null) && (params.size() > 0)) {
			sql = sql + " where ";
			Set keySet = params.keySet();
			Iterator it = keySet.iterator();
			while (it.hasNext()) {
				String field = (String) it.next();
				sql = sql + field + "=?";
				if (it.hasNext()) {
					sql = sql + " and ";
				}
				_params = ArrayUtils.add(_params, params.get(field));
			}
		}
		try {
			this.callPersistenceFixture(sql, _params);
			
			// The table name for the cache checkpoint comes from the dictionary metadata, while
			// the statement above uses entityName directly.
			String checkpointKey = "PO_CACHE_" + entityMeta.getDbTableName();
			ehCacheManager.endCheckpoint(checkpointKey);
		} catch (DAORuntimeException e) {
			tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
			throw new PersistenceException(e);
		}
	}

	private void processMany2ManyInsert(Object dto, Object subModel, String propertyName) {
		try {
			Method method = ClassUtilities.getAccessor(dto.getClass(), propertyName, "read");
			if (method.isAnnotationPresent(JoinTable.class)) {
				JoinTable joinTable = method.getAnnotation(JoinTable.class);
				StringBuffer sb = new StringBuffer("insert into ");
				String tableName = joinTable.name();
				sb.append(tableName);
				sb.append(" (");
				List<Object> params = new ArrayList<Object>();
				JoinColumn[] joinColumns = joinTable.joinColumns();
				for (JoinColumn joinColumn : joinColumns) {
					String name = joinColumn.name();
					String referenceName = joinColumn.referencedColumnName();
					sb.append(name);
					// Every join column is followed by a comma, which expects at least one inverse
					// column to follow.
					sb.append(",");
					params.add(ClassUtilities.getPropertyValue(dto, referenceName));
				}
				JoinColumn[] inverseJoinColumns = joinTable.inverseJoinColumns();
				for (int i = 0; i < inverseJoinColumns.length; i++) {
					JoinColumn joinColumn = inverseJoinColumns[i];
					String referenceName = joinColumn.referencedColumnName();
					String name = joinColumn.name();
					sb.append(name);
					if (i < inverseJoinColumns.length - 1) {
						sb.append(",");
					}
					params.add(ClassUtilities.getPropertyValue(subModel, referenceName));
				}
				sb.append(") values(");
				// Writes one placeholder per collected value, so the placeholder count always
				// matches the parameter array.
				Iterator it = params.iterator();
				while (it.hasNext()) {
					it.next();
					sb.append("?");
					if (it.hasNext()) {
						sb.append(",");
					}
				}
				sb.append(")");
				this.callPersistenceFixture(sb.toString(), params.toArray(new Object[params.size()]));
			}
		} catch (IntrospectionException e) {
			tracer.logError(ObjectUtilities.printExceptionStack(e));
		} catch (DAORuntimeException e) {
			tracer.logError(ObjectUtilities.printExceptionStack(e));
			throw new PersistenceException(e);
		}
	}

	/**
	 * Mirrors processMany2ManyInsert, but matches the join-table row with "name=?" conditions
	 * joined by " and ", for example "delete from T where USER_ID=? and ROLE_ID=?".
	 */
	private void processMany2ManyDelete(Object masterObj, Object subObj, String propertyName) {
		try {
			Method method = ClassUtilities.getAccessor(masterObj.getClass(), propertyName, "read");
			if (method.isAnnotationPresent(JoinTable.class)) {
				JoinTable joinTable = method.getAnnotation(JoinTable.class);
				StringBuffer sb = new StringBuffer("delete from ");
				String tableName = joinTable.name();
				sb.append(tableName);
				sb.append(" where ");
				List<Object> params = new ArrayList<Object>();
				JoinColumn[] joinColumns = joinTable.joinColumns();
				for (JoinColumn joinColumn : joinColumns) {
					String name = joinColumn.name();
					String referenceName = joinColumn.referencedColumnName();
					sb.append(name);
					sb.append("=?");
					sb.append(" and ");

					params.add(ClassUtilities.getPropertyValue(masterObj, referenceName));
				}
				JoinColumn[] inverseJoinColumns = joinTable.inverseJoinColumns();
				for (int i = 0; i < inverseJoinColumns.length; i++) {
					JoinColumn joinColumn = inverseJoinColumns[i];
					String referenceName = joinColumn.referencedColumnName();
					String name = joinColumn.name();
					sb.append(name);
					sb.append("=?");
					if (i < inverseJoinColumns.length - 1) {
						sb.append(" and ");
					}
					params.add(ClassUtilities.getPropertyValue(subObj, referenceName));
				}
				this.callPersistenceFixture(sb.toString(), params.toArray(new Object[params.size()]));
			}
		} catch (IntrospectionException e) {
			tracer.logError(ObjectUtilities.printExceptionStack(e));
		} catch (DAORuntimeException e) {
			tracer.logError(ObjectUtilities.printExceptionStack(e));
			throw new PersistenceException(e);
		}
	}

	/**
	 * Dependencies and the transaction flag are set through these setters, and each must be set
	 * before the first write, since every method uses them without checks.
	 */
	public void setPersistenceFixture(LightweightDAOPersistenceFixture persistenceFixture) {
		this.persistenceFixture = persistenceFixture;
	}

	public void setQueryManager(QueryManager queryManager) {
		this.queryManager = queryManager;
	}

	public void setConnectionMeta(DBConnectionMeta connectionMeta) {
		this.connectionMeta = connectionMeta;
	}

	public void setConnectionManager(evdalio.core.dao.DBConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void setTransactonManaged(boolean transactonManaged) {
		this.transactonManaged = transactonManaged;
	}

	public void setDataDictionaryManager(DataDictionaryManager dataDictionaryManager) {
		this.dataDictionaryManager = dataDictionaryManager;
	}

	public void setDaoLightweightSqlGenerator(LightweightSQLGenerator daoLightweightSqlGenerator) {
		this.daoLightweightSqlGenerator = daoLightweightSqlGenerator;
	}

	public void setDaoInterceptorManager(DAOInterceptorManager daoInterceptorManager) {
		this.daoInterceptorManager = daoInterceptorManager;
	}
	
	public void setEhCacheManager(CacheManager ehCacheManager) {	
		this.ehCacheManager = ehCacheManager;
	}
}

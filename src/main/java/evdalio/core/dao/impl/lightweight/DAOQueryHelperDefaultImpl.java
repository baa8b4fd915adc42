/*
 * Loads the object or objects that a getter on a master object points to. It reads the JPA
 * relation annotations on that getter and builds one SQL select that starts from the master table,
 * joins to the related table and filters on the master's primary-key values. loadRelatedData finds
 * the related class and, for single-valued relations, tries the cache first. On a miss it builds
 * the join through generateJoinSql, which follows mappedBy to the owning side, splits the fields
 * with restructFields and builds the select with generateQuerySQL before handing it to the query
 * fixture. The rows are shaped to the getter's return type and written back into the master's
 * property. All collaborators are set through setters and must be present before any load.
 */
package evdalio.core.dao.impl.lightweight;

import java.beans.IntrospectionException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import evdalio.core.cache.CacheManager;
import evdalio.core.dao.DAOQueryCallback;
import evdalio.core.dao.DAOQueryHelper;
import evdalio.core.dao.exception.DAOException;
import evdalio.core.dao.impl.QueryDescMapperCallback;
import evdalio.core.dao.meta.DBConnectionMeta;
import evdalio.core.dao.meta.JDBCQueryMeta;
import evdalio.core.datadict.DataDictionaryManager;
import evdalio.core.datadict.meta.DataEntityMeta;
import evdalio.core.datadict.meta.DataFieldMeta;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.trace.TraceManager;
import evdalio.core.trace.TraceProducer;
import evdalio.core.utilities.ClassUtilities;
import evdalio.core.utilities.ObjectUtilities;
import evdalio.core.utilities.bean.ObjectPair;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DAOQueryHelperDefaultImpl implements DAOQueryHelper {
	private LightweightDAOQueryFixture queryFixture;
	private DBConnectionMeta connectionMeta;
	private evdalio.core.dao.DBConnectionManager connectionManager;
	private CacheManager ehCacheManager;
	/**
	 * Shared by all instances and fetched from the IOC container when the class is initialised, so
	 * the container must already hold a traceManager service at that point.
	 */
	private static TraceProducer tracer = ((TraceManager) MKernelIOCFactory
			.getIocContainer().getService("traceManager"))
			.createTraceProducer(DAOQueryHelperDefaultImpl.class.getName());
	private DataDictionaryManager dataDictionaryManager;

	/**
	 * An IntrospectionException is logged and becomes null, so a null result can mean either that
	 * no accessor was found or that nothing was loaded.
	 */
	public Object loadRelatedDataByPropertyName(Object masterObj,
			String propertyName, boolean aopRequired) throws DAOException {
		try {
			Method readMethod = ClassUtilities.getAccessor(
					masterObj.getClass(), propertyName, "read");
			return this.loadRelatedData(masterObj, readMethod, aopRequired);
		} catch (IntrospectionException e) {
			tracer.logError(ObjectUtilities.printExceptionStack(e));
			return null;
		}
	}

	@Override
	public Object loadRelatedData(Object masterObj, Method readMethod,
			boolean aopRequired) throws DAOException {
		Object result = null;
		Class objClazz = ClassUtilities.getCanonicalClazz(masterObj.getClass());
		DataEntityMeta dataEntityMeta = this.dataDictionaryManager
				.getEntityMetaByClazz(masterObj.getClass());
		String methodName = readMethod.getName();
		// The getter name becomes the property name by dropping "get" and lower-casing the first
		// letter, e.g. getOrderItems gives orderItems. Any other prefix is kept, so isActive stays
		// isActive.
		String propertyName = StringUtils.removeStart(methodName, "get");
		propertyName = propertyName.substring(0, 1).toLowerCase()
				+ propertyName.substring(1, propertyName.length());
		Class relatedClazz = this.retrieveRelatedClazz(readMethod, objClazz,
				propertyName);
		Class<? extends Object> returnType = readMethod.getReturnType();
		// Parameters are added in primary-key order, which matches the placeholders
		// generateQuerySQL emits from the same list. For example, pks [id, version] gives "where
		// MASTER.id=? and MASTER.version=?" bound to the master's id and version.
		List<String> pks = dataEntityMeta.getPks();
		List<Object> params = new ArrayList<Object>();
		for (String pk : pks)
			params.add(ClassUtilities.getPropertyValue(masterObj, pk));
		try {
			DataEntityMeta relatedDataEntityMeta = this.dataDictionaryManager
					.getEntityMetaByClazz(relatedClazz);
			String relatedTable = relatedDataEntityMeta.getDbTableName();
			// There is one cache region per related table. A table named CUSTOMER uses the key
			// "PO_CACHE_CUSTOMER".
			String checkpointKey = "PO_CACHE_" + relatedTable;
			Object _resObj = null;
			Object fkObj = null;
			boolean isCacheRequire = false;
			// single-valued relations may be served from the cache
			if (!ClassUtilities
					.isRelationClass(returnType, Collection.class)
					&& !returnType.isArray()) {
				// The cache is consulted only when its checkpoint exists. fkObj is a probe
				// instance of a related class with only the referenced column set, and it serves
				// as the cache key.
				if (this.ehCacheManager.existCheckpoint(checkpointKey)) {
					isCacheRequire = true;
					fkObj = this.createFkObj(readMethod, masterObj, relatedClazz);
					if (fkObj != null)
						_resObj = this.ehCacheManager.get(fkObj, checkpointKey);
				}
				// A cache hit returns without any query, but it still sets the master's property
				// first so later reads see the loaded value.
				if (_resObj != null) {
					ClassUtilities.setPropertyValue(masterObj, propertyName, _resObj);
					return _resObj;
				}
			}
			String joinSql = this.generateJoinSql(readMethod, objClazz,
					relatedClazz, dataEntityMeta, false);
			List<DataFieldMeta> dataFields = relatedDataEntityMeta.getDataFields();
			List<DAOQueryCallback> callbackInstances = new ArrayList<DAOQueryCallback>();
			QueryDescMapperCallback callback = new QueryDescMapperCallback();
			// The first list holds the real columns to select. The second holds virtual fields
			// that have a description mapper, which are filled in afterwards by the callback.
			ObjectPair<List<DataFieldMeta>, List<DataFieldMeta>> fieldsPair = this
					.restructFields(dataFields);
			String sql = this
					.generateQuerySQL(dataEntityMeta.getDbTableName(),
							relatedDataEntityMeta.getDbTableName(), joinSql,
							fieldsPair.getFirstObj(),
							dataEntityMeta.getPks());
			// The callback is registered only when there are virtual fields to map, so most
			// queries run with an empty callback list.
			if (!CollectionUtils.isEmpty(fieldsPair.getSecondObj())) {
				callback.setRequireMappingFields(fieldsPair.getSecondObj());
				callbackInstances.add(callback);
			}
			JDBCQueryMeta queryMeta = new JDBCQueryMeta();
			queryMeta.setSql(sql);
			queryMeta.setBeanClazz(relatedClazz);
			queryMeta.setParameters(params.toArray(new Object[params.size()]));
			// The AOP flag is passed through only when no cache checkpoint exists. Otherwise
			// JDBCQueryMeta keeps its own default.
			if (!isCacheRequire) {
				queryMeta.setAopRequired(aopRequired);
			}
			queryMeta.setCallbackList(callbackInstances);
			Collection resultSet = this.queryFixture.executeQuery(queryMeta,
					this.connectionManager.getConnection(this.connectionMeta),
					this.connectionMeta.getDbType());
			// An empty result leaves the master's property untouched and returns null.
			if (!CollectionUtils.isEmpty(resultSet)) {
				if (ClassUtilities.isRelationClass(returnType,
						Collection.class))
					result = resultSet;
				else if (returnType.isArray()) {
					// The array's component type is the related class, and it is filled in the
					// order the result collection iterates.
					result = Array.newInstance(relatedClazz, resultSet.size());
					int index = 0;
					for (Iterator it = resultSet.iterator(); it.hasNext();) {
						Array.set(result, index, it.next());
						++index;
					}
				} else {
					// For a single-valued relation only the first row is used. It is cached only
					// when a probe key could be built, which requires that the checkpoint existed
					// and the foreign-key value was non-null.
					result = resultSet.iterator().next();
					if (fkObj != null) {
						this.ehCacheManager.put(fkObj, checkpointKey, result);
					}
				}
				ClassUtilities.setPropertyValue(masterObj, propertyName, result);
			}
			return result;
		} catch (Exception e) {
			tracer.logError(ObjectUtilities.printExceptionStack(e));
			throw new DAOException(e);
		}
	}

	/**
	 * Non-virtual fields keep their original order in the query list. Virtual fields with an empty
	 * description mapper go into neither list.
	 */
	private ObjectPair<List<DataFieldMeta>, List<DataFieldMeta>> restructFields(
			List<DataFieldMeta> dataFields) {
		ObjectPair<List<DataFieldMeta>, List<DataFieldMeta>> resPair = new ObjectPair<List<DataFieldMeta>, List<DataFieldMeta>>();
		List<DataFieldMeta> mappingFields = new ArrayList<DataFieldMeta>();
		List<DataFieldMeta> queryFields = new ArrayList<DataFieldMeta>();
		resPair.setFirstObj(queryFields);
		resPair.setSecondObj(mappingFields);
		for (DataFieldMeta dataField : dataFields) {
			if (dataField.isVirtual()) {
				if (!StringUtils.isEmpty(dataField.getDescMapper()))
					mappingFields.add(dataField);
				continue;
			}
			queryFields.add(dataField);
		}
		return resPair;
	}

	/**
	 * An array getter yields its component type. A Collection or List getter yields the element
	 * type declared for the property on the master class. Anything else is the related class
	 * itself.
	 */
	private Class retrieveRelatedClazz(Method readMethod, Class objClazz,
			String propertyName) {
		Class<? extends Object> returnType = readMethod.getReturnType();
		Class relatedObjClazz;
		if (returnType.isArray())
			relatedObjClazz = returnType.getComponentType();
		else if (ClassUtilities.isRelationClass(returnType, Collection.class)
				|| ClassUtilities.isRelationClass(returnType, List.class))
			relatedObjClazz = ClassUtilities.getCollectionComponentType(
					objClazz, propertyName);
		else {
			relatedObjClazz = returnType;
		}
		return relatedObjClazz;
	}

	/**
	 * An inverse-side getter (non-empty mappedBy) recurses with the owning getter on the related
	 * class and the master's class as the probe type. A probe is built only for a JoinColumn
	 * getter: it copies the master's property named by the column name into the referenced column
	 * of a new instance. Otherwise, or when that value is null, the result is null. The probe
	 * class needs a public no-argument constructor.
	 */
	private Object createFkObj(Method readMethod, Object masterObj,
			Class relatedObjClazz) throws IntrospectionException,
			IllegalAccessException, InstantiationException {
		Class masterObjClazz = masterObj.getClass();
		String mappedBy = this.retrieveMappedBy(readMethod);
		if (!StringUtils.isEmpty(mappedBy)) {
			Method _readMethod = ClassUtilities.getAccessor(relatedObjClazz,
					mappedBy, "read");
			return this.createFkObj(_readMethod, masterObj,
					masterObjClazz);
		}
		if (readMethod.isAnnotationPresent(JoinColumn.class)) {
			JoinColumn joinColumn = readMethod
					.getAnnotation(JoinColumn.class);
			Object fk = relatedObjClazz.newInstance();
			Object fkValue = ClassUtilities.getPropertyValueOfEnhancer(
					masterObj, joinColumn.name());
			if (fkValue != null) {
				ClassUtilities.setPropertyValue(fk,
						joinColumn.referencedColumnName(), fkValue);
				return fk;
			}
		}
		return null;
	}

	/**
	 * The result begins with a space and is appended directly after the master table name, e.g. "
	 * inner join ORDERS on ...". A getter with none of the three join annotations gives an empty
	 * string.
	 */
	private String generateJoinSql(Method readMethod, Class masterObjClazz,
			Class relatedObjClazz, DataEntityMeta masterDataEntityMeta,
			boolean inverseJoin) throws IntrospectionException {
		DataEntityMeta relatedDataEntityMeta = this.dataDictionaryManager
				.getEntityMetaByClazz(relatedObjClazz);
		String sql = "";
		String mappedBy = this.retrieveMappedBy(readMethod);
		if (StringUtils.isEmpty(mappedBy)) {
			if (readMethod.isAnnotationPresent(JoinColumn.class)) {
				sql = sql + " inner join ";
				// When inverseJoin is true, the tables were swapped by the mappedBy branch, and
				// the table to join is the original related one, which arrives here as the master
				// meta.
				if (inverseJoin)
					sql = sql + masterDataEntityMeta.getDbTableName();
				else
					sql = sql + relatedDataEntityMeta.getDbTableName();
				sql = sql + " on ";
				sql = sql
						+ this.handleJoinColumn(
								readMethod
										.getAnnotation(JoinColumn.class),
								masterDataEntityMeta.getDbTableName(),
								relatedDataEntityMeta.getDbTableName());
			} else if (readMethod.isAnnotationPresent(JoinColumns.class)) {
				JoinColumns joinColumns = readMethod
						.getAnnotation(JoinColumns.class);
				JoinColumn[] columns = joinColumns.value();
				sql = sql + " inner join ";
				if (inverseJoin)
					sql = sql + masterDataEntityMeta.getDbTableName();
				else
					sql = sql + relatedDataEntityMeta.getDbTableName();
				sql = sql + " on ";
				sql = sql
						+ this.handleJoinColumns(columns,
								masterDataEntityMeta.getDbTableName(),
								relatedDataEntityMeta.getDbTableName());
			} else if (readMethod.isAnnotationPresent(JoinTable.class)) {
				// This adds two joins. joinColumns link the join table to the master, then
				// inverseJoinColumns link the join table to the related table. Reached through
				// mappedBy, the caller's table is the related one here, so the roles swap.
				JoinTable joinTable = readMethod
						.getAnnotation(JoinTable.class);
				JoinColumn[] joinColumns = inverseJoin ? joinTable.inverseJoinColumns() : joinTable.joinColumns();
				JoinColumn[] inverseJoinColumns = inverseJoin ? joinTable.joinColumns() : joinTable
						.inverseJoinColumns();
				DataEntityMeta fromDataEntityMeta = inverseJoin ? relatedDataEntityMeta : masterDataEntityMeta;
				DataEntityMeta joinedDataEntityMeta = inverseJoin ? masterDataEntityMeta : relatedDataEntityMeta;
				sql = sql + " inner join ";
				sql = sql + joinTable.name();
				sql = sql + " on ";
				sql = sql
						+ this.handleJoinColumns(joinColumns, joinTable.name(),
								fromDataEntityMeta.getDbTableName());
				sql = sql + " inner join ";
				sql = sql + joinedDataEntityMeta.getDbTableName();
				sql = sql + " on ";
				sql = sql
						+ this.handleJoinColumns(inverseJoinColumns,
								joinTable.name(),
								joinedDataEntityMeta.getDbTableName());
			}
		} else {
			// the owning side holds the join definition; build it from there
			Method _readMethod = ClassUtilities.getAccessor(relatedObjClazz,
					mappedBy, "read");
			// Master and related are swapped and inverseJoin is set. For example, suppose
			// Order.getCustomer has @JoinColumn(name="CUST_ID", referencedColumnName="ID") and
			// Customer.getOrders has mappedBy "customer". Loading a customer's orders then yields
			// "select ... from CUSTOMER inner join ORDERS on ORDERS.CUST_ID=CUSTOMER.ID where
			// CUSTOMER.ID=?".
			sql = this.generateJoinSql(_readMethod, relatedObjClazz,
					masterObjClazz, relatedDataEntityMeta, true);
		}
		return sql;
	}

	/**
	 * An empty string means the getter is the owning side, because mappedBy defaults to empty.
	 * Null means none of the three annotations is present, so ManyToOne getters also go straight
	 * to join-column handling. If several annotations are present, OneToOne wins, then OneToMany.
	 */
	private String retrieveMappedBy(Method readMethod) {
		if (readMethod.isAnnotationPresent(OneToOne.class))
			return readMethod.getAnnotation(OneToOne.class)
					.mappedBy();
		if (readMethod.isAnnotationPresent(OneToMany.class))
			return readMethod.getAnnotation(OneToMany.class)
					.mappedBy();
		if (readMethod.isAnnotationPresent(ManyToMany.class))
			return readMethod.getAnnotation(ManyToMany.class)
					.mappedBy();
		return null;
	}

	/**
	 * Conditions are joined with " and " with none after the last. An empty array gives an empty
	 * string.
	 */
	private String handleJoinColumns(JoinColumn[] columns,
			String masterTableName, String referencedTableName) {
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < columns.length; ++i) {
			sql.append(this.handleJoinColumn(columns[i], masterTableName,
					referencedTableName));
			if (i >= columns.length - 1)
				continue;
			sql.append(" and ");
		}

		return sql.toString();
	}

	/**
	 * Builds "masterTable.name=referencedTable.referencedColumnName", e.g.
	 * "ORDERS.CUST_ID=CUSTOMER.ID", using the annotation values verbatim as column names.
	 */
	private String handleJoinColumn(JoinColumn joinColumn,
			String masterTableName, String referencedTableName) {
		StringBuffer innerJoinExp = new StringBuffer();
		String fieldName = joinColumn.name();
		innerJoinExp.append(masterTableName);
		innerJoinExp.append(".");
		innerJoinExp.append(fieldName);
		innerJoinExp.append("=");
		innerJoinExp.append(referencedTableName);
		innerJoinExp.append(".");
		innerJoinExp.append(joinColumn.referencedColumnName());
		return innerJoinExp.toString();
	}

	/**
	 * Only the related table's columns are selected, while the rows are reached from the master
	 * table through the join. An empty or null pks list leaves out the where clause, so the select
	 * is not filtered by master key.
	 */
	private String generateQuerySQL(String tableName, String relatedTable,
			String innerJoinExp, List<DataFieldMeta> fieldMetas, List<String> pks) {
		StringBuffer sb = new StringBuffer("select ");
		StringBuffer fieldsSb = new StringBuffer();
		StringBuffer criteriaSql = new StringBuffer();
		for (Iterator<DataFieldMeta> it = fieldMetas.iterator(); it.hasNext();) {
			DataFieldMeta dataFieldMeta = it.next();
			fieldsSb.append(relatedTable);
			fieldsSb.append(".");
			fieldsSb.append(dataFieldMeta.getDbFieldName());
			if (it.hasNext())
				fieldsSb.append(",");
		}
		sb.append(fieldsSb);
		sb.append(" from ");
		sb.append(tableName);
		sb.append(innerJoinExp);
		if (!CollectionUtils.isEmpty(pks)) {
			sb.append(" where ");
			for (int i = 0; i < pks.size(); ++i) {
				criteriaSql.append(tableName);
				criteriaSql.append(".");
				criteriaSql.append(pks.get(i));
				criteriaSql.append("=");
				criteriaSql.append("?");
				if (i >= pks.size() - 1)
					continue;
				criteriaSql.append(" and ");
			}
			sb.append(criteriaSql);
		}
		return sb.toString();
	}

	public void setQueryFixture(LightweightDAOQueryFixture queryFixture) {
		this.queryFixture = queryFixture;
	}

	public void setConnectionMeta(DBConnectionMeta connectionMeta) {
		this.connectionMeta = connectionMeta;
	}

	public void setConnectionManager(evdalio.core.dao.DBConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void setDataDictionaryManager(
			DataDictionaryManager dataDictionaryManager) {
		this.dataDictionaryManager = dataDictionaryManager;
	}

	public void setEhCacheManager(CacheManager ehCacheManager) {
		this.ehCacheManager = ehCacheManager;
	}
}

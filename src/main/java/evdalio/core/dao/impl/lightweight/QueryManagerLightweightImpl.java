/*
 * Answers finder calls for @Entity beans. Each call builds a JDBCQueryMeta from the data
 * dictionary's entity metadata and passes it to the query fixture, together with a connection for
 * connectionMeta and its database type. The query-by-example and pagination methods go through
 * genJDBCQueryMeta, which turns every non-null persistent property into a criterion column. find
 * builds its criteria from primary-key properties only, checks a per-table cache first and runs
 * interceptors before and after. Every collaborator is injected through a setter and is used
 * without null checks. DAORuntimeException is logged and rethrown as DAOException, and a
 * non-entity class raises DAOException("Invalid class").
 */
package evdalio.core.dao.impl.lightweight;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import evdalio.core.cache.CacheManager;
import evdalio.core.dao.DAOInterceptorManager;
import evdalio.core.dao.DAOInterceptorType;
import evdalio.core.dao.DAOOperation;
import evdalio.core.dao.DAOQueryCallback;
import evdalio.core.dao.DAOQueryEnhancer;
import evdalio.core.dao.QueryManager;
import evdalio.core.dao.exception.DAOException;
import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.impl.QueryDescMapperCallback;
import evdalio.core.dao.impl.lightweight.utilities.LightweightSQLGenerator;
import evdalio.core.dao.meta.DBConnectionMeta;
import evdalio.core.dao.meta.JDBCQueryMeta;
import evdalio.core.dao.meta.Pagination;
import evdalio.core.datadict.DataDictionaryManager;
import evdalio.core.datadict.meta.DataEntityMeta;
import evdalio.core.datadict.meta.DataFieldMeta;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.trace.TraceManager;
import evdalio.core.trace.TraceProducer;
import evdalio.core.utilities.ClassUtilities;
import evdalio.core.utilities.StringUtilities;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class QueryManagerLightweightImpl implements QueryManager
{
    /**
     * Executes the finished JDBCQueryMeta, either as a plain query or as a paginated one.
     */
    protected LightweightDAOQueryFixture queryFixture;
    private DBConnectionMeta connectionMeta;
    protected evdalio.core.dao.DBConnectionManager connectionManager;
    protected DataDictionaryManager dataDictionaryManager;
    /**
     * Resolved from the IOC container when the class is initialised, so the container must already
     * hold a traceManager service before this class is first used.
     */
    private static TraceProducer tracer = ((TraceManager) MKernelIOCFactory
            .getIocContainer().getService("traceManager"))
            .createTraceProducer(QueryManagerLightweightImpl.class.getName());
    private LightweightSQLGenerator daoLightweightSqlGenerator;
    private DAOInterceptorManager daoInterceptorManager;
    /**
     * Serves two purposes: its checkpoints ("PO_CACHE_" plus the table name) decide whether a
     * table is cached, and find uses it to get and put rows keyed by the primary-key object.
     */
    private CacheManager ehCacheManager;

    /**
     * Selects every column, because fields is null, with AOP enabled and no max size set.
     */
    public Collection findByAnyCriteria(Object bean) throws DAOException
    {
        return findByAnyCriteria(bean, null, true);
    }

    /**
     * Like the fields variant, but fields is always null, so every column is selected, and the row
     * limit is stored on the meta before execution.
     */
    public Collection findByAnyCriteria(Object obj, boolean aopRequired, int maxSize) throws DAOException
    {
        Class<? extends Object> clazz = obj.getClass();
        if (clazz.isAnnotationPresent(Entity.class))
        {
            try
            {
                JDBCQueryMeta queryMeta = genJDBCQueryMeta(obj, null, aopRequired);
                queryMeta.setMaxSize(maxSize);
                return queryFixture.executeQuery(queryMeta, connectionManager.getConnection(connectionMeta),
                        connectionMeta.getDbType());
            }
            catch (DAORuntimeException e)
            {
                tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
                throw new DAOException(e);
            }
        }
        else
        {
            throw new DAOException("Invalid class");
        }
    }

    /**
     * Runs without AOP. A pageSize of -1 leaves the meta's own page size in place; for example,
     * pageNo 2 with pageSize -1 sets only the page number.
     */
    public Pagination findWithPagination(Object bean, int pageNo, int pageSize) throws DAOException
    {
        Class<? extends Object> clazz = bean.getClass();
        if (clazz.isAnnotationPresent(Entity.class))
        {
            try
            {
                JDBCQueryMeta queryMeta = genJDBCQueryMeta(bean, null, false);
                queryMeta.setPageNo(pageNo);

                if (pageSize != -1)
                {
                    queryMeta.setPageSize(pageSize);
                }

                return queryFixture.executePaginationQuery(queryMeta, connectionManager.getConnection(connectionMeta),
                        connectionMeta.getDbType());
            }
            catch (DAORuntimeException e)
            {
                tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
                throw new DAOException(e);
            }
        }
        else
        {
            throw new DAOException("Invalid class");
        }
    }

    /**
     * Same as the three-argument form, except orderBy is appended to the generated SQL.
     */
    public Pagination findWithPagination(Object bean, int pageNo, int pageSize, String orderBy) throws DAOException
    {
        Class<? extends Object> clazz = bean.getClass();
        if (clazz.isAnnotationPresent(Entity.class))
        {
            try
            {
                JDBCQueryMeta queryMeta = genJDBCQueryMeta(bean, null, false);
                // orderBy is concatenated straight after the generated criteria with no separator,
                // so the caller must supply its own spacing and keywords.
                queryMeta.setSql(queryMeta.getSql() + StringUtilities.replaceNull(orderBy));
                queryMeta.setPageNo(pageNo);

                if (pageSize != -1)
                {
                    queryMeta.setPageSize(pageSize);
                }

                return queryFixture.executePaginationQuery(queryMeta, connectionManager.getConnection(connectionMeta),
                        connectionMeta.getDbType());
            }
            catch (DAORuntimeException e)
            {
                tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
                throw new DAOException(e);
            }
        }
        else
        {
            throw new DAOException("Invalid class");
        }
    }

    /**
     * Core query-by-example: every non-null persistent property of obj becomes a criterion.
     * fields, when non-null, replaces the select list.
     */
    public Collection findByAnyCriteria(Object obj, String[] fields, boolean aopRequired) throws DAOException
    {
        Class<? extends Object> clazz = obj.getClass();
        if (clazz.isAnnotationPresent(Entity.class))
        {
            try
            {
                JDBCQueryMeta queryMeta = genJDBCQueryMeta(obj, fields, aopRequired);
                return queryFixture.executeQuery(queryMeta, connectionManager.getConnection(connectionMeta),
                        connectionMeta.getDbType());
            }
            catch (DAORuntimeException e)
            {
                tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
                throw new DAOException(e);
            }
        }
        else
        {
            throw new DAOException("Invalid class");
        }
    }

    /**
     * Builds the meta in three passes: plain fields, relation fields, then enhanced fields. params
     * and criteriaFields are appended in lockstep throughout, so the nth parameter always belongs
     * to the nth criterion column.
     */
    private JDBCQueryMeta genJDBCQueryMeta(Object obj, String[] fields, boolean aopRequired)
    {
        Class<? extends Object> clazz = obj.getClass();
        DataEntityMeta dataEntityMeta = dataDictionaryManager.getEntityMetaByClazz(clazz);
        String checkpointKey = "PO_CACHE_" + dataEntityMeta.getDbTableName();
        this.ehCacheManager.existCheckpoint(checkpointKey);
        List<Object> params = new ArrayList<Object>();

        List<String> criteriaFields = new ArrayList<String>();
        List<String> dbFields = new ArrayList<String>();
        String[] _fields = fields;
        List<DataFieldMeta> dataFieldMetas = dataEntityMeta.getDataFields();
        List<DAOQueryCallback> callbackInstances = new ArrayList<DAOQueryCallback>();
        QueryDescMapperCallback callback = new QueryDescMapperCallback();
        List<DataFieldMeta> requireMappingFields = new ArrayList<DataFieldMeta>();
        // Example: with non-virtual fields name and age where only name is set to "x", dbFields
        // becomes [name column, age column], criteriaFields becomes [name column] and params
        // becomes ["x"]. Virtual fields never become criteria or columns, but they can still need
        // desc mapping.
        for (DataFieldMeta dataFieldMeta : dataFieldMetas)
        {
            String propertyName = dataFieldMeta.getName();
            String field = dataFieldMeta.getDbFieldName();
            Object value = ClassUtilities.getPropertyValue(obj, propertyName);
            if (!dataFieldMeta.isVirtual())
            {
                if (value != null)
                {
                    params.add(value);
                    criteriaFields.add(field);
                }

                dbFields.add(field);
            }

            if (!StringUtils.isEmpty(dataFieldMeta.getDescMapper()))
            {
                requireMappingFields.add(dataFieldMeta);
            }
        }
        // Each relation property yields a criterion only if its getter carries both @ManyToOne and
        // @JoinColumn and the related object is non-null. The criterion is the join column, with
        // the related object's referenced value as the parameter.
        List<String> relationFields = dataEntityMeta.getOne2OneNonUpdate();
        if (!CollectionUtils.isEmpty(relationFields))
        {
            for (String field : relationFields)
            {
                try
                {
                    Method reader = ClassUtilities.getAccessor(clazz, field, "read");
                    Object value = ClassUtilities.getPropertyValue(obj, field);
                    // a relation joined without @JoinColumn is no criterion, as for loadEnhancedFields
                    if (reader.isAnnotationPresent(ManyToOne.class) && reader.isAnnotationPresent(JoinColumn.class))
                    {
                        JoinColumn joinColumn = reader.getAnnotation(JoinColumn.class);
                        String columnName = joinColumn.name();
                        String refColumnName = joinColumn.referencedColumnName();
                        if (value != null)
                        {
                            // an unset referencedColumnName defaults to the related entity's primary key
                            if (StringUtils.isEmpty(refColumnName))
                            {
                                DataEntityMeta subDataEntityMeta = dataDictionaryManager.getEntityMetaByClazz(value
                                        .getClass());
                                // Example: an order whose customer's entity has pks ["id"] and a
                                // JoinColumn named customer_id gives the criterion customer_id
                                // with customer.id as its value.
                                refColumnName = subDataEntityMeta.getPks().get(0);
                            }

                            // The referenced column name is read as a property name on the related
                            // object, so the two names must match.
                            value = ClassUtilities.getPropertyValue(value, refColumnName);
                            criteriaFields.add(columnName);
                            params.add(value);
                        }
                    }
                }
                catch (IntrospectionException e)
                {
                    // An introspection failure is logged and that relation is skipped; the query
                    // is still built without it.
                    tracer.logError("dao", "DAO_EX_0000", "Database genJDBCQuer exception!", e);
                }
            }
        }

        // Enhanced fields are appended after the plain columns, so they appear only in the default
        // select list.
        List<String> enhancedFields = LightweightSQLGenerator.loadEnhancedFields(dataEntityMeta);
        if (!CollectionUtils.isEmpty(enhancedFields))
        {
            dbFields.addAll(enhancedFields);
        }

        // An explicit fields array replaces the whole select list, enhanced fields included, but
        // it does not change the criteria.
        if (fields == null)
        {
            _fields = new String[dbFields.size()];
            for (int i = 0; i < dbFields.size(); i++)
            {
                _fields[i] = dbFields.get(i);
            }
        }

        String sql = daoLightweightSqlGenerator.generateQuerySQL(dataEntityMeta.getDbTableName(), _fields,
                criteriaFields.toArray(new String[criteriaFields.size()]));

        // The desc-mapper callback is registered only when at least one field declares a
        // descMapper; otherwise the callback list stays empty.
        if (requireMappingFields.size() > 0)
        {
            callback.setRequireMappingFields(requireMappingFields);
            callbackInstances.add(callback);
        }

        JDBCQueryMeta queryMeta = new JDBCQueryMeta();
        queryMeta.setSql(sql);
        queryMeta.setBeanClazz(clazz);
        queryMeta.setCallbackList(callbackInstances);
        queryMeta.setParameters(params.toArray(new Object[params.size()]));
        queryMeta.setAopRequired(aopRequired);
        return queryMeta;
    }

    /**
     * Defaults AOP to on.
     */
    public Object find(Object obj, String[] fields) throws DAOException
    {
        return find(obj, fields, true);
    }

    /**
     * Loads a single entity by its primary-key properties. Both the entity check and the metadata
     * lookup use the class returned by getCanonicalClazz rather than pkObj's runtime class.
     */
    public Object find(Object pkObj, String[] fields, boolean aopRequired) throws DAOException
    {
        Class<? extends Object> clazz = ClassUtilities.getCanonicalClazz(pkObj.getClass());
        if (clazz.isAnnotationPresent(Entity.class))
        {
            try
            {
                // The BEFORE interceptor runs ahead of both the cache lookup and the database
                // query.
                daoInterceptorManager.runInterceptor(pkObj, DAOOperation.FIND, DAOInterceptorType.BEFORE);
                DataEntityMeta dataEntityMeta = dataDictionaryManager.getEntityMetaByClazz(clazz);
                String tableName = dataEntityMeta.getDbTableName();
                String checkpointKey = "PO_CACHE_" + dataEntityMeta.getDbTableName();
                Object _resObj = null;
                // The cache is consulted only when this table's checkpoint exists, and the key is
                // pkObj itself.
                boolean requireCache = this.ehCacheManager.existCheckpoint(checkpointKey);
                if (requireCache)
                {
                    _resObj = this.ehCacheManager.get(pkObj, checkpointKey);
                }

                // Reached when the cache is off for this table or the lookup missed.
                if (_resObj == null)
                {
                    List<String> pks = dataEntityMeta.getPks();
                    List<Object> params = new ArrayList<Object>();

                    List<String> criteriaFields = new ArrayList<String>();
                    List<String> dbFields = new ArrayList<String>();
                    String[] _fields = fields;
                    List<DataFieldMeta> dataFieldMetas = dataEntityMeta.getDataFields();
                    List<DAOQueryCallback> callbackInstances = new ArrayList<DAOQueryCallback>();
                    QueryDescMapperCallback callback = new QueryDescMapperCallback();
                    List<DataFieldMeta> requireMappingFields = new ArrayList<DataFieldMeta>();
                    for (DataFieldMeta dataFieldMeta : dataFieldMetas)
                    {
                        String propertyName = dataFieldMeta.getName();
                        boolean pk = pks.contains(propertyName);
                        String field = dataFieldMeta.getDbFieldName();
                        Object value = ClassUtilities.getPropertyValue(pkObj, propertyName);
                        // Only primary-key properties with a value become criteria; other set
                        // properties are ignored. Unlike genJDBCQueryMeta, this check does not
                        // skip virtual fields.
                        if (value != null && pk)
                        {
                            params.add(value);
                            criteriaFields.add(field);
                        }

                        if (!dataFieldMeta.isVirtual())
                        {
                            dbFields.add(field);
                        }

                        if (!StringUtils.isEmpty(dataFieldMeta.getDescMapper()))
                        {
                            requireMappingFields.add(dataFieldMeta);
                        }
                    }

                    List<String> enhancedFields = LightweightSQLGenerator.loadEnhancedFields(dataEntityMeta);
                    if (!CollectionUtils.isEmpty(enhancedFields))
                    {
                        dbFields.addAll(enhancedFields);
                    }

                    // Unlike genJDBCQueryMeta, the select list here is converted with toArray in
                    // one step.
                    if (fields == null)
                    {
                        _fields = dbFields.toArray(new String[dbFields.size()]);
                    }

                    StringBuffer enhancedSqlBuffer = new StringBuffer();
                    // The enhancer is an IOC service named by the entity metadata. A null meta
                    // from the enhancer adds nothing.
                    if (!StringUtils.isEmpty(dataEntityMeta.getQueryEnhancer()))
                    {
                        DAOQueryEnhancer queryEnhancer = (DAOQueryEnhancer) MKernelIOCFactory.getIocContainer()
                                .getService(dataEntityMeta.getQueryEnhancer());
                        JDBCQueryMeta queryMeta = queryEnhancer.loadEnhancedQuery(tableName);
                        if (queryMeta != null)
                        {
                            enhancedSqlBuffer.append(queryMeta.getSql());
                            if (queryMeta.getParameters() != null)
                            {
                                for (Object param : queryMeta.getParameters())
                                {
                                    // Enhancer parameters follow the primary-key parameters, which
                                    // matches their clause being appended last to the SQL.
                                    params.add(param);
                                }
                            }
                        }
                    }

                    String sql = daoLightweightSqlGenerator.generateQuerySQL(tableName, _fields,
                            criteriaFields.toArray(new String[criteriaFields.size()]));
                    
                    if(enhancedSqlBuffer.length()>0)
                    {
                        // Example: generated SQL ending in a criterion on id, plus the enhancer
                        // clause "tenant=?", gives "... and (tenant=?)" with params [id value,
                        // tenant value].
                        sql += (" and (" + enhancedSqlBuffer.toString() + ")");
                    }

                    if (requireMappingFields.size() > 0)
                    {
                        callback.setRequireMappingFields(requireMappingFields);
                        callbackInstances.add(callback);
                    }
                    JDBCQueryMeta queryMeta = new JDBCQueryMeta();
                    queryMeta.setSql(sql);
                    queryMeta.setBeanClazz(clazz);
                    queryMeta.setCallbackList(callbackInstances);
                    queryMeta.setParameters(params.toArray(new Object[params.size()]));
                    queryMeta.setAopRequired(aopRequired);
                    Collection res = queryFixture.executeQuery(queryMeta,
                            connectionManager.getConnection(connectionMeta), connectionMeta.getDbType());
                    // Only the first row is kept. An empty result leaves _resObj null and caches
                    // nothing, so a later find for the same key queries the database again.
                    if (!CollectionUtils.isEmpty(res))
                    {
                        _resObj = res.iterator().next();
                        if (requireCache)
                        {
                            this.ehCacheManager.put(pkObj, checkpointKey, _resObj);
                        }
                    }
                }

                // The AFTER interceptor receives the result even when it is null, whether it came
                // from the cache or the database.
                daoInterceptorManager.runInterceptor(_resObj, DAOOperation.FIND, DAOInterceptorType.AFTER);
                return _resObj;
            }
            catch (DAORuntimeException e)
            {
                tracer.logError("dao", "DAO_EX_0000", "Database runtime exception!", e);
                throw new DAOException(e);
            }
        }
        else
        {
            throw new DAOException("Invalid class");
        }
    }

    @Override
    public Object find(Object obj) throws DAOException
    {
        return find(obj, null);
    }

    /**
     * Setter injection point for the generator that builds the select SQL from a table name, a
     * select list and criterion columns.
     */
    public void setDaoLightweightSqlGenerator(LightweightSQLGenerator daoLightweightSqlGenerator)
    {
        this.daoLightweightSqlGenerator = daoLightweightSqlGenerator;
    }

    public void setQueryFixture(LightweightDAOQueryFixture queryFixture)
    {
        this.queryFixture = queryFixture;
    }

    public void setConnectionMeta(DBConnectionMeta connectionMeta)
    {
        this.connectionMeta = connectionMeta;
    }

    public void setConnectionManager(evdalio.core.dao.DBConnectionManager connectionManager)
    {
        this.connectionManager = connectionManager;
    }

    public void setDataDictionaryManager(DataDictionaryManager dataDictionaryManager)
    {
        this.dataDictionaryManager = dataDictionaryManager;
    }

    public void setDaoInterceptorManager(DAOInterceptorManager daoInterceptorManager)
    {
        this.daoInterceptorManager = daoInterceptorManager;
    }

    /**
     * This single instance provides both the checkpoint test and the get and put calls in find.
     */
    public void setEhCacheManager(CacheManager ehCacheManager)
    {
        this.ehCacheManager = ehCacheManager;
    }
}

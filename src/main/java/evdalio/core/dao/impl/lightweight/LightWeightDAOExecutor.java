/*
 * Executes DAO operations for one configured connection: each call asks connectionManager for a
 * connection for connectionMeta and hands it, with the meta's SQL, parameters and dbType, to the
 * query or persistence fixture, where statements are prepared and run. Named queries are resolved
 * through daoMetaManager, and their bound values are picked from a map before taking the same
 * query path. DAORuntimeException raised by the fixtures is rethrown wrapped in DAOException. All
 * five collaborators arrive through setters and must be set before any call.
 */
package evdalio.core.dao.impl.lightweight;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import evdalio.core.dao.DAOExecutor;
import evdalio.core.dao.DAOMetaManager;
import evdalio.core.dao.exception.DAOException;
import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.meta.DBConnectionMeta;
import evdalio.core.dao.meta.JDBCBaseMeta;
import evdalio.core.dao.meta.JDBCQueryMeta;
import evdalio.core.dao.meta.JDBCQueryRSFieldMeta;
import evdalio.core.dao.meta.Pagination;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.trace.TraceManager;
import evdalio.core.trace.TraceProducer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Runs DAO calls against the one connectionMeta and turns the fixtures' DAORuntimeException into
 * the unchecked DAOException that callers declare.
 */
public class LightWeightDAOExecutor implements DAOExecutor {

	private LightweightDAOQueryFixture queryFixture;

	private LightweightDAOPersistenceFixture persistenceFixture;

	private DBConnectionMeta connectionMeta;

	private evdalio.core.dao.DBConnectionManager connectionManager;

	private DAOMetaManager daoMetaManager;

	/**
	 * Fetched from the IOC container's traceManager service when the class loads, so that
	 * container must be ready before this class is first used.
	 */
	private static TraceProducer tracer = ((TraceManager) MKernelIOCFactory.getIocContainer().getService("traceManager"))
			.createTraceProducer(LightWeightDAOExecutor.class.getName());

	@Override
	public Collection executeQuery(JDBCQueryMeta queryMeta) throws DAOException {
		try {
			// A new connection is requested on every call rather than held in a field.
			return queryFixture.executeQuery(queryMeta, connectionManager.getConnection(connectionMeta),
					connectionMeta.getDbType());
		} catch (DAORuntimeException ore) {
			throw new DAOException(ore);
		}
	}

	@Override
	public Pagination executePaginationQuery(JDBCQueryMeta queryMeta) throws DAOException {
		try {
			return queryFixture.executePaginationQuery(queryMeta, connectionManager.getConnection(connectionMeta),
					connectionMeta.getDbType());
		} catch (DAORuntimeException ore) {
			throw new DAOException(ore);
		}
	}

	@Override
	public void executeUpdate(JDBCBaseMeta baseMeta) throws DAOException {
		try {
			// Only the SQL and parameters of the meta are passed; the persistence fixture closes
			// this connection when it is done and evicts the cache region of the table the SQL
			// names.
			persistenceFixture.executeUpdate(baseMeta.getSql(), baseMeta.getParameters(),
					connectionManager.getConnection(connectionMeta), connectionMeta.getDbType());
		} catch (DAORuntimeException ore) {
			throw new DAOException(ore);
		}
	}

	@Override
	public List<JDBCQueryRSFieldMeta> fetchFields(JDBCQueryMeta queryMeta) throws DAOException {
		try {
			return queryFixture.fetchQueryResultMeta(queryMeta.getSql(), queryMeta.getParameters(),
					connectionManager.getConnection(connectionMeta), connectionMeta.getDbType());
		} catch (DAORuntimeException ore) {
			throw new DAOException(ore);
		}
	}

	@Override
	public List<JDBCQueryRSFieldMeta> fetchFields(JDBCQueryMeta queryMeta, DBConnectionMeta _connMeta)
			throws DAOException {
		try {
			// Same as the other fetchFields, except that both the connection and the dbType come
			// from the given _connMeta instead of the configured connectionMeta.
			return queryFixture.fetchQueryResultMeta(queryMeta.getSql(), queryMeta.getParameters(),
					connectionManager.getConnection(_connMeta), _connMeta.getDbType());
		} catch (DAORuntimeException ore) {
			throw new DAOException(ore);
		}
	}

	@Override
	public void executeSqlScript(String sqlScripts) {
		// Splits on every ';'; String.split drops trailing empty pieces, so "a;b;" gives the two
		// statements a and b.
		String[] sqlScriptArray = sqlScripts.split(";");
		for (String sqlScript : sqlScriptArray) {
			JDBCBaseMeta queryMeta = new JDBCBaseMeta();
			queryMeta.setSql(sqlScript);
			try {
				this.executeUpdate(queryMeta);
			} catch (DAOException e) {
				// A failing statement is logged with its newlines removed and the loop moves on,
				// so later statements still run and the caller sees no exception.
				tracer.logError("Execute script:"+StringUtils.replace(sqlScript, "\n","")+" failure!");
			}
		}
	}

	/*
	 * 这里做了个简单的判定，不考虑通配符及or、like等语句
	 * 
	 * @see evdalio.core.dao.DAOExecutor#executeQuery(java.lang.String, java.util.Map)
	 */
	@Override
	public Collection executeQuery(String daoMetaName, Map params) throws DAOException {
		// Defaults aopRequired to true.
		return executeQuery(daoMetaName, params, true);
	}

	@Override
	public Collection executeQuery(String daoMetaName, Map params, boolean aopRequired) throws DAOException {
		try {
			// The cast assumes the named meta is a JDBCQueryMeta; any other type raises
			// ClassCastException, which this catch does not handle.
			JDBCQueryMeta queryMeta = (JDBCQueryMeta) daoMetaManager.loadMeta(daoMetaName);
			// 这里为后面的语句替换重新生成的一个,以免污染内存区中的MetaData
			JDBCQueryMeta _cloneMeta = daoMetaManager.cloneQueryMeta(queryMeta);
			String[] paramNames = _cloneMeta.getParamNames();
			String[] optionalNames = _cloneMeta.getOptionalParams();
			Object[] _params = new Object[0];
			// Values are collected in paramNames order: a present value is always kept, and a
			// missing one is still passed as null unless its name is optional. E.g. paramNames [a,
			// b], optional [b]: params {a=1} gives [1], {a=1, b=2} gives [1, 2], and {} gives
			// [null].
			for (int i = 0; i < paramNames.length; i++) {
				String _paramName = paramNames[i];
				Object paramValue = params.get(_paramName);
				// 如果参数的值不为空，不管此参数在不在可选列表中，都会被加到参数数组中
				if (null != paramValue || !ArrayUtils.contains(optionalNames, _paramName)) {
					_params = ArrayUtils.add(_params, paramValue);
				}
			}
			_cloneMeta.setParameters(_params);
			_cloneMeta.setAopRequired(aopRequired);
			// Goes through executeQuery(JDBCQueryMeta), so the configured connectionMeta is used.
			return executeQuery(_cloneMeta);
		} catch (DAORuntimeException ore) {
			throw new DAOException(ore);
		}
	}

	public void setDaoMetaManager(DAOMetaManager daoMetaManager) {
		this.daoMetaManager = daoMetaManager;
	}

	/**
	 * Used by every call except the fetchFields overload that takes its own connection meta.
	 */
	public void setConnectionMeta(DBConnectionMeta connectionMeta) {
		this.connectionMeta = connectionMeta;
	}

	public void setConnectionManager(evdalio.core.dao.DBConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void setQueryFixture(LightweightDAOQueryFixture queryFixture) {
		this.queryFixture = queryFixture;
	}

	public void setPersistenceFixture(LightweightDAOPersistenceFixture persistenceFixture) {
		this.persistenceFixture = persistenceFixture;
	}

}

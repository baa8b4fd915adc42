/*
 * Runs SQL queries over a JDBC connection that the caller supplies and turns each row into a bean,
 * a CGLIB proxy or a HashMap, returned as a whole list, a capped list or a Pagination page. Each
 * public entry point calls initQuery to prepare statements through the dialect service for the
 * database type, then initParam to bind parameters, then doQuery or doPaginationQuery, which call
 * handleResultSet and convertResultsetToObject for each row. In every entry point, release runs in
 * finally on the statements and connection, whether or not the query succeeded. Numeric columns
 * are narrowed by precision and scale both when values are read and when fetchQueryResultMeta
 * describes columns. The interceptor, filter and data dictionary are injected through setters and
 * used by every query on the instance.
 */
package evdalio.core.dao.impl.lightweight;

import java.io.BufferedReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;

import evdalio.core.dao.DAODialectInterpreter;
import evdalio.core.dao.DAOQueryCallback;
import evdalio.core.dao.exception.DAOException;
import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.impl.lightweight.utilities.LightweightSQLGenerator;
import evdalio.core.dao.meta.JDBCQueryMeta;
import evdalio.core.dao.meta.JDBCQueryRSFieldMeta;
import evdalio.core.dao.meta.Pagination;
import evdalio.core.datadict.DataDictionaryManager;
import evdalio.core.datadict.meta.DataEntityMeta;
import evdalio.core.datadict.meta.DataFieldMeta;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.trace.TraceManager;
import evdalio.core.trace.TraceProducer;
import evdalio.core.utilities.ClassUtilities;
import evdalio.core.utilities.ObjectUtilities;
import evdalio.core.utilities.StringUtilities;
import evdalio.core.utilities.aop.CGLibUtilities;
import evdalio.core.utilities.bean.ObjectPair;
import evdalio.core.utilities.collection.ListMapper;
import evdalio.core.utilities.date.DateUtilities;

import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.MethodInterceptor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class LightweightDAOQueryFixture extends LightweightDAOBaseFixture {

	/**
	 * Looked up once, at class load, from the IOC container's "traceManager" service, and shared
	 * by all instances.
	 */
	private static TraceProducer tracer = ((TraceManager) MKernelIOCFactory.getIocContainer().getService("traceManager"))
			.createTraceProducer(LightweightDAOQueryFixture.class.getName());

	public static final int MAXROWNUM = 50;

	/**
	 * Used whenever the query's page size is 0 or less, both when the page SQL is built and when
	 * the page count and row limit are computed.
	 */
	private static final int DEFAULT_PAGE_SIZE = 200;

	/**
	 * When this is set and the query asks for AOP, rows are built as CGLIB proxies instead of
	 * plain instances.
	 */
	private MethodInterceptor daoAopInterceptor;

	private CallbackFilter daoAopFilter;

	private DataDictionaryManager dataDictionaryManager;

	/**
	 * Reads every row, with no pagination. It passes null as the database type to initQuery, so
	 * statement preparation uses defaultDBType or the "dbType" system property, not the dbType
	 * argument. An SQLException is logged and rethrown as a DAOException that carries only its
	 * message text. A release failure throws from finally and so replaces any exception raised
	 * earlier.
	 */
	public Collection executeQuery(JDBCQueryMeta queryMeta, Connection conn, String dbType) throws DAOException {
		// 对应要执行的SQL语句
		PreparedStatement ps = null;
		try {
			ObjectPair<PreparedStatement, PreparedStatement> psPair = initQuery(queryMeta.getSql(), false, conn,null,-1,-1);
			ps = psPair.getFirstObj();
			initParam(ps, null, false, queryMeta.getParameters());
			Collection resultSet = doQuery(queryMeta, ps, dbType);
			// An empty result is swapped for a new ArrayList, so a ListMapper container is not
			// returned when no rows came back.
			resultSet = postHandleResultSet(resultSet);
			return resultSet;
		} catch (SQLException e) {
			String exceptionCause = getSqlExceptionCause(null, e);
			this.tracer.logError(exceptionCause);
			throw new DAOException(exceptionCause);
		} finally {
			try {
				release(ps, null, conn, dbType);
			} catch (DAORuntimeException e) {
				tracer.logError("Release failure!", e);
				throw new DAOException(e);
			}

		}
	}

	/**
	 * Works like executeQuery, but the driver is told to stop after maxRowNum rows. The query's
	 * own maxSize cap still applies on top of that in doQuery.
	 */
	public Collection executeQueryWithFixNumber(JDBCQueryMeta queryMeta, Connection conn, int maxRowNum, String dbType)
			throws DAOException {
		// 对应要执行的SQL语句
		PreparedStatement ps = null;
		try {
			Object _params[] = queryMeta.getParameters();
			ObjectPair<PreparedStatement, PreparedStatement> psPair = initQuery(queryMeta.getSql(), false, conn,null,-1,-1);
			ps = psPair.getFirstObj();
			// Under JDBC, 0 means no limit, and rows past the cap are dropped without error.
			ps.setMaxRows(maxRowNum);
			initParam(ps, null, false, _params);
			Collection resultSet = doQuery(queryMeta, ps, dbType);
			resultSet = postHandleResultSet(resultSet);
			return resultSet;
		} catch (SQLException e) {
			String exceptionCause = getSqlExceptionCause(dbType, e);
			this.tracer.logError(exceptionCause);
			throw new DAOException(exceptionCause);
		} finally {
			try {
				release(ps, null, conn, dbType);
			} catch (DAORuntimeException e) {
				tracer.logError("Release failure!", e);
				throw new DAOException(e);
			}

		}
	}

	/**
	 * Builds a page statement and a total-count statement, binds the same parameters into both,
	 * and hands both to doPaginationQuery, which runs the count first.
	 */
	public Pagination executePaginationQuery(JDBCQueryMeta queryMeta, Connection conn, String dbType)
			throws DAOException {
		// 对应要执行的SQL语句
		PreparedStatement ps = null;
		PreparedStatement paginationPs = null;
		Pagination pageInfo = null;
		try {
			int perPageNum = queryMeta.getPageSize();
			// The same fallback to DEFAULT_PAGE_SIZE is repeated in doPaginationQuery, so the page
			// SQL and the row limit agree.
			if (perPageNum <= 0)
				perPageNum = DEFAULT_PAGE_SIZE;

			ObjectPair<PreparedStatement, PreparedStatement> psPair = initQuery(queryMeta.getSql(), true, conn, dbType, queryMeta.getPageNo(), perPageNum);
			ps = psPair.getFirstObj();
			paginationPs = psPair.getSecondObj();
			initParam(ps, paginationPs, true, queryMeta.getParameters());
			pageInfo = doPaginationQuery(queryMeta, ps, paginationPs, dbType);
			pageInfo.setResultSet(postHandleResultSet(pageInfo.getResultSet()));
			return pageInfo;
		} catch (SQLException e) {
			String exceptionCause = getSqlExceptionCause(dbType, e);
			this.tracer.logError(exceptionCause);
			throw new DAOException(exceptionCause);
		} finally {
			try {
				release(ps, paginationPs, conn, dbType);
			} catch (DAORuntimeException e) {
				tracer.logError("Release failure!", e);
				throw new DAOException(e);
			}

		}
	}

	/**
	 * The database type is resolved in order: the argument, then defaultDBType, then the "dbType"
	 * system property. The dialect is the IOC service named dbType plus "Dialect". The second
	 * statement in the returned pair is null unless needPagination is true.
	 */
	protected ObjectPair<PreparedStatement, PreparedStatement> initQuery(String strSql, boolean needPagination,
			Connection conn, String dbType, int pageNo, int perPageNum) throws DAOException {
		if (dbType == null)
			dbType = this.defaultDBType;
		if (StringUtils.isEmpty(dbType)) {
			dbType = System.getProperty("dbType");
		}
		DAODialectInterpreter daoDialect = (DAODialectInterpreter) MKernelIOCFactory.getIocContainer()
				.getService(dbType+"Dialect");
		// Only "\n" is replaced, so carriage returns and tabs remain in the text handed to the
		// dialect.
		strSql = StringUtils.replace(strSql, "\n", " ");
		String _strSql = strSql;
		if (needPagination) {
			_strSql = daoDialect.getPaginationSql(strSql, pageNo, perPageNum);
		}
		try {
			// The statement text is uppercased but for its quoted literals and identifiers. Page rows
			// use a scroll-insensitive, read-only cursor.
			PreparedStatement ps = conn.prepareStatement(upperCaseSql(_strSql), ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			ObjectPair<PreparedStatement, PreparedStatement> psPair = new ObjectPair(ps, null);
			if (needPagination) {
				// The count SQL is derived from the flattened original SQL, not from the paged
				// text. It only needs a forward-only cursor because doPaginationQuery reads just
				// its first row.
				PreparedStatement paginationPs = conn.prepareStatement(
						upperCaseSql(daoDialect.getTotalCountSql(strSql)), ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
				psPair.setSecondObj(paginationPs);
			}
			return psPair;
		} catch (SQLException e) {
			String exceptionCause = getSqlExceptionCause(dbType, e);
			this.tracer.logError(exceptionCause);
			throw new DAOException(exceptionCause);
		}
	}

	/**
	 * Describes the result columns of sql without returning rows: for each column, the lowercased
	 * name, display size, database type name and the Java class name chosen by getClassName.
	 */
	public List<JDBCQueryRSFieldMeta> fetchQueryResultMeta(String sql, Object[] params, Connection conn, String dbType)
			throws DAOException {
		List<JDBCQueryRSFieldMeta> resultMeta = new ArrayList<JDBCQueryRSFieldMeta>();
		PreparedStatement ps = null;
		PreparedStatement paginationPs = null;
		try {
			
			// This goes through the dialect's pagination SQL with page 1 and size 0, so no row is
			// read and the metadata stays intact. Only the first statement is used; both are released.
			ObjectPair<PreparedStatement, PreparedStatement> psPair = initQuery(sql, true, conn, dbType ,1,0);
			ps = psPair.getFirstObj();
			paginationPs = psPair.getSecondObj();
			// Only the page statement is bound and executed; the count statement is prepared but
			// never run.
			initParam(ps, null, false, params);
			ResultSet rs = ps.executeQuery();

			ResultSetMetaData rsmd = rs.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();
			for (int i = 0; i < numberOfColumns; i++) {
				String colName = rsmd.getColumnName(i + 1).toLowerCase();
				// The columns rn and _pg_id, which the MsSql page SQL adds, are left out of the
				// returned metadata.
				if ("rn".equals(colName) || "_pg_id".equals(colName)) {
					continue;
				}
				JDBCQueryRSFieldMeta meta = new JDBCQueryRSFieldMeta();
				meta.setName(colName);
				meta.setDisplaySize(rsmd.getColumnDisplaySize(i + 1));
				meta.setDbType(rsmd.getColumnTypeName(i + 1));
				meta.setType(getClassName(rsmd, i));
				resultMeta.add(meta);
			}

		} catch (SQLException e) {
			String exceptionCause = getSqlExceptionCause(dbType, e);
			this.tracer.logError(exceptionCause);
			throw new DAOException(exceptionCause);
		} finally {
			try {
				release(ps, paginationPs, conn, dbType);
			} catch (DAORuntimeException e) {
				tracer.logError("Release failure!", e);
				throw new DAOException(e);
			}

		}
		return resultMeta;
	}

	/**
	 * Rows go into a ListMapper when the query asks for the array-map adapter, otherwise into an
	 * ArrayList. A maxSize of 0 or less means no row cap. Callbacks get handleRow for each row
	 * inside handleResultSet, then handleAfterLoadedAllData once on the full collection.
	 */
	private Collection doQuery(JDBCQueryMeta queryMeta, PreparedStatement ps, String dbType) throws DAOException {
		int rowNumCount = 0;
		Collection lstResult;

		if (queryMeta.isArrayMapAdapter()) {
			lstResult = new ListMapper();
		} else {
			lstResult = new ArrayList();
		}
		if (tracer.isInfoEnabled()) {
			// The SQL is uppercased for the log line only; the statement already prepared is not
			// affected.
			tracer.logInfo("SQL:" + queryMeta.getSql().toUpperCase());
			tracer.logInfo("PARAMETERS:[" + StringUtilities.combineString(queryMeta.getParameters(), ",") + "]");
		}

		ResultSet rs = null;
		try {
			rs = ps.executeQuery();

			ResultSetMetaData rsmd = rs.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();

			while (rs.next()) {
				handleResultSet(queryMeta, numberOfColumns, rs, rsmd, lstResult);
				rowNumCount++;
				if (queryMeta.getMaxSize() > 0 && rowNumCount > queryMeta.getMaxSize()) {
					break;
				}
			}

			if (queryMeta.getCallbackList() != null) {
				for (DAOQueryCallback logic : queryMeta.getCallbackList()) {
					logic.handleAfterLoadedAllData(lstResult);
				}
			}
			return lstResult;
		} catch (SQLException e) {
			String exceptionCause = getSqlExceptionCause(dbType, e);
			this.tracer.logError(exceptionCause);
			throw new DAOException(exceptionCause);
		} finally {
			// A failure to close the result set throws a DAOException from finally, replacing any
			// exception from the try block.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					String exceptionCause = getSqlExceptionCause(dbType, e);
					this.tracer.logError(exceptionCause);
					throw new DAOException(exceptionCause);
				}
			}
		}
	}

	/**
	 * Creates one row object, adds it to the collection, fills each column through
	 * convertResultsetToObject, and then passes it to each row callback. With no bean class, the
	 * row is a HashMap keyed by the lowercased column names. Any failure while creating a bean is
	 * logged and rethrown as an SQLException with the text "Init bean error", which the callers
	 * wrap in DAOException.
	 */
	private void handleResultSet(JDBCQueryMeta queryMeta, int numberOfColumns, ResultSet rs, ResultSetMetaData rsmd,
			Collection resultSet) throws SQLException, DAOException {
		Object rowObj = null;
		if (queryMeta.getBeanClazz() != null) {
			try {
				if (daoAopInterceptor != null && queryMeta.isAopRequired()) {
					DataEntityMeta entityMeta = dataDictionaryManager.getEntityMetaByClazz(queryMeta.getBeanClazz());
					// Each enhanced field of the entity is declared on the proxy as an extra
					// property of type Long.
					List<String> enhancedFields = LightweightSQLGenerator.loadEnhancedFields(entityMeta);
					List<ObjectPair<String, Class>> pairs = new ArrayList<ObjectPair<String, Class>>();
					for (String enhancedField : enhancedFields) {
						ObjectPair<String, Class> pair = new ObjectPair<String, Class>(enhancedField, Long.class);
						pairs.add(pair);
					}
					rowObj = CGLibUtilities.createProxyObjectWithCache(queryMeta.getBeanClazz(), daoAopInterceptor,
							daoAopFilter, false, pairs);
				} else {					
					// Class.newInstance needs an accessible no-argument constructor.
					rowObj = queryMeta.getBeanClazz().newInstance();
				}
				resultSet.add(rowObj);
			} catch (Exception e) {
				tracer.logError(ObjectUtilities.printExceptionStack(e));
				throw new SQLException("Init bean error");
			}
		} else {
			rowObj = new HashMap();
			resultSet.add(rowObj);
		}

		for (int i = 0; i < numberOfColumns; i++) {
			convertResultsetToObject(queryMeta, rsmd, i, rowObj, rs);
		}

		if (queryMeta.getCallbackList() != null) {
			for (DAOQueryCallback callback : queryMeta.getCallbackList()) {
				callback.handleRow(rowObj);
			}
		}
	}

	/**
	 * Runs the count statement first. A count of zero returns at once with page number 0, total
	 * pages 0 and an empty list, and the page statement is not executed. If the count query
	 * returns no row, totalCount stays unset, totalPage is 0, pageNo is 0 and the list is empty.
	 */
	private Pagination doPaginationQuery(JDBCQueryMeta queryMeta, PreparedStatement ps, PreparedStatement paginationPs,
			String dbType) throws DAOException {
		Object _params[] = queryMeta.getParameters();
		int intRowNumbers = 0;
		int intPageNums = 0;
		List lstResult = new ArrayList();
		Pagination pageInfo = new Pagination();
		try {
			if (tracer.isInfoEnabled()) {
				tracer.logInfo("Execute SQL:" + queryMeta.getSql());
				tracer.logInfo("Params:" + ArrayUtils.toString(_params));
			}

			ResultSet rsPageNum = paginationPs.executeQuery();
			int pageNo = queryMeta.getPageNo();

			if (rsPageNum.next()) {
				// The count column is read as a BigDecimal and truncated to int.
				intRowNumbers = rsPageNum.getBigDecimal(1).intValue();
				pageInfo.setTotalCount(intRowNumbers);
				int pageSize = queryMeta.getPageSize();
				if (pageSize <= 0) {
					pageSize = DEFAULT_PAGE_SIZE;
				}
				// Ceiling division: 201 rows with a pageSize of 200 gives 2 pages. A pageSize of 0 or
				// less falls back to DEFAULT_PAGE_SIZE.
				intPageNums = (intRowNumbers + pageSize - 1) / pageSize;
				rsPageNum.close();

				if (intRowNumbers == 0) {
					pageInfo.setPageNo(0);
					pageInfo.setTotalPage(0);
					pageInfo.setResultSet(new ArrayList());
					return pageInfo;
				}

				// The reported page number is capped at the page count. For example, 450 rows with
				// a page size of 200 give 3 pages, so a request for page 5 is reported as page 3.
				if (pageNo > intPageNums)
					pageNo = intPageNums;

				ResultSet rs = ps.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				int numberOfColumns = rsmd.getColumnCount();
				int iIndexForList = 0;
				// At most pageSize rows are taken, even if the page SQL returns more.
				while (rs.next() && iIndexForList < pageSize) {
					handleResultSet(queryMeta, numberOfColumns, rs, rsmd, lstResult);
					iIndexForList++;
				}
				rs.close();
			}

			// A page with no rows reports page number 0, while totalCount and totalPage still hold
			// the real counts.
			if (CollectionUtils.isEmpty(lstResult)) {
				pageInfo.setPageNo(0);
			} else {
				pageInfo.setPageNo(pageNo);
			}
			pageInfo.setTotalPage(intPageNums);
			pageInfo.setResultSet(lstResult);
			return pageInfo;
		} catch (SQLException e) {
			String exceptionCause = getSqlExceptionCause(dbType, e);
			this.tracer.logError(exceptionCause);
			throw new DAOException(exceptionCause);
		}

	}

	/**
	 * index is zero-based. The value is read according to the class name the driver reports for
	 * the column: timestamps and dates go through fillTimeValue, CLOBs become strings, listed
	 * numeric and string classes are stored as returned, and any other class is read with
	 * getString.
	 */
	public void convertResultsetToObject(JDBCQueryMeta queryMeta, ResultSetMetaData rsmd, int index, Object rowObj,
			ResultSet rs) throws SQLException {
		String colName = rsmd.getColumnName(index + 1).toLowerCase();
		String colClassName = rsmd.getColumnClassName(index + 1);
		Class clazz = queryMeta.getBeanClazz();

		// For @Entity beans, the column is mapped to a field name through the data dictionary when
		// a match exists, else kept where the row has a property of that name (a proxy's foreign
		// key column). Other beans, and other columns, use recoverIllegalPropertyName. Map rows keep
		// the raw lowercased name.
		if (!(rowObj instanceof Map)) {
			if (clazz.isAnnotationPresent(Entity.class)) {
				DataEntityMeta dataEntityMeta = dataDictionaryManager.getEntityMetaByClazz(clazz);
				DataFieldMeta dataFieldMeta = null;
				if (dataEntityMeta != null) {
					dataFieldMeta = dataDictionaryManager.getDataFieldMetaByDbField(dataEntityMeta,
							colName);
					if (dataFieldMeta != null) {
						colName = dataFieldMeta.getName();
					}

				}
				if (dataFieldMeta == null && ClassUtilities.getPropertyType(rowObj, colName) == null)
					colName = StringUtilities.recoverIllegalPropertyName(colName);
			} else {
				colName = StringUtilities.recoverIllegalPropertyName(colName);
			}
		}

		if (colClassName.equalsIgnoreCase("java.lang.String")) {
			ClassUtilities.setPropertyValue(rowObj, colName, rs.getObject(index + 1));
		} else if (colClassName.equalsIgnoreCase("java.lang.Integer")) {
			ClassUtilities.setPropertyValue(rowObj, colName, rs.getObject(index + 1));
		} else if (colClassName.equalsIgnoreCase("java.sql.Timestamp")) {

			Date timeValue = (Date) rs.getObject(index + 1);
			fillTimeValue(queryMeta.getDatePattern(), timeValue, queryMeta.isJson(), rowObj, colName);
		} else if (colClassName.equalsIgnoreCase("java.lang.Float")) {
			ClassUtilities.setPropertyValue(rowObj, colName, rs.getObject(index + 1));
		} else if (colClassName.equalsIgnoreCase("java.lang.Double")) {
			ClassUtilities.setPropertyValue(rowObj, colName, rs.getObject(index + 1));
		} else if (colClassName.equalsIgnoreCase("java.sql.Date")) {
			Date dateValue = (Date) rs.getObject(index + 1);
			fillTimeValue(queryMeta.getDatePattern(), dateValue, queryMeta.isJson(), rowObj, colName);
		} else if (colClassName.equalsIgnoreCase("java.sql.Long") || colClassName.equalsIgnoreCase("java.lang.Long")) {
			ClassUtilities.setPropertyValue(rowObj, colName, rs.getObject(index + 1));
		} else if (colClassName.equalsIgnoreCase("oracle.sql.CLOB")) {
			ClassUtilities.setPropertyValue(rowObj, colName, getClobData(rs.getClob(index + 1)));
		} else if (colClassName.equalsIgnoreCase("java.math.BigDecimal")) {
			// Non-aggregate numbers are narrowed by scale and precision. NUMBER(10,2) stays
			// BigDecimal, NUMBER(10,0) becomes Long, and NUMBER(5,0) becomes Integer. Columns
			// whose select item contains sum(, min( or max( stay BigDecimal, and so do an
			// unconstrained number (precision 0) and a negative scale, as in getClassName. A SQL
			// NULL is stored as null.
			Object o = rs.getObject(index + 1);
			if (o != null) {
				int intColPrecise = rsmd.getPrecision(index + 1);
				int intColScale = rsmd.getScale(index + 1);
				boolean needMathCal = needMathCal(queryMeta.getSql(), index);
				if (!needMathCal) {
					if (intColScale != 0 || intColPrecise == 0) {
						ClassUtilities.setPropertyValue(rowObj, colName, rs.getBigDecimal(index + 1));
					} else {
						if (intColPrecise > 8) {
							ClassUtilities.setPropertyValue(rowObj, colName, new Long(rs.getLong(index + 1)));
						} else {
							ClassUtilities.setPropertyValue(rowObj, colName, new Integer(rs.getInt(index + 1)));
						}
					}
				} else {
					ClassUtilities.setPropertyValue(rowObj, colName, rs.getBigDecimal(index + 1));
				}
			} else {
				ClassUtilities.setPropertyValue(rowObj, colName, o);
			}
		} else {
			ClassUtilities.setPropertyValue(rowObj, colName, rs.getString(index + 1));
		}
	}

	/**
	 * Outside JSON mode the date object is stored as is, null included. In JSON mode, a Timestamp
	 * is formatted with formatTimestamp and any other date with formatDate, unless a pattern is
	 * given, which then applies to both. A null date in JSON mode leaves the property unset, so a
	 * map row gets no key for it.
	 */
	private void fillTimeValue(String pattern, final Date dateValue, boolean json, Object rowObj, String colName) {
		if (!json) {
			ClassUtilities.setPropertyValue(rowObj, colName, dateValue);
		} else {
			if (dateValue != null) {
				if (StringUtils.isEmpty(pattern)) {
					if (dateValue instanceof Timestamp) {
						ClassUtilities.setPropertyValue(rowObj, colName,
								DateUtilities.formatTimestamp((Timestamp) dateValue));
					} else {
						ClassUtilities.setPropertyValue(rowObj, colName, DateUtilities.formatDate(dateValue));
					}
				} else {
					ClassUtilities.setPropertyValue(rowObj, colName, DateUtilities.formatDate(dateValue, pattern));
				}
			}
		}
	}

	/**
	 * fieldIndex is zero-based, and the loop cuts off one comma-separated item per pass,
	 * fieldIndex + 1 times. For "select a, sum(b) t from x" with index 1, the first pass yields
	 * "a" and the second yields "sum(b) t", so the result is true. Splitting is by plain commas,
	 * so a comma inside a function call also counts as a separator.
	 */
	private boolean needMathCal(String strSql, int fieldIndex) {
		boolean isMathCal = false;
		// 得到字段名称
		String sqlToParse = strSql.toLowerCase().replaceAll("\\s", " ");
		// The select list is taken as the text between the first "select" and the first " from ",
		// with a space on each side of from. A lowercased copy of the SQL, its line breaks and tabs
		// made spaces, is used, so keyword case and layout do not matter.
		sqlToParse = sqlToParse.substring(sqlToParse.indexOf("select") + 6, sqlToParse.indexOf(" from "));
		String strFieldName = sqlToParse;
		for (; fieldIndex >= 0; fieldIndex--) {
			sqlToParse = sqlToParse.trim();
			if (sqlToParse.indexOf(",") >= 0) {
				strFieldName = sqlToParse.substring(0, sqlToParse.indexOf(","));
				sqlToParse = sqlToParse.substring(sqlToParse.indexOf(",") + 1, sqlToParse.length());
			} else {
				strFieldName = sqlToParse;
			}
		}
		if (strFieldName.trim().indexOf("sum(") >= 0) {
			isMathCal = true;
		} else if (strFieldName.trim().indexOf("min(") >= 0) {
			isMathCal = true;
		} else if (strFieldName.trim().indexOf("max(") >= 0) {
			isMathCal = true;
		}
		return isMathCal;
	}

	/**
	 * A null CLOB becomes "", not null. A failed read is raised, not stored as partial text.
	 */
	private String getClobData(Clob clobData) {
		StringBuffer strBuffer = new StringBuffer();
		if (clobData == null) {
			return "";
		}
		try (BufferedReader in = new BufferedReader(clobData.getCharacterStream())) {
			String lineData;
			while ((lineData = in.readLine()) != null) {
				strBuffer.append(lineData);
				strBuffer.append("\n");
			}

		} catch (Exception ex) {
			this.tracer.logError("Get Clog Data Error", ex);
			throw new DAOException(ex);
		}
		return strBuffer.toString();
	}

	/**
	 * Null and empty collections become a new ArrayList, so callers never receive null; a
	 * non-empty collection is returned unchanged.
	 */
	private Collection postHandleResultSet(Collection resultSet) {
		if (CollectionUtils.isEmpty(resultSet)) {
			resultSet = new ArrayList<Object>();
		}
		return resultSet;
	}

	/**
	 * Maps driver class names to the types reported in column metadata: Timestamp and
	 * java.sql.Date become java.util.Date, and oracle.sql.CLOB becomes String. A BigDecimal column
	 * keeps its type when scale and precision are both 0, when scale is positive, or when scale is
	 * negative. With scale 0 and a nonzero precision, precision 9 gives Long and precision 8 gives
	 * Integer.
	 */
	private String getClassName(ResultSetMetaData rsmd, int i) throws SQLException {
		String colClassName = rsmd.getColumnClassName(i + 1);
		if (colClassName.equalsIgnoreCase("java.lang.String")) {
			;
		} else if (colClassName.equalsIgnoreCase("java.lang.Long")) {
			;
		} else if (colClassName.equalsIgnoreCase("java.lang.Short")) {
			;
		} else if (colClassName.equalsIgnoreCase("java.lang.Integer")) {
			;
		} else if (colClassName.equalsIgnoreCase("java.sql.Timestamp")) {
			colClassName = "java.util.Date";
		} else if (colClassName.equalsIgnoreCase("java.lang.Float")) {
			;
		} else if (colClassName.equalsIgnoreCase("java.lang.Double")) {
			;
		} else if (colClassName.equalsIgnoreCase("java.sql.Date")) {
			colClassName = "java.util.Date";
		} else if (colClassName.equalsIgnoreCase("java.sql.Long")) {
			;
		} else if (colClassName.equalsIgnoreCase("oracle.sql.CLOB")) {
			colClassName = "java.lang.String";
		} else if (colClassName.equalsIgnoreCase("java.math.BigDecimal")) {
			// 判断是否为数字
			int intColPrecise = rsmd.getPrecision(i + 1);
			int intColScale = rsmd.getScale(i + 1);
			boolean needMathCal = false;
			if (intColScale == 0 && intColPrecise == 0) {
				needMathCal = true;
			}
			if (!needMathCal) {
				if (intColScale > 0) {
					;
				} else {
					if (intColScale == 0) {
						if (intColPrecise > 8) {
							colClassName = "java.lang.Long";
						} else {
							colClassName = "java.lang.Integer";
						}
					}
				}
			}
		}
		return colClassName;
	}

	/**
	 * Without an interceptor, every bean row is created with newInstance, whatever the query's AOP
	 * flag says.
	 */
	public void setDaoAopInterceptor(MethodInterceptor daoAopInterceptor) {
		this.daoAopInterceptor = daoAopInterceptor;
	}

	public void setDaoAopFilter(CallbackFilter daoAopFilter) {
		this.daoAopFilter = daoAopFilter;
	}

	public void setDataDictionaryManager(DataDictionaryManager dataDictionaryManager) {
		this.dataDictionaryManager = dataDictionaryManager;
	}

}

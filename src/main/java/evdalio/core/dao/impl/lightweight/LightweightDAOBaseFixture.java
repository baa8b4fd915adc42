/*
 * Holds the JDBC steps shared by the fixtures: preparing a statement from upper-cased SQL, binding
 * positional parameters by Java type, turning an SQLException into a readable message through a
 * per-database dialect service, and closing statements and connection. A subclass prepares with
 * getPreparedStatement, binds with initParam, runs the statement and finishes with release. The
 * tracer is static, so one instance serves every fixture.
 */
package evdalio.core.dao.impl.lightweight;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import evdalio.core.dao.DAODialectInterpreter;
import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.trace.TraceManager;
import evdalio.core.trace.TraceProducer;
import evdalio.core.utilities.ObjectUtilities;

import org.apache.commons.lang.StringUtils;

public class LightweightDAOBaseFixture {

	protected static TraceProducer tracer = ((TraceManager) MKernelIOCFactory.getIocContainer()
			.getService("traceManager")).createTraceProducer(LightweightDAOBaseFixture.class.getName());

	protected String defaultDBType;

	/**
	 * Binds _params[i] at position i + 1 on ps and, only when pagination is true, the same value
	 * at the same position on paginationPs; a null array binds nothing.
	 */
	protected void initParam(PreparedStatement ps, PreparedStatement paginationPs, boolean pagination, Object[] _params)
			throws SQLException {
		if (_params != null) { // 枚举初始化array参数
			for (int i = 0; i < _params.length; i++) {
				Object param = _params[i];
				fillPrepareStatementParam(ps, param, i);
				if (pagination) {
					fillPrepareStatementParam(paginationPs, param, i);
				}
			}
		}
	}

	private void fillPrepareStatementParam(PreparedStatement ps, Object obj, int index) throws SQLException {
		int _index = index + 1;
		// Timestamp is tested before Date because it is a subclass of java.util.Date; in the
		// reverse order it would go through setDate and be bound as an SQL DATE.
		if (obj instanceof Timestamp) {
			ps.setTimestamp(_index, (Timestamp) obj);
		} else if (obj instanceof Date) {
			// Any other java.util.Date is bound as an SQL DATE built from its millisecond time.
			java.sql.Date date = new java.sql.Date(((Date) obj).getTime());
			ps.setDate(_index, date);
		} else if (obj instanceof Long) {
			ps.setLong(_index, (Long) obj);
		} else if (obj instanceof Integer) {
			ps.setInt(_index, (Integer) obj);
		} else if (obj instanceof String) {
			ps.setString(_index, (String) obj);
		} else {
			// Every other type, null included, falls to setObject and the driver's own mapping.
			ps.setObject(_index, obj);
		}
	}

	protected String getSqlExceptionCause(String dbType, SQLException e) {
		// With dbType null, defaultDBType chooses the dialect; the service looked up is the type
		// followed by Dialect, e.g. mysql gives mysqlDialect.
		if (dbType == null) {
			dbType = defaultDBType;
		}
		DAODialectInterpreter daoDialect = (DAODialectInterpreter) MKernelIOCFactory.getIocContainer()
				.getService(dbType + "Dialect");
		String exceptionCause = daoDialect.getExceptionCaused(e);
		// When the dialect yields no message, the full stack trace text is returned instead.
		if (StringUtils.isEmpty(exceptionCause)) {
			exceptionCause = ObjectUtilities.printExceptionStack(e);
		}
		return exceptionCause;
	}

	protected PreparedStatement getPreparedStatement(String sql, Connection conn, String dbType)
			throws DAORuntimeException {
		try {
			return conn.prepareStatement(upperCaseSql(sql));
		} catch (SQLException e) {
			// The caller receives only the worded cause, not the SQLException itself.
			throw new DAORuntimeException(getSqlExceptionCause(dbType, e));
		}
	}

	/**
	 * Upper-cases the statement but for its quoted literals and identifiers ('...', "..." and `...`),
	 * which keep their case.
	 */
	protected static String upperCaseSql(String sql) {
		StringBuilder sb = new StringBuilder(sql.length());
		char quote = 0;
		for (char c : sql.toCharArray()) {
			// Tracing select 'Ab' from t: the first quote opens and Ab is copied unchanged, the
			// matching quote closes, giving SELECT 'Ab' FROM T; inside one kind of quote the other
			// two kinds count as plain characters.
			if (quote == 0 && (c == '\'' || c == '"' || c == '`')) {
				quote = c;
			} else if (c == quote) {
				quote = 0;
			}
			sb.append(quote == 0 ? Character.toUpperCase(c) : c);
		}
		return sb.toString();
	}

	protected void release(PreparedStatement ps, PreparedStatement paginationPs, Connection conn, String dbType)
			throws DAORuntimeException {
		try {
			if (ps != null) {
				ps.close();
			}
			if (paginationPs != null) {
				paginationPs.close();
			}
		} catch (SQLException e) {
			throw new DAORuntimeException(getSqlExceptionCause(dbType, e));
		} finally {
			// The connection is closed even when a statement close failed; if this close fails
			// too, its exception replaces the one from the try block.
			try {
				conn.close();
			} catch (SQLException e) {
				String exceptionCause = getSqlExceptionCause(dbType, e);
				tracer.logError(exceptionCause);
				throw new DAORuntimeException(exceptionCause);
			}
		}
	}

	/**
	 * @param defaultDBType
	 *            the defaultDBType to set
	 */
	public void setDefaultDBType(String defaultDBType) {
		this.defaultDBType = defaultDBType;
	}

	/**
	 * @param tracer
	 *            the tracer to set
	 */
	public void setTracer(TraceProducer tracer) {
		// Assigns the static field, so it changes the tracer for every fixture instance and
		// subclass.
		LightweightDAOBaseFixture.tracer = tracer;
	}

}

/*
 * Hands out JDBC connections for a connection description. A JNDI data source is tried first, and
 * names whose lookup fails are remembered so they are not looked up again. Otherwise a c3p0 pool
 * is created lazily for each connection name and kept for reuse. A SQLException is turned into a
 * message by the database's dialect service before being rethrown as DAORuntimeException.
 */
package evdalio.core.dao.impl.lightweight;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

import evdalio.core.dao.DAODialectInterpreter;
import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.meta.DBConnectionMeta;
import evdalio.core.ioc.MKernelIOCFactory;
import evdalio.core.trace.TraceManager;
import evdalio.core.trace.TraceProducer;
import evdalio.core.utilities.ObjectUtilities;
import evdalio.core.utilities.ServiceLocator;

import org.apache.commons.lang.StringUtils;

public class DBConnectionManager implements
		evdalio.core.dao.DBConnectionManager {
	/**
	 * Holds JNDI names whose lookup gave no data source. Names are added but never removed, so a
	 * listed name goes straight to the pool for the life of this instance.
	 */
	private List<String> disabledJndi = Collections.synchronizedList(new ArrayList<String>());
	private static TraceProducer tracer = ((TraceManager) MKernelIOCFactory
			.getIocContainer().getService("traceManager"))
			.createTraceProducer(DBConnectionManager.class.getName());
	/**
	 * Keyed by connection name rather than URL, so the settings of the first description seen for
	 * a name fix that pool. Access is guarded by synchronizing on the map itself.
	 */
	private Map<String, ComboPooledDataSource> dataSourceRegistry = new HashMap<String, ComboPooledDataSource>();

	@Override
	public Connection getConnection(DBConnectionMeta connMeta)
			throws DAORuntimeException {
		Connection conn = null;
		String jndi = connMeta.getJndi();
		try {
			if (!StringUtils.isEmpty(jndi)
					&& !this.disabledJndi.contains(jndi)) {
				DataSource ds = null;
				try {
					ds = ServiceLocator.getInstance().getDataSource(
							jndi);
				} catch (NamingException e) {
					tracer.logError(jndi + " is not available!");
				}
				// Both a NamingException and a null lookup disable the name. A SQLException from
				// the data source's getConnection instead falls to the outer catch and does not
				// disable it.
				if (ds == null)
					this.disabledJndi.add(jndi);
				else {
					conn = ds.getConnection();
				}
			}
			// Reached when no JNDI name is given, when it is disabled, or when its data source
			// returned no connection.
			if (conn == null) {
				ComboPooledDataSource ds;
				// The pool is looked up and made under a lock, so two threads never make two pools
				// for one name.
				synchronized (this.dataSourceRegistry) {
					ds = this.dataSourceRegistry
							.get(connMeta.getConnectionName());
					if (ds == null) {
						System
								.setProperty("jdbc.drivers", connMeta.getDriver());
						Class.forName(connMeta.getDriver());
						ds = new ComboPooledDataSource();
						ds.setDriverClass(connMeta.getDriver());
						ds.setUser(connMeta.getUserId());
						ds.setPassword(connMeta.getPwd());
						ds.setJdbcUrl(connMeta.getUrl());
						// The pool starts with 10 connections, grows by 10 up to 100 and may
						// shrink to 1. Idle connections are tested every 60 seconds and dropped
						// after 25000 seconds unused.
						ds.setMaxPoolSize(100);
						ds.setInitialPoolSize(10);
						ds.setMinPoolSize(1);
						ds.setAcquireIncrement(10);

						ds.setIdleConnectionTestPeriod(60);

						ds.setMaxIdleTime(25000);
						// No test query: c3p0 then tests an idle connection by JDBC 4's isValid,
						// which every driver answers; "select sysdate from dual" fails outside Oracle.
						ds
								.setPreferredTestQuery(null);

						ds.setTestConnectionOnCheckout(false);
						ds.setTestConnectionOnCheckin(false);
						// Acquisition is retried 30 times, 1000 ms apart, roughly 30 seconds.
						// After that c3p0 marks the data source broken, and because it stays
						// registered, later calls for that name keep failing.
						ds.setAcquireRetryAttempts(30);
						ds.setAcquireRetryDelay(1000);
						ds.setBreakAfterAcquireFailure(true);
						this.dataSourceRegistry.put(connMeta.getConnectionName(),
								ds);
					}
				}
				conn = ds.getConnection();
			}
			return conn;
		} catch (Exception e) {
			// The dialect service is looked up by the database type plus "Dialect", e.g. a type of
			// mysql gives "mysqlDialect". If it returns no cause, the stack trace is used as the
			// message.
			if (e instanceof SQLException) {
				DAODialectInterpreter daoDialect = (DAODialectInterpreter) MKernelIOCFactory
						.getIocContainer().getService(
								connMeta.getDbType() + "Dialect");
				String exceptionCause = daoDialect
						.getExceptionCaused((SQLException) e);
				if (StringUtils.isEmpty(exceptionCause)) {
					exceptionCause = ObjectUtilities.printExceptionStack(e);
				}
				tracer.logError(exceptionCause);
				throw new DAORuntimeException(exceptionCause);
			}
			// Other failures, such as a driver class that cannot be loaded, are logged and wrapped
			// unchanged.
			tracer.logError(e);
			throw new DAORuntimeException(e);
		}
	}
}

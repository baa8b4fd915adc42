/*
 * A transaction manager that defers writes to commit time. begin opens the current thread's
 * session. commit sends the statements collected in that session as one batch on a connection from
 * the connection manager, then closes the session.
 */
package evdalio.core.dao.impl.lightweight;

import java.util.List;

import evdalio.core.dao.DAOTransactionManager;
import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.impl.lightweight.utilities.LightweightSessionUtilities;
import evdalio.core.dao.meta.DBConnectionMeta;
import evdalio.core.dao.meta.JDBCBaseMeta;

public class DAOTransactionManagerLightweightImpl implements
		DAOTransactionManager {
	private LightweightDAOPersistenceFixture persistenceFixture;
	private DBConnectionMeta connectionMeta;
	private evdalio.core.dao.DBConnectionManager connectionManager;
	public static final ThreadLocal<LightweightDAOSession> session = new ThreadLocal<LightweightDAOSession>();

	public void begin() throws DAORuntimeException {
		LightweightSessionUtilities.currentSession().open();
	}

	/**
	 * commit must run on the same thread that called begin, because both go through the
	 * thread-bound current session. If batchUpdate throws, closeSession is not reached and the
	 * session stays open on this thread.
	 */
	public void commit() throws DAORuntimeException {
		LightweightDAOSession session = LightweightSessionUtilities
				.currentSession();
		List<JDBCBaseMeta> baseMetaStack = session.getBaseMetaStack();
		this.persistenceFixture.batchUpdate(baseMetaStack, this.connectionManager
				.getConnection(this.connectionMeta), this.connectionMeta
				.getDbType());
		LightweightSessionUtilities.closeSession();
	}

	public void setPersistenceFixture(LightweightDAOPersistenceFixture persistenceFixture) {
		this.persistenceFixture = persistenceFixture;
	}

	public DBConnectionMeta getConnectionMeta() {
		return this.connectionMeta;
	}

	public void setConnectionMeta(DBConnectionMeta connectionMeta) {
		this.connectionMeta = connectionMeta;
	}

	public evdalio.core.dao.DBConnectionManager getConnectionManager() {
		return this.connectionManager;
	}

	public void setConnectionManager(evdalio.core.dao.DBConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}

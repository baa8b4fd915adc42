/*
 * Checks that statements from the transactional persistence manager stay queued until commit, and
 * that the session manager opens and closes a per-thread session held by
 * LightweightSessionUtilities.
 */
package evdalio.core.dao.impl.lightweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import evdalio.core.dao.DAOSessionManager;
import evdalio.core.dao.DAOTransactionManager;
import evdalio.core.dao.PersistenceManager;
import evdalio.core.dao.impl.lightweight.utilities.LightweightSessionUtilities;
import example.Customer;

public class SessionAndTransactionTest extends DaoTestSupport {

	@Test
	public void queuedStatementsReachTheDatabaseAtCommitAndASecondTransactionWorks() {
		PersistenceManager txPersistenceManager = (PersistenceManager) container.getService("txPersistenceManager");
		DAOTransactionManager transactionManager = (DAOTransactionManager) container.getService("transactionManager");
		Customer ada = customer(1, "Ada");
		for (long id = 1; id <= 2; id++) {
			transactionManager.begin();
			// Before commit, only the previous pass's orders are present; after it, the new order
			// and its two items appear, and the second pass shows that begin works again.
			txPersistenceManager.insert(order(id, "A-" + id, ada, item(id * 10, "pen"), item(id * 10 + 1, "ink")));
			assertEquals(id - 1, values("select id from EV_ORDER").size());
			transactionManager.commit();
			assertEquals(id, values("select id from EV_ORDER").size());
			assertEquals(id * 2, values("select id from EV_ITEM").size());
		}
	}

	@Test
	public void sessionManagerOpensAndClosesThePerThreadSession() {
		DAOSessionManager sessionManager = (DAOSessionManager) container.getService("sessionManager");
		sessionManager.openSession();
		LightweightDAOSession session = LightweightSessionUtilities.session.get();
		assertNotNull(session);
		sessionManager.closeSession();
		assertNull(LightweightSessionUtilities.session.get());
		// Closing clears both the per-thread holder and the closed session's base meta stack.
		assertNull(session.getBaseMetaStack());
		sessionManager.openSession();
		// Reopening creates a new session rather than reusing the closed one.
		assertNotSame(session, LightweightSessionUtilities.session.get());
		sessionManager.closeSession();
	}
}

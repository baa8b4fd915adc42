/*
 * Keeps one LightweightDAOSession per thread, created lazily by currentSession and reused until
 * closeSession closes it.
 */
package evdalio.core.dao.impl.lightweight.utilities;

import evdalio.core.dao.exception.DAORuntimeException;
import evdalio.core.dao.impl.lightweight.LightweightDAOSession;

public class LightweightSessionUtilities {
	
    public static final ThreadLocal<LightweightDAOSession> session = new ThreadLocal<LightweightDAOSession>();
    
    public static LightweightDAOSession currentSession() throws DAORuntimeException{
    	LightweightDAOSession s = session.get();
        if (s == null) {
            s = new LightweightDAOSession();
            session.set(s);
        }
        return s;
    }
    
    public static void closeSession() throws DAORuntimeException{
    	LightweightDAOSession s = session.get();
        if (s != null) s.close();
        // Clearing the slot lets the next currentSession on this thread create a fresh session.
        session.set(null);
    }
    
}

/*
 * Implements the DAO session manager by forwarding openSession and closeSession to static calls on
 * LightweightSessionUtilities. Configuration, flush and initialisation do nothing.
 */
package evdalio.core.dao.impl.lightweight;

import evdalio.core.dao.DAOSessionManager;
import evdalio.core.dao.impl.lightweight.utilities.LightweightSessionUtilities;

public class SessionManagerLightweightImpl implements DAOSessionManager
{

    @Override
    public void openSession()
    {
        // The returned session is discarded; the call is made only for its effect.
        LightweightSessionUtilities.currentSession();
    }

    @Override
    public void closeSession()
    {
        LightweightSessionUtilities.closeSession();
    }

    @Override
    public void addConfiguration(String path)
    {

    }

    @Override
    public void flush()
    {

    }

    @Override
    public void doInit()
    {

    }
}

package evdalio.core.dao.impl.lightweight;

import evdalio.core.dao.DAOSessionManager;

public class SessionManagerLightweightImpl implements DAOSessionManager
{

    @Override
    public void openSession()
    {

    }

    @Override
    public void closeSession()
    {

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

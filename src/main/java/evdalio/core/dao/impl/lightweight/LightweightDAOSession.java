/*
 * Holds per-session state: a flag set by open and a list of JDBCBaseMeta objects, appended in push
 * order. close drops the list, so getBaseMetaStack returns null afterwards.
 */
package evdalio.core.dao.impl.lightweight;

import java.util.ArrayList;
import java.util.List;

import evdalio.core.dao.meta.JDBCBaseMeta;

public class LightweightDAOSession
{
    private boolean transactionBegun;
    private List<JDBCBaseMeta> baseMetaStack = new ArrayList<JDBCBaseMeta>();

    public LightweightDAOSession()
    {

    }

    public boolean isTransactionBegun()
    {
        return transactionBegun;
    }

    public void open()
    {
        this.transactionBegun = true;
    }

    public void pushJDBCBaseMeta(JDBCBaseMeta meta)
    {
        baseMetaStack.add(meta);
    }

    public List<JDBCBaseMeta> getBaseMetaStack()
    {
        return baseMetaStack;
    }

    public void close()
    {
        // pushJDBCBaseMeta would throw NullPointerException after this, since close leaves no list
        // to add to.
        baseMetaStack = null;
    }
}

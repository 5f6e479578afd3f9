package com.seldabex.jturbo.driver;

import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

/**
 *  A DataSource that keeps a pool of pooled connections: getConnection hands
 *  out a logical connection from an available one (creating one while fewer
 *  than maxPoolSize are in use, 0 meaning no limit), closing it puts it back.
 *  A PropertyChecker thread evicts connections idle longer than maxIdleTime
 *  and tops the pool up to minPoolSize every propertyCycle seconds.
 */
public class PoolManagerDataSource
extends ConnectionPoolDataSource
implements ConnectionEventListener
{
    volatile boolean closed = false;
    int minPoolSize = 0;
    int maxPoolSize = 0;
    int maxIdleTime = 0;
    int propertyCycle = 300;
    Vector availableConnections = new Vector ();
    Vector inUseConnections = new Vector ();
    private transient PropertyChecker checker = null;

    public void setMinPoolSize (int minPoolSize)
    {
        this.minPoolSize = minPoolSize;
    }

    public void setMaxPoolSize (int maxPoolSize)
    {
        this.maxPoolSize = maxPoolSize;
    }

    public void setMaxIdleTime (int seconds)
    {
        maxIdleTime = seconds;
        // a checker started with no idle limit waits for this
        if (checker != null)
            synchronized (checker) { checker.notify (); }
    }

    public void setPropertyCycle (int seconds)
    {
        propertyCycle = seconds;
    }

    /**  Hand out a connection from the pool, waiting while maxPoolSize are in use. */
    public synchronized java.sql.Connection getConnection ()
    throws SQLException
    {
        if (closed)
            throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The connection pool is closed");
        if (checker == null)
            checker = new PropertyChecker (this);
        while (availableConnections.isEmpty () && maxPoolSize > 0
            && inUseConnections.size () >= maxPoolSize)
        {
            try { wait (); }
            catch (InterruptedException e) { throw new SQLException (e.toString ()); }
        }
        if (availableConnections.isEmpty ())
            createPooledConnection (user, password);
        PooledConnectionImpl pc = (PooledConnectionImpl) availableConnections.lastElement ();
        availableConnections.removeElement (pc);
        inUseConnections.addElement (pc);
        return pc.getConnection ();
    }

    /* opens a pooled connection and adds it to the available ones */
    synchronized void createPooledConnection (String username, String password)
    throws SQLException
    {
        PooledConnectionImpl pc = (PooledConnectionImpl) getPooledConnection (username, password);
        pc.addConnectionEventListener (this);
        availableConnections.addElement (pc);
    }

    public synchronized void connectionClosed (ConnectionEvent event)
    {
        PooledConnectionImpl pc = (PooledConnectionImpl) event.getSource ();
        if (inUseConnections.removeElement (pc))
        {
            if (closed)
                try { pc.close (); } catch (SQLException ignore) { }
            else
                availableConnections.addElement (pc);
        }
        notifyAll ();
    }

    public synchronized void connectionErrorOccurred (ConnectionEvent event)
    {
        PooledConnectionImpl pc = (PooledConnectionImpl) event.getSource ();
        inUseConnections.removeElement (pc);
        availableConnections.removeElement (pc);
        try { pc.close (); } catch (SQLException ignore) { }
        notifyAll ();
    }

    /**  Close the available connections and stop the property checks; connections in use close when returned. */
    public synchronized void close ()
    {
        closed = true;
        for (int i = 0; i < availableConnections.size (); i++)
            try { ((PooledConnectionImpl) availableConnections.elementAt (i)).close (); }
            catch (SQLException ignore) { }
        availableConnections.removeAllElements ();
        if (checker != null)
            checker.interrupt ();
    }

    void logDebug (String msg)
    {
        debugLog (msg);
    }
}

package com.seldabex.jturbo.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 *  A PooledConnection over one physical connection. getConnection hands out a
 *  logical handle; closing the handle returns the physical connection and tells
 *  the listeners connectionClosed, a fatal (08xxx) error tells them
 *  connectionErrorOccurred.
 */
public class PooledConnectionImpl
implements PooledConnection
{
    protected java.sql.Connection physicalConnection;
    String user;
    String password;
    long creationTime = System.currentTimeMillis ();
    long lastUsedTime = creationTime;
    private Vector listeners = new Vector ();
    private Handle handle = null;

    public PooledConnectionImpl (java.sql.Connection c)
    {
        physicalConnection = c;
    }

    public java.sql.Connection getConnection ()
    throws SQLException
    {
        if (physicalConnection.isClosed ())
            throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: PooledConnection is closed");
        // a handle still open is closed without an event, the new one replaces it
        if (handle != null)
            handle.closed = true;
        handle = new Handle ();
        return (java.sql.Connection) Proxy.newProxyInstance (getClass ().getClassLoader (),
            new Class[] { java.sql.Connection.class }, handle);
    }

    public void close ()
    throws SQLException
    {
        if (handle != null)
            handle.closed = true;
        physicalConnection.close ();
    }

    public void addConnectionEventListener (ConnectionEventListener listener)
    {
        listeners.addElement (listener);
    }

    public void removeConnectionEventListener (ConnectionEventListener listener)
    {
        listeners.removeElement (listener);
    }

    private void fireEvent (SQLException e)
    {
        ConnectionEvent event = new ConnectionEvent (this, e);
        Vector v = (Vector) listeners.clone ();
        for (int i = 0; i < v.size (); i++)
        {
            if (e == null)
                ((ConnectionEventListener) v.elementAt (i)).connectionClosed (event);
            else
                ((ConnectionEventListener) v.elementAt (i)).connectionErrorOccurred (event);
        }
    }

    /* the logical connection: every call goes to the physical connection */
    private class Handle implements InvocationHandler
    {
        boolean closed = false;

        public Object invoke (Object proxy, Method m, Object[] args)
        throws Throwable
        {
            String name = m.getName ();
            if (name.equals ("isClosed"))
                return Boolean.valueOf (closed);
            if (name.equals ("close"))
            {
                if (!closed)
                {
                    closed = true;
                    lastUsedTime = System.currentTimeMillis ();
                    fireEvent (null);
                }
                return null;
            }
            if (name.equals ("equals"))
                return Boolean.valueOf (proxy == args[0]);
            if (name.equals ("hashCode"))
                return new Integer (System.identityHashCode (proxy));
            if (closed && m.getDeclaringClass () != Object.class)
                throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Connection is closed");
            try
            {
                Object r = m.invoke (physicalConnection, args);
                // a statement made here reports its fatal errors too, and this handle as its connection
                if (r instanceof java.sql.Statement)
                    r = Proxy.newProxyInstance (getClass ().getClassLoader (),
                        new Class[] { m.getReturnType () }, new Made (r, proxy));
                return r;
            }
            catch (InvocationTargetException ite)
            {
                throw fatal (ite);
            }
        }
    }

    /* a statement made through a handle */
    private class Made implements InvocationHandler
    {
        private final Object statement, handle;

        Made (Object statement, Object handle)
        {
            this.statement = statement;
            this.handle = handle;
        }

        public Object invoke (Object proxy, Method m, Object[] args)
        throws Throwable
        {
            if (m.getName ().equals ("getConnection"))
                return handle;
            if (m.getName ().equals ("equals"))
                return Boolean.valueOf (proxy == args[0]);
            try
            {
                return m.invoke (statement, args);
            }
            catch (InvocationTargetException ite)
            {
                throw fatal (ite);
            }
        }
    }

    /* tells the listeners of a fatal (08xxx) error; returns the error to throw */
    private Throwable fatal (InvocationTargetException ite)
    {
        Throwable t = ite.getTargetException ();
        if (t instanceof SQLException && ((SQLException) t).getSQLState () != null
            && ((SQLException) t).getSQLState ().startsWith ("08"))
            fireEvent ((SQLException) t);
        return t;
    }

    // -------------------------- JDBC 4.0 ----------------------------

    public void addStatementEventListener (StatementEventListener listener)
    {
    }

    public void removeStatementEventListener (StatementEventListener listener)
    {
    }
}

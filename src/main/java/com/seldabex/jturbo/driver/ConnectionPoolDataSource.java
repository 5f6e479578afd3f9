package com.seldabex.jturbo.driver;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 *  The ConnectionPoolDataSource interface supports
 *  the connection pool method of access to physical
 *  connections.
 */
public class ConnectionPoolDataSource
extends DataSource
implements javax.sql.ConnectionPoolDataSource
{
    /**  Retrieve a PooledConnection to the database. */
    public PooledConnection getPooledConnection()
    throws SQLException
    {
        // Uses the user and password stored on this DataSource, so the checks in getConnection
        // reject a null user or password.
        return getPooledConnection (user, password);
    }

    /**  Retrieve a PooledConnection to the database. */
    public PooledConnection getPooledConnection
        (String username, String password)
    throws SQLException
    {
        // The physical connection is opened, and its checks run, before the credentials are
        // recorded on the wrapper.
        PooledConnectionImpl p =
            new PooledConnectionImpl (super.getConnection (username,password));
        // save username/password used to create this connection
        p.user = username;
        p.password = password;
        return p;
    }
}

package com.seldabex.jturbo.driver;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 *  The "XADataSource" interface is a factory for XAConnection objects.
 * @see XAConnection 
 */
public final class JTXADataSource extends ConnectionPoolDataSource
                                  implements XADataSource
{
    /**  Attempt to establish a database XAConnection. 
     * @return XAConnection Attempt to establish a database connection.  
     * @NOTDOC */
    public XAConnection getXAConnection ()
    throws SQLException
    {
        // The cast holds because openConnection always builds this package's Connection. Unlike
        // getPooledConnection, the credentials are not copied onto the XA connection.
        return new JTXAConnection ((Connection)getConnection ());
    }

    /**  Attempt to establish a database connection. 
     * @param username the database user on whose behalf the connection
     *             is being made
     * @param password the user's password 
     * @return XAConnection 
     */
    public XAConnection getXAConnection (String username, String password)
    throws SQLException
    {
        // The same as the no-argument form, but the given credentials replace the stored user and
        // password.
        return new JTXAConnection ((Connection)getConnection (username, password));
    }
}

/*
 * Wraps a driver connection as a pooled connection and creates, once at construction, the single
 * XA resource tied to it that getXAResource returns.
 */
package com.seldabex.jturbo.driver;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class JTXAConnection extends PooledConnectionImpl
                            implements XAConnection
{
    private XAResource xaResource;

    public JTXAConnection (Connection c)
    throws SQLException
    {
        super (c);
        xaResource = new JTXAResource (this);
    }

    public XAResource getXAResource ()
    throws SQLException
    {
        return xaResource;
    }
}

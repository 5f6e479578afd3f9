/*
 * Rebuilds a DataSource from a JNDI Reference. getObjectInstance checks that the Reference names
 * DataSource or a subclass and creates that class with its no-argument constructor. It then copies
 * each string address into the matching setter, using get to read one address by type.
 */
package com.seldabex.jturbo.driver;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 *  The JNDI object factory named by DataSource.getReference: rebuilds the
 *  DataSource (or subclass) the Reference names from the properties it holds.
 */
public class DataSourceFactory
implements ObjectFactory
{
    public Object getObjectInstance (Object obj, Name name, Context nameCtx, Hashtable environment)
    throws Exception
    {
        // Returning null tells the naming service that this factory cannot build the object, so
        // anything but a Reference is declined rather than rejected.
        if (!(obj instanceof Reference))
            return null;
        Reference ref = (Reference) obj;
        Class c = Class.forName (ref.getClassName ());
        if (!DataSource.class.isAssignableFrom (c))
            return null;
        DataSource ds = (DataSource) c.newInstance ();
        ds.setDescription (get (ref, "description"));
        ds.setDatabaseName (get (ref, "databaseName"));
        ds.setPassword (get (ref, "password"));
        // An absent port address gives null here, and parseInt then throws NumberFormatException
        // out of getObjectInstance. The same holds for fetchSize.
        ds.setPortNumber (Integer.parseInt (get (ref, "port")));
        ds.setServerName (get (ref, "serverName"));
        ds.setUser (get (ref, "user"));
        ds.setEncoding (get (ref, "encoding"));
        ds.setLanguage (get (ref, "language"));
        // Boolean.valueOf is true only for "true" in any case, so an absent address turns the flag
        // off.
        ds.setSp (Boolean.valueOf (get (ref, "sp")).booleanValue ());
        ds.setSql70 (Boolean.valueOf (get (ref, "sql70")).booleanValue ());
        ds.setAppName (get (ref, "appName"));
        ds.setClientHost (get (ref, "clientHost"));
        ds.setFetchSize (Integer.parseInt (get (ref, "fetchSize")));
        return ds;
    }

    private static String get (Reference ref, String addrType)
    {
        RefAddr addr = ref.get (addrType);
        return addr == null ? null : (String) addr.getContent ();
    }
}

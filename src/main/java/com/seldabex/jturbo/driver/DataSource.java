/*
 * Holds connection settings as bean properties and turns them into the Properties set that the
 * inherited Driver connection code reads. getConnection checks the required settings, copies them
 * under keys such as host, port, database, user and password, and passes them to
 * connectWithTimeout with this object's own login timeout rather than the DriverManager one.
 * getReference exports the same settings as string addresses for JNDI, naming a factory class by
 * string. Because debugLog is overridden, the driver's debug line for a new connection goes to
 * this object's log writer instead of DriverManager.
 */
package com.seldabex.jturbo.driver;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 *  The DataSource interface provides an alternative to 
 *  the java.sql.DriverManager facility for getting physical
 *  connections. 
 */
public class DataSource
extends Driver
implements javax.sql.DataSource, Referenceable, Serializable
{
    // resides in JNDI
    private String description = null;
    private String databaseName = null;
    /**
     * Protected so subclasses can read it; the no-argument connection methods here and in
     * ConnectionPoolDataSource pass this and user as the credentials.
     */
    protected String password = null;
    /**
     * Sent to the driver as the string property port, so 1433 becomes "1433".
     */
    private int portNumber = 1433;
    private String serverName = null;
    protected String user = null;
    private String language = null;
    private String encoding = null; 
    /**
     * This flag and sql70 reach the driver as the strings "true" or "false"; sp starts false and
     * sql70 true.
     */
    private boolean sp = false; 
    private boolean sql70 = true; 
    private String appName = null; 
    private String clientHost = null; 
    /**
     * Sent as the fetchSize property string, "100" unless changed.
     */
    private int fetchSize = 100;

    // does not reside in JNDI
    private int loginTimeout = 0;
    /**
     * Transient, so a deserialized copy starts with no writer and debugLog prints nothing until
     * one is set.
     */
    private transient PrintWriter logWriter = null;

    public String getDescription ()
    {
        return description;
    }

    public String getDatabaseName ()
    {
        return databaseName;
    }

    public String getPassword ()
    {
        return password; 
    }

    public int getPortNumber ()
    {
        return portNumber;
    }

    public String getServerName ()
    {
        return serverName;
    }

    public String getUser ()
    {
        return user;
    }

    public String getEncoding ()
    {
        return encoding;
    }

    public String getLanguage ()
    {
        return language;
    }

    public boolean getSp ()
    {
        return sp;
    }

    public boolean getSql70 ()
    {
        return sql70;
    }

    public String getAppName ()
    {
        return appName;
    }

    public String getClientHost ()
    {
        return clientHost;
    }

    public int getFetchSize ()
    {
        return fetchSize;
    }

    public void setDescription (String description)
    {
        this.description = description;
    }

    public void setDatabaseName (String databaseName)
    {
        this.databaseName = databaseName;
    }

    public void setPassword (String password)
    {
        this.password = password; 
    }

    public void setPortNumber (int portNumber)
    {
        this.portNumber = portNumber;
    }

    public void setServerName (String serverName)
    {
        this.serverName = serverName;
    }

    public void setUser (String user)
    {
        this.user = user;
    }

    public void setLanguage (String language)
    {
        this.language = language;
    }

    public void setEncoding (String encoding)
    {
        this.encoding = encoding;
    }

    public void setSp (boolean b)
    {
        sp = b; 
    }

    public void setSql70 (boolean b)
    {
        sql70 = b;
    }

    public void setAppName (String appName)
    {
        this.appName = appName;
    }

    public void setClientHost (String clientHost)
    {
        this.clientHost = clientHost;
    }

    public void setFetchSize (int fetchSize)
    {
        this.fetchSize = fetchSize;
    }

    /**  Attempt to establish a database connection. */
    public java.sql.Connection getConnection ()
    throws SQLException
    {
        // Uses the stored fields, so a data source whose user was never set fails the user check
        // in the overload below.
        return getConnection (user, password);
    }

    /**  Attempt to establish a database connection. 
     * @param username the database user 
     * @param password the user's password 
     * @return connection 
     */
    public java.sql.Connection getConnection
        (String username, String password)
    throws SQLException
    {
        Properties props = new Properties ();

        // Each required value is checked before building props because Properties, a Hashtable,
        // throws NullPointerException on a null value; the user must also be non-empty, while an
        // empty password passes.
        if (serverName == null)
            throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: A serverName must be specifed");

        if (databaseName == null)
            throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: A databaseName must be specifed");

        if (username == null || username.length () == 0)
            throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: A user must be specifed");

        if (password == null)
            throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: A password must be specifed");

        // send db connection parms to driver 
        props.put ("host", getServerName ()); 
        props.put ("port", Integer.toString (getPortNumber ())); 
        props.put ("database", getDatabaseName ()); 
        props.put ("user", username); 
        props.put ("password", password); 
        props.put ("sp", new Boolean (getSp ()).toString ());
        props.put ("sql70", new Boolean (getSql70 ()).toString ()); 
        props.put ("fetchSize", Integer.toString (getFetchSize ())); 

        // Optional settings are added only when set, for the same null-value reason; the encoding
        // travels under the key charset.
        if (encoding != null)
            props.put ("charset", encoding); 

        if (appName != null)
            props.put ("appname", appName); 

        if (clientHost != null)
            props.put ("clientHost", clientHost); 

        if (language != null)
            props.put ("language", language); 

        // The username and password arguments, not the fields, are what reach the driver.
        return getConnection (props);
    }

    /**  Set the maximum time, in seconds, that this datasource
        will wait while attempting to connect to a database.  */
    public void setLoginTimeout (int seconds)
    throws SQLException
    {
        // Seconds; 0 means no timeout, while for example 5 becomes a 5000 ms wait for the connect
        // thread and a 5000 ms socket read timeout in connectWithTimeout.
        loginTimeout = seconds;
    }

    /**  Get the maximum time, in seconds, that this datasource
        can wait while attempting to connect to a database.  */
    public int getLoginTimeout ()
    throws SQLException
    {
        return loginTimeout;
    }

    /**  Set the PrintWriter used to log data source activities.  */
    public void setLogWriter (PrintWriter out)
    throws SQLException
    {
        logWriter = out;
    }

    public PrintWriter getLogWriter ()
    throws SQLException
    {
        return logWriter;
    }

    /**  Assign PrintWriter to be used to log data source activities. 
     * @param newLogger PrintWriter to use to log data source activities.  
     * @NOTDOC */
    public void assignLogWriter (PrintWriter newLogger)
    throws SQLException
    {
        this.setLogWriter (newLogger);
    }

    /**  Return PrintWriter used to log driver activities. 
     * @return PrintWriter used to log driver activities.  
     * @NOTDOC */
    public PrintWriter fetchLogWriter ()
    throws SQLException
    {
        return this.getLogWriter ();
    }

    /* get connection to datasource */
    private synchronized java.sql.Connection getConnection (Properties props)
    throws SQLException 
    {
        // jdbc:JTurbo:xx is exactly as long as the prefix jdbc:JTurbo: plus two, so parseUrl finds
        // nothing after it and returns props unchanged; the host and port set above are then what
        // the socket opens to. The method is synchronized, and so is connectWithTimeout, so calls
        // on one instance run one at a time.
        try
        {
            // use connectWithTimeout instead of our 'connect' override
            // which calls DriverManager.getLoginTimeout
            return connectWithTimeout ("jdbc:JTurbo:xx", props, loginTimeout);
        }
        catch (Exception e)
        {
            // Any failure, including an SQLException from the driver, is rewrapped here with only
            // its message text.
            throw new SQLException (e.getMessage());
        }
    }

    /**  Retrieve non-transient, serializable Reference object
        required by JNDI. */
    public Reference getReference ()
    throws NamingException
    {
        // getClass rather than a fixed name, so a subclass instance records its own class name in
        // the reference.
        Reference ref =
            new Reference (getClass().getName (),
                "com.seldabex.jturbo.driver.DataSourceFactory", null);
        ref.add (new StringRefAddr ("description", getDescription ()));
        ref.add (new StringRefAddr ("databaseName", getDatabaseName ()));
        // Keys here differ in places from the connection properties: the port is stored as port,
        // and the encoding as encoding rather than charset.
        ref.add (new StringRefAddr ("password", getPassword ()));
        ref.add (new StringRefAddr ("port",
            Integer.toString (getPortNumber ())));
        ref.add (new StringRefAddr ("serverName", getServerName ()));
        ref.add (new StringRefAddr ("user", getUser ()));
        ref.add (new StringRefAddr ("encoding", getEncoding()));     
        ref.add (new StringRefAddr ("language", getLanguage()));     
        ref.add (new StringRefAddr ("sp", 
            new Boolean (getSp ()).toString ())); 
        ref.add (new StringRefAddr ("sql70", 
            new Boolean (getSql70 ()).toString ()));    
        ref.add (new StringRefAddr ("appName", getAppName ()));     
        ref.add (new StringRefAddr ("clientHost", getClientHost ())); 
        ref.add (new StringRefAddr ("fetchSize", 
            Integer.toString (getFetchSize ())));
        return ref;
    }

    /* non-javadoc:
     * @return the URL for this DataSource.
     */
    public String getURL ()
    {
        StringBuffer sb = new StringBuffer ("jdbc:JTurbo://");
        sb.append (getServerName ()).append (":").append (getPortNumber ());
        sb.append ("/").append (getDatabaseName ());
        return sb.toString ();
    }

    // driver version numbers as bytes
    public byte getMajorVersionByte ()
    {
        // The narrowing cast keeps only the low eight bits of the version number.
        return (byte) DriverVersion.getMajor();
    }

    public byte getMinorVersionByte ()
    {
        return (byte) DriverVersion.getMinor();
    }

    public void debugLog (String msg)
    {
        // Reading the field once means a writer replaced by setLogWriter between the check and the
        // print cannot swap in a null.
        PrintWriter out = logWriter;
        if (out != null)
        {
            out.println (msg);
            out.flush ();
        }
    }

    // -------------------------- JDBC 4.0 ----------------------------

    public <T> T unwrap (Class<T> iface)
    throws SQLException
    {
        // Only this object itself is offered; nothing inside it is unwrapped.
        if (iface.isInstance (this)) return iface.cast (this);
        throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Not a wrapper for " + iface.getName ());
    }

    public boolean isWrapperFor (Class<?> iface)
    throws SQLException
    {
        return iface.isInstance (this);
    }
}

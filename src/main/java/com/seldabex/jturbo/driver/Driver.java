package com.seldabex.jturbo.driver;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *  The JTurbo driver implementation.<P>
 */
public class Driver
    implements java.sql.Driver, Runnable
{
    /**
     * Set once by the static initializer. It stays null if the local host lookup fails.
     */
    static public String localHostAddress = null;
    static private String licenseKey = null;
    /** Flags that CursorResultSet, JTurboConnection and PreparedStatementImpl test; false unless set. */
    public static boolean MSSQL7, alternateFlow, debugFlag;
    private String urlPrefix = "jdbc:JTurbo:";
    /**
     * This prefix begins with urlPrefix, so every caller that chooses a parser must test it before
     * the plain prefix.
     */
    private String altUrlPrefix = "jdbc:JTurbo:alt:";
    private String defaultPort = "1433";
    private String host;
    private int port;
    /**
     * Written only on the helper Driver that run() executes on the connect thread.
     */
    private Throwable connectError = null;
    private Socket socket = null;

    static {
        // Examples: "1.3.1" gives major 1 and minor 3, which warns. "1.8.0_292" gives 1 and 8, and
        // "11.0.2" gives 11 and 0. Neither warns.
        try
        {
            // check the java version
            String javaVersion = System.getProperty ("java.version");
            if (javaVersion != null)
            {
                String major = null, minor = null;

                // find the first period
                int firstPeriod = javaVersion.indexOf ('.');
                if (firstPeriod != -1)
                {
                    // get the 1st number
                    major = javaVersion.substring (0, firstPeriod);
                    // start 2nd search after 1st period
                    firstPeriod += 1;
                    // find the second period
                    int secondPeriod = javaVersion.indexOf ('.', firstPeriod);
                    if (secondPeriod != -1)
                    {
                        // get the 2nd number
                        minor = javaVersion.substring (firstPeriod, secondPeriod);
                    }
                    // if no 2nd period
                    else if (firstPeriod < javaVersion.length ())
                    {
                        // get the 2nd number
                        minor = javaVersion.substring (firstPeriod);
                    }
                }

                // A version with no period, such as "17", or with a part that does not parse, such
                // as "1.4beta", keeps -1 and never warns.
                int majorInt = -1, minorInt = -1;

                if (major != null)
                    try { majorInt = Integer.parseInt (major); }
                    catch (Throwable t) { }

                if (minor != null)
                    try { minorInt = Integer.parseInt (minor); }
                    catch (Throwable t) { }

                if (majorInt != -1 && minorInt != -1 &&
                    (majorInt < 1 || (majorInt == 1 && minorInt < 4)))
                    {
                        System.out.println ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]" +
                            ": WARNING - must be used with JVM 1.4 or greater");
                    }
            }
        }
        catch (Throwable t) { t.printStackTrace (); }

        try
        {
            // Each step has its own try, so a failed version check or host lookup does not stop
            // registration.
            DriverManager.registerDriver (new Driver ());
        }
        catch (Throwable t) { t.printStackTrace (); }

        try
        {
            localHostAddress =
                InetAddress.getLocalHost ().getHostAddress ();
        }
        catch (Throwable t) { t.printStackTrace (); }
    }

    /**  Set the license key.
        @param key the license key */
    public static void setLicenseKey (String key)
    {
        licenseKey = key;
    }

    /**  Return the licenseKey. 
        @return the licenseKey.
        @NOTDOC */
    public static String getLicenseKey ()
    {
        return licenseKey;
    }

    /**  Attempt to make a database connection. */
    public synchronized java.sql.Connection connect (String url, Properties clientProps)
    throws SQLException
    {
        // Synchronized because connectWithTimeout writes the host and port fields of this
        // instance. As a result, connects through the registered driver run one at a time,
        // including the wait.
        return connectWithTimeout (url, clientProps, DriverManager.getLoginTimeout ());
    }

    /* this connect method called by connect and
        datasource.getConnect methods ... 
       note: DataSource.getConnect does NOT call DriverManager.getLoginTimeout () 
             for its int argument (loginTimeout)
    */
    protected synchronized java.sql.Connection connectWithTimeout (String url,
        Properties clientProps, int loginTimeout)
    throws SQLException
    {
        // Seconds to milliseconds, so 15 becomes 15000. Above 2147483 seconds the product
        // overflows to a negative value. That skips the timed path, then setSoTimeout rejects it,
        // which surfaces as a 08S01 failure.
        int loginTimeoutInMillis = loginTimeout * 1000; 
        try
        {
            Properties props = null;

            // get properties based on whether URL is specifed
            // in regular JTurbo format or in alt JTurbo format
            if (url.startsWith (altUrlPrefix))
                props = parseAltUrl (url, clientProps);
            else
                props = parseUrl (url, clientProps);

            // A null return tells DriverManager the URL belongs to another driver, as JDBC
            // requires.
            if (props == null)
                return null;

            // get host and port from parsed properties
            host = props.getProperty ("host");
            // A non-numeric port throws NumberFormatException here, which is reported below as a
            // 08S01 Communication Link Failure.
            port = (new Integer (props.getProperty ("port"))).intValue ();

            // create socket 
            Socket socket = null; 
            if (loginTimeoutInMillis > 0)
            {
                // use another Driver object to run in a separate thread 
                Driver d = new Driver (); 
                d.host = host; 
                d.port = port;

                // run on another thread
                Thread t = new Thread (d);
                t.start ();
                // join returns as soon as the helper finishes, or after the timeout at most.
                t.join (loginTimeoutInMillis);

                // A connect error is checked before the socket, and its message is passed on
                // without an SQLState.
                if (d.connectError != null)
                    throw new SQLException (
                        d.connectError.getMessage ());

                // get socket
                socket = d.socket; 

                // if we timed out before socket created ...
                if (socket == null)
                {
                    // then stop the thread
                    t.stop ();
                    // HYT00 is the SQLSTATE for a timeout, which is distinct from the 08S01 used
                    // for link failures.
                    throw new SQLException (
                        "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Timeout expired", "HYT00");
                }
            }
            else 
                // loginTimeoutInMillis is 0, no timeout 
                socket = new Socket (host, port); 

            // set read, or connect, timeout  
            socket.setSoTimeout (loginTimeoutInMillis);
            // The same millisecond value bounds every later socket read. 0 lets reads block
            // indefinitely.
            return openConnection (url, props, clientProps, socket);
        }
        catch (SQLException sqle)
        {
            // SQLExceptions pass through unchanged so their SQLState is kept. Anything else
            // becomes 08S01.
            throw sqle;
        }
        catch (Exception e)
        {
            throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " +
                "Communication Link Failure. " + e.getMessage (), "08S01");
        }
    }

    private synchronized java.sql.Connection openConnection
        (String url, Properties props, Properties clientProps, Socket socket)
    throws SQLException
    {
        try
        {
            // code to display 'props' in a nice format to the debug log
            if (props == null)
                throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " +
                    "Improper Driver URL Specified");

            // Produces, for example, "host=srv,port=1433,password=****", with keys in hash table
            // order.
            StringBuffer sb = new StringBuffer ();
            Enumeration keys = props.keys ();

            while (keys.hasMoreElements ())
            {
                String key = (String) keys.nextElement ();
                String value = props.getProperty (key);

                // keep the password out of the log
                if (key.equals ("password"))
                    value = "****";

                if (keys.hasMoreElements ())
                    sb.append (key + "=" + value + ",");
                else
                    sb.append (key + "=" + value);
            }

            debugLog ("[JTurbo 3.0.2p11 JDBC 3.0 Driver] " +
                "DEBUG: Creating connection [" + sb + "]");

            // handle case where props contains no uid key,value
            String uid = props.getProperty ("user");
            if (uid != null)
            {
                if (uid.length () == 0)
                {
                    throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " +
                        "Cannot specify an empty string for the username in the URL");
                }
            }
            else
            {
                // get user from client props
                uid = clientProps.getProperty ("user");
                if (uid == null)
                {
                    throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " +
                        "Need to specify a username");
                }
                else if (uid.length() == 0)
                {
                    throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " +
                        "Cannot specify an empty string for the username");
                }
                // put user in props
                props.put ("user", uid);
            }

            // handle case where url contains no password key,value
            if (props.getProperty ("password") == null)
            {
                // get password from client props
                String pwd = clientProps.getProperty ("password");
                // Only a missing password is rejected, so an empty one is allowed.
                if (pwd == null)
                {
                    throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " +
                        "Need to specify a password");
                }
                // add password to props
                props.put ("password", pwd);
            }

            com.seldabex.jturbo.driver.Connection connection =
                new com.seldabex.jturbo.driver.Connection (socket, props, this);
            connection.setUrl (url);

            return connection;
        }
        catch (SQLException sqle)
        {
            throw sqle;
        }
        catch (NumberFormatException nfe)
        {
            throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " +
                "NumberFormatException converting port number");
        }
        catch (Exception e)
        {
            throw new SQLException (e.getMessage ());
        }
    }

    protected String getUrlPrefix ()
    {
        return urlPrefix;
    }

    protected String getDefaultPort ()
    {
        return defaultPort;
    }

    private boolean isAcceptedUrl (String url)
    {
        // allow any prefix
        return true;
    }

    /** parse a Url in the format below :
        host     the ip address or name of the database server
        port     the port number where the database server is listening
                 if not specified, we default to 1433, the SQL Server default
        database the database to apply the query against
        key/value pairs to pass as options to the server */
    protected Properties parseUrl (String url, Properties clientProps)
    {
        // The caller's Properties object is filled in place and returned, so connect adds host,
        // port and database to it.
        Properties props = clientProps;     

        try
        {
            int hostIndex = 0;
            if (url.startsWith (getUrlPrefix ()))
                // make hostIndex point to host name or IP address.
                hostIndex = getUrlPrefix ().length () + 2;
            else
                return null;

            // get part after prefix
            String dataSource = url.substring (hostIndex);

            // use '/:' as a delimiter for finding the host, port, and database
            StringTokenizer tokenizer = new StringTokenizer (dataSource, "/:", true);
            // Nothing after the prefix returns props untouched, with no host added. DataSource
            // relies on this.
            if (!tokenizer.hasMoreTokens ())
                return clientProps;

            // declare vars to hold dataSource
            String host = null;
            String database = null;
            String portNumber = getDefaultPort ();

            // get host from first token
            host = tokenizer.nextToken ();

            // be flexible about separator(s) before port
            String token = tokenizer.nextToken ();

            if (token.equals (":"))
            {
                // next is port
                portNumber = tokenizer.nextToken ();

                // get next token
                token = tokenizer.nextToken ();
            }

            if (token.equals ("/"))
            {
                // then get database
                database = tokenizer.nextToken ();
            }

            // loop through params
            while (tokenizer.hasMoreTokens ())
            {
                // next token is param separator
                if (tokenizer.nextToken ().equals ("/"))
                {
                    // next is key=value param
                    String key_value = tokenizer.nextToken ();

                    // split key_value on equal sign
                    StringTokenizer keytok = new StringTokenizer (key_value, "=");
                    String key = keytok.nextToken ();
                    // value may be empty so it can't be a token
                    String value = "";
                    if (keytok.hasMoreTokens ())
                        value = keytok.nextToken ();
                    props.put (key, value);
                }
            }

            if (host != null)
            {
                props.put ("host", host);
                props.put ("port", portNumber);
                props.put ("database", database);
            }
            else
                props = null;
        }
        catch (NoSuchElementException nsee)
        {
            props = null;
        }

        return props;
    }

    /** parse a Url in the alternate format
        host:port?key=value&key=value */
    protected Properties parseAltUrl (String url, Properties clientProps)
    {
        // The caller's object is filled and returned here too. No database key is set, so a
        // database can only arrive as a parameter.
        Properties props = clientProps;    

        if (! url.startsWith (altUrlPrefix))
        {
            return null;
        }

        try
        {
            // make hostIndex point to host name or IP address.
            int hostIndex = altUrlPrefix.length () + 2;

            // get part after prefix
            String dataSource = url.substring (hostIndex);

            // use :?& as a delimiter for finding the host, port, and params
            StringTokenizer tokenizer = 
                new StringTokenizer (dataSource, ":?&", true);
            if (!tokenizer.hasMoreTokens ())
                return clientProps ;

            String host = null, token = null;
            String portNumber = getDefaultPort (); 

            // get host from first token 
            host = tokenizer.nextToken ();

            // be flexible about separator(s) before port 
            token = tokenizer.nextToken (); 

            // As in parseUrl, "srv" and "srv:1500" with nothing after them throw and are rejected.
            // "srv?" is accepted with port 1433.
            if (token.equals (":"))
            {
                // next is port
                portNumber = tokenizer.nextToken ();

                // get next token
                token = tokenizer.nextToken ();
            }
            if (token.equals ("?"))
                // loop through params
                while (tokenizer.hasMoreTokens ())
                {
                    // next is key=value param
                    String key_value = tokenizer.nextToken ();

                    // split key_value on equal sign
                    StringTokenizer keytok = new StringTokenizer (key_value, "=");
                    String key = keytok.nextToken ();
                    // value may be empty so it can't be a token
                    String value = "";   
                    if (keytok.hasMoreTokens ())
                        value = keytok.nextToken (); 
                    props.put (key,value);

                    // Any separator other than "&", including a ":" inside a value, ends parsing,
                    // and the rest of the URL is ignored.
                    if (! tokenizer.hasMoreTokens ())
                        break;

                    // next token is param separator; stop unless it is &
                    if (! tokenizer.nextToken ().equals ("&"))
                        break;
                }

            if (host != null)
            {
                props.put ("host", host);
                props.put ("port", portNumber);
            }
            else
                props = null;
        }
        catch (NoSuchElementException nsee)
        {
            props = null;
        }

        return props;
    }

    /** Returns true if the driver thinks that it can open a connection
        to the given URL */
    public boolean acceptsURL (String url)
    throws SQLException
    {
        boolean found;

        // Fresh Properties keep the check from touching caller state. The plain prefix with any
        // two characters and nothing else is accepted.
        found = parseUrl (url, new Properties ()) != null;
        if (found == false)
        {
            found = parseAltUrl (url, new Properties ()) != null;
        }
        return found;
    }

    /** The getPropertyInfo method is intended to allow a generic GUI tool
        to discover what properties it should prompt a human for in order
        to get enough information to connect to the database */
    public DriverPropertyInfo[] getPropertyInfo (String url,
        Properties defaults)
    throws SQLException
    {
        // The array size must match the twelve entries filled below, indexes 0 through 11.
        DriverPropertyInfo[] propertyInfo = new DriverPropertyInfo[12];
        // The parsers fill this object in place, so the caller's defaults gain host, port and any
        // URL parameters.
        Properties props = defaults;

        if (props == null)
            props = new Properties ();

        Properties parsedProps = null;
        if (url.startsWith (altUrlPrefix))
            parsedProps = parseAltUrl (url, props);
        else
            parsedProps = parseUrl (url, props);

        // A URL this driver cannot parse throws here rather than returning an empty array.
        if (parsedProps == null)
            throw new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " +
                "This is not the correct driver for URL: " + url);

        try
        {
            DriverPropertyInfo dp;

            dp = new DriverPropertyInfo ("user", parsedProps.getProperty ("user"));
            dp.choices = null;
            dp.description = "the user's account name";
            dp.required = true;
            propertyInfo[0] = dp;

            dp = new DriverPropertyInfo ("password", parsedProps.getProperty ("password"));
            dp.choices = null;
            dp.description = "the user's database password";
            dp.required = true;
            propertyInfo[1] = dp;

            dp = new DriverPropertyInfo ("host", parsedProps.getProperty ("host"));
            dp.choices = null;
            dp.description = "the database server name";
            dp.required = true;
            propertyInfo[2] = dp;

            dp = new DriverPropertyInfo ("port", parsedProps.getProperty ("port"));
            dp.choices = null;
            dp.description = "the port number where a server is listening for requests";
            dp.required = false;
            propertyInfo[3] = dp;

            dp = new DriverPropertyInfo ("database", parsedProps.getProperty ("database"));
            dp.choices = null;
            dp.description = "the name of a particular database on a server";
            dp.required = false;
            propertyInfo[4] = dp;

            dp = new DriverPropertyInfo ("language", parsedProps.getProperty ("language"));
            dp.choices = null;
            dp.description = "the default language to be used by the driver";
            dp.required = false;
            propertyInfo[5] = dp;

            dp = new DriverPropertyInfo ("charset", parsedProps.getProperty ("charset"));
            dp.choices = null;
            dp.description = "the encoding to use";
            dp.required = false;
            propertyInfo[6] = dp;

            dp = new DriverPropertyInfo ("sp", parsedProps.getProperty ("sp"));
            dp.choices = new String[]
                {
                    "true", "false",
                };
            dp.description = "set to true to create temporary stored procedures for PreparedStatements";
            dp.required = false;
            propertyInfo[7] = dp;

            dp = new DriverPropertyInfo ("sql70", parsedProps.getProperty ("sql70"));
            dp.choices = new String[]
                {
                    "true", "false",
                };
            dp.description = "set to true if SQL Server is version 7.0 or greater";
            dp.required = false;
            propertyInfo[8] = dp;

            dp = new DriverPropertyInfo ("fetchSize", parsedProps.getProperty ("fetchSize"));
            dp.choices = null;
            dp.description = "the default fetch size for result sets created by this connection";
            dp.required = false;
            propertyInfo[9] = dp;

            dp = new DriverPropertyInfo ("appname", parsedProps.getProperty ("appname"));
            dp.choices = null;
            dp.description = "the program name which appears in sysprocesses";
            dp.required = false;
            propertyInfo[10] = dp;

            dp = new DriverPropertyInfo ("clientHost", parsedProps.getProperty ("clientHost"));
            dp.choices = null;
            dp.description = "the host name which appears in sysprocesses";
            dp.required = false;
            propertyInfo[11] = dp;

            return propertyInfo;
        }
        catch (Exception e)
        {
            throw new SQLException (e.getMessage ());
        }
    }

    /** Get the Driver's major version number */
    public int getMajorVersion ()
    {
        return DriverVersion.getMajor();
    }

    /** Get the Driver's minor version number */
    public int getMinorVersion ()
    {
        return DriverVersion.getMinor();
    }

    /** Report whether the Driver is a genuine JDBC Compliant(tm) driver
        @return true */
    public boolean jdbcCompliant ()
    {
        return true;
    }

    /**  Wrap a Throwable in an SQLException carrying the driver prefix. */
    protected static SQLException toSqlException (Throwable t)
    {
        if (t instanceof SQLException)
            return (SQLException) t;

        String msg = t.getMessage ();

        // Short or missing messages are replaced by toString, which adds the class name. For
        // example, a ConnectException whose message is "Connection refused" (18 characters)
        // becomes "java.net.ConnectException: Connection refused".
        if (msg == null || msg.length () < 20)
            msg = t.toString ();

        return new SQLException ("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + msg);
    }

    /**
     * Runs on the helper thread. The result is left in socket or connectError for the caller to
     * read after join.
     */
    public void run ()
    {
        // Does nothing when no host is set, so running a freshly built Driver has no effect.
        if (host != null)
        {
            try
            {
                this.socket = new Socket (host, port);
            }
            catch (Throwable t)
            {
                connectError = t; 
            }
        }
    }

    public void debugLog (String msg)
    {
        // The base driver logs through DriverManager. DataSource overrides this to use its own
        // writer.
        DriverManager.println (msg);
    }

    public java.util.logging.Logger getParentLogger () throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException ();
    }
} // Driver

/*
 * Implements a JDBC connection over a TDS session to SQL Server or a JTurbo Server. The
 * constructor checks the license through static state shared by every connection, reads host,
 * port, charset and flags from the properties, and opens a TdsConnection with setup SQL for
 * isolation and implicit transactions. It then checks the server type and version against the
 * sql70, sp and language settings, sets session options and, under a limited license, counts the
 * driver's sessions on the server. Transaction control, isolation, holdability, catalog and
 * savepoints are done by running short T-SQL batches through a short-lived JTurboStatement.
 * translateSql rewrites JDBC escape sequences and sets a statement's forceCursor flag when it sees
 * "for update", toBytes encodes strings for the wire, and a small procedure cache holds
 * CachedStatement objects.
 */
package com.seldabex.jturbo.driver;

import com.seldabex.jturbo.packets.Packet;
import com.seldabex.jturbo.tds.TdsConnection;
import com.seldabex.jturbo.tds.TdsException;
import com.seldabex.license.LicenseDecoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Extends the package's own Connection class and also implements java.sql.Connection; because both
 * share the simple name, the superclass is written with its full package name.
 */
public class JTurboConnection extends com.seldabex.jturbo.driver.Connection implements Connection {

  /**
   * Connection limit recorded for license types 1 and 2. Whenever maxConnections is below it, the
   * constructor puts the appname property and counts existing sessions on the server.
   */
  private static final int FULL_LICENSE_LIMIT = 1350;

  /**
   * Lower-case pattern matched one character at a time by translateSql. Input characters are
   * lowered before comparing, so FOR UPDATE and For Update match, but only with exactly one space
   * between the two words.
   */
  private static final char[] FOR_UPDATE_CHARS = {'f', 'o', 'r', ' ', 'u', 'p', 'd', 'a', 't', 'e'};

  // For use by other classes within this package
  static final byte[] SEQUENCE_1 = {0, 0, 0x26, 4, 0};
  static final byte[] SEQUENCE_2 = {0, 1, 0x26, 4, 0};
  static final byte[] SEQUENCE_3 = {0, 0, 0x26, 4, 0};
  static final byte[] SEQUENCE_4 = {0, 0, 0x27, 0, 0};
  static final byte[] SEQUENCE_5 = {0, 0, 0x6f, 8, 0};
  static final byte[] SEQUENCE_6 = {0, 0, 0x2d, 0, 0};

  /**
   * Static, so shared by every connection made through this class. Once a type 2 key sets it,
   * later constructors skip checkLicense; other key types leave it false and are checked again,
   * expiry included, on each new connection.
   */
  private static boolean licenseChecked = false;
  /**
   * Starts at -1, which is below FULL_LICENSE_LIMIT, and is set by checkLicense to either
   * FULL_LICENSE_LIMIT or 5.
   */
  private static int maxConnections = -1;
  /**
   * While true, the license message in checkLicense is not written again, so it appears in the
   * debug log at most once.
   */
  private static boolean infoShown = false;

  /**
   * The same object is passed on to TdsConnection, after the constructor has added appname for a
   * limited license.
   */
  public Properties properties;

  /**
   * When true, toBytes writes two bytes per character. The constructor refuses the connection
   * unless this agrees with the server's major version: 7 or above for true, 6 or below for false.
   */
  public boolean sql70 = true;
  /**
   * True only when a charset property was given and passed the encoding test in the constructor;
   * toBytes then encodes with charset instead of the one-byte copy.
   */
  public boolean useCharsetConversion;
  public String charset;
  public int packetSize = 512;
  /**
   * Set from the database property only for a JTurbo Server, and later by setCatalog after its use
   * statement succeeds.
   */
  public String catalog;
  public String language = "us_english";
  public byte[] scratchBytes = new byte[0];
  String host;
  int port = -1;
  String currentUser;

  SQLWarning warnings;
  boolean readOnly = false;
  TdsConnection tds;
  JTurboDatabaseMetaData metaData;
  Vector openStatements;
  boolean autoCommit = true;
  /**
   * The default is the level written into the setup SQL at login, so setTransactionIsolation sends
   * nothing until the level actually changes.
   */
  int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
  boolean closed;
  boolean useSp;
  boolean isJTurboServer;
  String serverProduct;
  int serverVersionMajor;
  int serverVersionMinor;
  int serverVersionRevision;
  /**
   * Connection-wide setting. The create and prepare methods that take a holdability refuse any
   * value other than this one.
   */
  private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

  /**
   * Every statement made by the create and prepare methods is added here so close() can close it;
   * the JTurboStatement overload of unregisterStatement removes entries.
   */
  private Vector statements = new Vector();
  /**
   * While true, setAutoCommit(true), commit, both rollbacks and both setSavepoint methods throw
   * instead of running.
   */
  private boolean inDistributedTransaction = false;
  /**
   * Zero, the default, turns the procedure cache off: cacheProcedure stores nothing, and both
   * lookups report a miss without scanning.
   */
  private int procedureCacheSize = 0;
  private Vector procedureCache = new Vector();
  /**
   * Overwritten in the constructor by the fetchSize property, which also defaults to 100.
   */
  private int fetchSize = 100;

  /**
   * Savepoints in creation order, oldest first. A rollback to one savepoint releases it and every
   * newer one, and a full rollback or close releases them all.
   */
  private Vector savepoints = new Vector();
  private Driver driver = null;

  
  /**
   * The license check comes first because its result decides whether appname is put into the
   * properties that TdsConnection receives. The server and version checks need the values
   * TdsConnection read during login.
   */
  public JTurboConnection(Socket s, Properties properties, Driver driver) 
      throws Exception {

    boolean debugFlag = Driver.debugFlag;
    // Assigned before checkLicense runs, because the license messages are logged through this
    // driver.
    this.driver = driver;

    if ( !licenseChecked ) {
      checkLicense();
    }
    // Under a limited license the driver's program name is sent as appname, the same string the
    // sysprocesses count further down searches for.
    if ( maxConnections < FULL_LICENSE_LIMIT ) {
      properties.put( "appname", "JTurbo 3.0 JDBC 3.0 Driver" );
    }
    this.properties = properties;
    // Boolean parsing treats anything other than "true", in any case, as false, so a misspelled
    // value turns the option off.
    sql70 = new Boolean( properties.getProperty( "sql70", "true" ) ).booleanValue();
    useSp = new Boolean( properties.getProperty( "sp", "false" ) ).booleanValue();


    host = properties.getProperty( "host" );
    // port has no default. A missing value gives a NumberFormatException, which is thrown before
    // the try block and so reaches the caller without being wrapped.
    port = new Integer( properties.getProperty( "port" ) ).intValue();
    charset = properties.getProperty( "charset" );
    fetchSize = new Integer( properties.getProperty( "fetchSize", "100" ) ).intValue();

    if ( charset != null ) {
      // Encoding an empty string only tests that the JVM knows the charset name, so a bad name
      // fails here rather than on the first query.
      try {
        "".getBytes( charset );
      }
      catch( UnsupportedEncodingException x ) {
        throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Unsupported charset " + charset );
      }
      useCharsetConversion = true;
      if ( debugFlag ) {
        useCharsetConversion = false;
      }
    }
    else {
      useCharsetConversion = false;
    }

    if ( openStatements == null ) {
      openStatements = new Vector( 2 );
    }

    try {

      // The setup SQL passed here is built from the defaults. With those it reads "set transaction
      // isolation level read committed  set implicit_transactions off", with two spaces because
      // transactionLevelSql already ends in one.
      TdsConnection login = new TdsConnection( this, s, getConnectionSetupSql(), properties );
      tds = login;
      serverProduct = login.serverName;
      // A JTurbo Server accepts only sql70 mode, no sp and no language property. Each rejection
      // first closes the half-open connection and ignores errors from that close, so the message
      // below is the one the caller sees.
      if ( serverProduct != null && serverProduct.equals( "JTurbo Server" ) ) {
        if ( !sql70 ) {
          try { close(); } catch( Throwable t ) {}
          throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Using JTurbo Server so sql70 property must be set to true" );
        }
        if ( useSp ) {
          try { close(); } catch( Throwable t ) {}
          throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Using JTurbo Server so sp property must be set to false" );
        }
        if ( properties.getProperty( "language" ) != null ) {
          try { close(); } catch( Throwable t ) {}
          throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Using JTurbo Server so language property must not be set" );
        }
        isJTurboServer = true;
        catalog = properties.getProperty( "database" );
      }
    
      serverVersionMajor = login.serverMajor;
      serverVersionMinor = login.serverMinor;
      serverVersionRevision = login.serverBuild;
      // Example: a server reporting major version 8 is accepted with sql70 true and refused with
      // sql70 false. Major version 6 is the reverse.
      if ( sql70 ) {
        if ( serverVersionMajor < 7 ) {
          try { close(); } catch( Throwable t ) {}
          throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Using SQL Server 6.5 so sql70 property must be set to false" );
        }
      }
      else {
        if ( serverVersionMajor > 6 ) {
          try { close(); } catch( Throwable t ) {}
          throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Using SQL Server 7.0 or greater so sql70 property must be set to true" );
        }
      }

      // This is a normal statement, so it is also added to statements until it is closed at the
      // end of the block.
      JTurboStatement baseStatement = (JTurboStatement)createStatement();
      baseStatement.executeUpdate(
        "set quoted_identifier,ansi_null_dflt_on,ansi_padding,ansi_warnings,ansi_nulls on "
        + "set textsize 2147483647 set rowcount 0");
    
      if ( maxConnections < FULL_LICENSE_LIMIT ) {
        // Counts server sessions whose program name is this driver's appname, this new connection
        // included. With maxConnections 5, the fifth connection sees 5 and passes, while the sixth
        // sees 6 and is refused.
        CursorResultSet rs = (CursorResultSet)baseStatement.executeQuery(
          "select count(*) from master.dbo.sysprocesses where program_name = 'JTurbo 3.0 JDBC 3.0 Driver'" );
        rs.next();
        if ( maxConnections < rs.getInt( 1 ) ) {
          throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]:  You are licensed for only "
            + maxConnections + " Connections." );
        }
        rs.close();
      }
      baseStatement.close();
    }
    catch( UnknownHostException xHost ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Unknown host" );
    }
    catch( IOException xIO ) { // could be a SocketException
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Network error in connection - "
        + xIO.toString() );
    }
    catch( SQLException xSQL ) {
      // rethrow unchanged
      throw xSQL;
    }
    catch( Exception x ) {
      // wrap any other failure
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Unknown error in connection - "
        + x.toString() );
    }
    if ( Packet.instanceCount != 0 ) {
      Driver.debugFlag = !debugFlag;
    }
  }


  /**
   * Finds the license key, decodes it with LicenseDecoder and sets maxConnections from its license
   * type. Any IllegalArgumentException raised inside the checks is reported as an invalid key.
   */
  private void checkLicense() throws SQLException {

    boolean debugFlag = Driver.debugFlag;
    String licenseKey = Driver.getLicenseKey();

    // The resource is looked up through the class's own loader first and then through the system
    // loader. getClassLoader can return null for a class from the bootstrap loader, which is why
    // that branch is guarded.
    if ( licenseKey == null ) {
      InputStream is = null;
      ClassLoader loader = getClass().getClassLoader();
      if ( loader != null ) {
        is = loader.getResourceAsStream( "com/seldabex/jturbo/driver/LicenseKey.properties" );
        if ( is == null ) {
          is = ClassLoader.getSystemResourceAsStream( "com/seldabex/jturbo/driver/LicenseKey.properties" );
        }
      }
      if ( is == null ) {
        is = ClassLoader.getSystemResourceAsStream( "com/seldabex/jturbo/driver/LicenseKey.properties" );
      }
      if ( is == null ) {
        throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find LicenseKey.properties" );
      }

      Properties properties = new Properties();
      try {
        properties.load( is );
      }
      catch( IOException e ) {
        throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to read LicenseKey.properties - "
          + e.toString() );
      }
      try { is.close(); } catch( IOException e ) {}
      licenseKey = properties.getProperty( "license.key" );
      Driver.setLicenseKey( licenseKey );
    }

    // Reached with null when the resource exists but has no license.key entry.
    if ( licenseKey == null ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: License key not found" );
    }

    try {
      long encodedKey = LicenseDecoder.decode( licenseKey );
      // Product codes 2 to 4 count as JTurbo keys, but the next test refuses 2 and 3, so only code
      // 4 gets past both; the two tests give different messages.
      if ( LicenseDecoder.getProductCode( encodedKey ) < 2 || LicenseDecoder.getProductCode( encodedKey ) > 4 ) {
        throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: License key is not for JTurbo" );
      }
  
      if ( LicenseDecoder.getProductCode( encodedKey ) < 4 ) {
        throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: License key is not for this JTurbo product" );
      }
      // Type 2 keys are tested for minor version 3 and never for expiry. Types 1 and 3 are tested
      // for expiry and never for version. Any other type passes both tests and ends with the limit
      // of 5.
      if ( LicenseDecoder.getLicenseType( encodedKey ) == 2 ) {
        if ( LicenseDecoder.getMinorVersion( encodedKey ) != 3 ) {
          throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: License key is not for this version of JTurbo" );
        }
      }
      else if ( LicenseDecoder.getLicenseType( encodedKey ) == 1 || LicenseDecoder.getLicenseType( encodedKey ) == 3 ) {
        if ( LicenseDecoder.isExpired( encodedKey ) ) {
          // The expiry date is rebuilt only to format the message. clear() first removes the
          // current time, so only month, day and year are set.
          Calendar calendar = new GregorianCalendar();
          calendar.clear();
          // January is month zero
          calendar.set( GregorianCalendar.MONTH, LicenseDecoder.getExpirationMonth( encodedKey ) - 1 );
          calendar.set( GregorianCalendar.DAY_OF_MONTH, LicenseDecoder.getExpirationDay( encodedKey ) );
          calendar.set( GregorianCalendar.YEAR, LicenseDecoder.getExpirationYear( encodedKey ) );
          DateFormat formatter = DateFormat.getDateInstance( DateFormat.LONG );
          throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: License key expired on "
            + formatter.format( calendar.getTime() ) );
        }
      }

      // Type 2 is the only branch that sets licenseChecked, so it is the only type that later
      // constructors stop checking.
      if ( LicenseDecoder.getLicenseType( encodedKey ) == 2 ) {
        maxConnections = FULL_LICENSE_LIMIT;
        licenseChecked = true;
        if ( infoShown ) {
          return;
        }
        logDebug( "[JTurbo 3.0 JDBC 3.0 Driver] DEBUG: Fully licensed version" );
        infoShown = true;
        if ( !debugFlag ) { 
          return;
        }
      }
      // Type 1 gets the same limit as type 2 but leaves licenseChecked false, so each new
      // connection checks its expiry again.
      if ( LicenseDecoder.getLicenseType( encodedKey ) == 1 ) {
        maxConnections = FULL_LICENSE_LIMIT;
        if ( infoShown ) {
          return;
        }
        Calendar calendar = new GregorianCalendar();
        calendar.clear();
        // January is month zero
        calendar.set( GregorianCalendar.MONTH, LicenseDecoder.getExpirationMonth( encodedKey ) - 1 );
        calendar.set( GregorianCalendar.DAY_OF_MONTH, LicenseDecoder.getExpirationDay( encodedKey ) );
        calendar.set( GregorianCalendar.YEAR, LicenseDecoder.getExpirationYear( encodedKey ) );
        DateFormat formatter = DateFormat.getDateInstance( DateFormat.LONG );
        logDebug( "[JTurbo 3.0 JDBC 3.0 Driver] DEBUG: Evaluation version will expire on "
          + formatter.format( calendar.getTime() ) );
        infoShown = true;
        if ( !debugFlag ) { 
          return;
        }
      }

      // Reached for type 3 and any other type. Such keys are held to 5 connections by the
      // sysprocesses count in the constructor.
      maxConnections = 5;
      if ( !infoShown ) {
        Calendar calendar = new GregorianCalendar();
        calendar.clear();
        // January is month zero
        calendar.set( GregorianCalendar.MONTH, LicenseDecoder.getExpirationMonth( encodedKey ) - 1 );
        calendar.set( GregorianCalendar.DAY_OF_MONTH, LicenseDecoder.getExpirationDay( encodedKey ) );
        calendar.set( GregorianCalendar.YEAR, LicenseDecoder.getExpirationYear( encodedKey ) );
        DateFormat formatter = DateFormat.getDateInstance( DateFormat.LONG );
        logDebug( "[JTurbo 3.0 JDBC 3.0 Driver] DEBUG: Trial version will expire on "
          + formatter.format( calendar.getTime() ) );
        infoShown = true;
      }
    }
    catch( IllegalArgumentException e ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: License key is invalid" );
    }
  }


  /**
   * Both trace methods forward to the stream of the TdsConnection, so they work only after the
   * constructor has set tds.
   */
  public void attachObject( Object o ) {
    tds.stream.traceIn( o );
  }


  public void detachObject( Object o ) {
    tds.stream.traceOut( o );
  }


  public int getFetchSize() {
    return fetchSize;
  }


  /**
   * Changing the size neither trims nor clears entries already cached. Setting it to zero hides
   * them, because all three cache methods test the size first.
   */
  public void setProcedureCacheSize( int size ) {
    procedureCacheSize = size;
  }


  /**
   * Entries are only added, never replaced or removed, so once the cache holds procedureCacheSize
   * entries any further procedures are dropped. Duplicates are not rejected here;
   * hasCachedProcedure is the way to test for one.
   */
  public synchronized void cacheProcedure( CachedStatement sp ) {
    if ( procedureCacheSize == 0 ) {
      return;
    }
    if ( procedureCache.size() < procedureCacheSize ) {
      procedureCache.addElement( sp );
    }
  }


  /**
   * Compares keys with equals, while findCachedProcedure asks each entry to match a string. Both
   * scan in insertion order and stop at the first hit.
   */
  public boolean hasCachedProcedure( CachedStatement queryProc ) {
    if ( procedureCacheSize == 0 ) {
      return false;
    }
    int count = procedureCache.size();
    for ( int i = 0; i < count; i++ ) {
      CachedStatement cachedProc = (CachedStatement)procedureCache.elementAt( i );
      if ( cachedProc.getKey().equals( queryProc.getKey() ) ) {
        return true;
      }
    }
    return false;
  }


  public CachedStatement findCachedProcedure( String key ) {
    if ( procedureCacheSize == 0 ) {
      return null;
    }
    int count = procedureCache.size();
    for ( int i = 0; i < count; i++ ) {
      CachedStatement sp = (CachedStatement)procedureCache.elementAt( i );
      if ( sp.matches( key ) ) {
        return sp;
      }
    }
    return null;
  }


  public void setDistributedTransaction( boolean b ) {
    inDistributedTransaction = b;
  }


  /**
   * Maps the four JDBC isolation constants to T-SQL; TRANSACTION_NONE or any other value throws.
   * Each string ends in a space so that more SQL can follow it.
   */
  private String transactionLevelSql() throws SQLException {
    switch( transactionIsolation ) {
      case Connection.TRANSACTION_READ_UNCOMMITTED:
        return "set transaction isolation level read uncommitted ";
      case Connection.TRANSACTION_READ_COMMITTED:
        return "set transaction isolation level read committed ";
      case Connection.TRANSACTION_REPEATABLE_READ:
        return "set transaction isolation level repeatable read ";
      case Connection.TRANSACTION_SERIALIZABLE:
        return "set transaction isolation level serializable ";
    }
    throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Bad transaction level" );
  }


  /**
   * Implicit transactions are on exactly when auto-commit is off.
   */
  private String implicitTransactionSql() {
    if ( autoCommit )
      return "set implicit_transactions off";
    else
      return "set implicit_transactions on";
  }


  /**
   * Called during construction, so it reflects the default isolation level and auto-commit mode.
   */
  private String getConnectionSetupSql() throws SQLException {
    return transactionLevelSql() + " " + implicitTransactionSql();
  }


  public String getCurrentUser() {
    return currentUser;
  }


  protected void setCurrentUser( String currentUser ) {
    this.currentUser = currentUser;
  }


  /**
   * Works on openStatements and throws if the statement is absent. The JTurboStatement overload
   * below works on statements and ignores absent ones. An argument typed as JTurboStatement selects
   * that overload.
   */
  public void unregisterStatement( Statement statement ) throws TdsException {
    if ( !openStatements.removeElement( statement ) ) {
      throw new TdsException( "[JTurbo 3.0 JDBC 3.0 Driver]: Statement was not known by the connection" );
    }
  }


  /**
   * Each create and prepare method registers its new statement in statements, which close() later
   * walks.
   */
  public Statement createStatement() throws SQLException {
    JTurboStatement statement = new JTurboStatement( this, tds );
    statements.addElement( statement );
    return statement;
  }


  public PreparedStatement prepareStatement( String s ) throws SQLException {
    // The sp property is handed to every PreparedStatementImpl made here and in the three-argument
    // form.
    PreparedStatement statement = new PreparedStatementImpl( this, tds, s, useSp );
    statements.addElement( statement );
    return statement;
  }


  public CallableStatement prepareCall( String s ) throws SQLException {
    // Escapes are expanded with no statement attached. "{call p(?)}" reaches
    // ParameterizedCallStatement as " p ?" followed by spaces: the braces and the call keyword are
    // dropped, and the parentheses become spaces.
    s = nativeSQL( s );
    CallableStatement cs = new ParameterizedCallStatement( this, tds, s );
    statements.addElement( cs );
    return cs;
  }


  /**
   * Removes the dashes from a date/time literal and cuts it to at most
   * 21 characters, or 23 when it is quoted.
   */
  private static String normalizeDateLiteral( String dateTime ) {
    dateTime = dateTime.trim();
    // Only the first two dashes are removed. A literal with no dash is returned trimmed but
    // otherwise untouched, so the length cut below does not apply to it.
    int i = dateTime.indexOf( '-' );
    if ( i < 0 )
      return dateTime;
    StringBuffer sb = new StringBuffer( dateTime.length() );
    sb.append( dateTime.substring( 0, i++ ) );
    int j = dateTime.indexOf( '-', i );
    if ( j < 0 ) {
      sb.append( dateTime.substring( i ) );
      if ( Driver.debugFlag ) {
        sb.append( dateTime.substring( i, j++ ) );
        sb.append( dateTime.substring( j ) );
      }
    }
    else {
      sb.append( dateTime.substring( i, j++ ) );
      sb.append( dateTime.substring( j ) );
    }
    // Example: a quoted timestamp with seven fractional digits is 29 characters, or 27 without its
    // dashes. It is cut to 22, and the opening quote character is appended as the closing one,
    // giving 23.
    char c = sb.charAt( 0 );
    if ( c == '\'' || c == '"' ) {
      if ( sb.length() <= 23 ) {
        return sb.toString();
      }
      sb.setLength( 22 );
      sb.append( c );
      if ( !Driver.debugFlag ) {
        return sb.toString();
      }
    }
    // An unquoted timestamp with three fractional digits is 23 characters, or 21 without dashes,
    // so it passes unchanged; longer fractions are cut off.
    if ( sb.length() > 21 ) {
      sb.setLength( 21 );
    }
    return sb.toString();
  }


  /**
   * With no statement passed, the for-update scan has nothing to flag, so only the escape rewrite
   * matters here.
   */
  public String nativeSQL( String sql ) throws SQLException {
    return translateSql( sql, null, false );
  }


  /**
   * Expands JDBC escape sequences and flags the statement when the SQL
   * contains "for update" outside of quotes.  Returns the original SQL when
   * no escape sequence was found.
   */
  public String translateSql( String sql, JTurboStatement baseStatement, boolean forceTranslate ) 
      throws SQLException {

    // Reset on every call, so only the SQL being translated now decides the flag.
    if ( baseStatement != null ) {
      baseStatement.forceCursor = false;
    }

    // Fast path. Without a '{' and without forceTranslate, the "for update" scan is skipped too,
    // so forceCursor stays false even when the SQL contains it.
    if ( sql.indexOf( '{' ) < 0 && !forceTranslate ) {
      return sql;
    }

    char[] queryChars = sql.toCharArray();
    StringBuffer query = new StringBuffer( sql.length() );

    boolean inEscapeSequence = false;
    boolean inQuotes = false;
    char quoteChar = '"';
    // forUpdateIndex counts how many characters of FOR_UPDATE_CHARS have matched in a row. Any
    // unquoted character that does not match resets it to zero.
    for ( int i = 0, forUpdateIndex = 0; i < queryChars.length; i++ ) {

      switch( queryChars[ i ] ) {

        case '{':
          // start of escape sequence
          if ( !inQuotes ) {
            inEscapeSequence = true;

            // skip spaces after the brace
            i++;
            while( i < queryChars.length && queryChars[ i ] == ' ' ) {
              i++;
            }

            // collect anything before the keyword, e.g. "? = " of a call
            StringBuffer prefixSb = new StringBuffer();
            while( i < queryChars.length
              && !( queryChars[ i ] >= 'a' && queryChars[ i ] <= 'z'
              || queryChars[ i ] >= 'A' && queryChars[ i ] <= 'Z' ) ) {
              prefixSb.append( queryChars[ i++ ] );
            }
    
            // collect the keyword in lower case
            StringBuffer keywordSb = new StringBuffer();
            while( i < queryChars.length
              && ( queryChars[ i ] >= 'a' && queryChars[ i ] <= 'z'
              || queryChars[ i ] >= 'A' && queryChars[ i ] <= 'Z' ) ) {
              keywordSb.append( Character.toLowerCase( queryChars[ i++ ] ) );
            }
    
            // For "{? = call p(?)}" the prefix is "? = " and the keyword is "call"; a brace
            // followed directly by non-letters gives an empty keyword.
            String type = new String( keywordSb );

            // find the matching closing brace, ignoring braces inside quotes
            int j = i;
            // Starts at one for the brace already consumed. A quote opened inside the escape hides
            // braces until the same quote character closes it.
            int braceCount = 1;
            char nestedQuote = '\0';
            for ( ; j < queryChars.length; j++ ) {
              switch( queryChars[ j ] ) {
                case '{':
                  if ( nestedQuote == '\0' ) {
                    braceCount++;
                  }
                  break;
                case '}':
                  if ( nestedQuote == '\0' ) {
                    braceCount--;
                  }
                  break;
                case '\'':
                case '\"':
                  if ( nestedQuote == '\0' ) {
                    nestedQuote = queryChars[ j ];
                  }
                  else if ( nestedQuote == queryChars[ j ] ) {
                    nestedQuote = '\0';
                  }
                  break;
              }
              // j now points at the matching brace. When the braces never balance, j runs to the
              // end, and the rest of the SQL becomes the escape body.
              if ( braceCount == 0 ) {
                break;
              }
            }
            // text runs from just after the keyword up to, but not including, the closing brace.
            // Moving i by its length leaves i on that brace, which the loop's i++ then skips, so
            // the brace is never copied.
            String text = sql.substring( i, j );
            i += text.length();

            boolean parseDate = type.equals( "d" );

            // Date, time and timestamp escapes keep only the literal; "{d '...'}" becomes the
            // quoted value with its dashes removed.
            if ( parseDate || type.equals( "t" ) || type.equals( "ts" ) ) {
              query.append( normalizeDateLiteral( text ) );
            }
            else {
              // Example: "{? = call p(?, ?)}" becomes "? =  p ?, ?  ". The prefix is kept, the
              // keyword is dropped and the parentheses turn into spaces.
              if ( type.equals( "call" ) ) {
                query.append( prefixSb );
                text = text.replace( '(', ' ' ).replace( ')', ' ' );
                query.append( text ).append( ' ' );
              }
              else if ( type.equals( "escape" ) ) {
                // Example: "{escape '!'}" becomes " escape  '!'", with two spaces because the body
                // keeps its own leading space.
                query.append( " escape " ).append( text );
              }
              else if ( type.equals( "oj" ) ) {
                // The body is copied without braces or keyword, and any escape nested inside it is
                // not expanded.
                query.append( text );
              }
              else if ( type.equals( "fn" ) ) {
                // ScalarFunctionTranslator is told the server type and protocol mode, so the
                // function rewrite can differ between them.
                query.append( ScalarFunctionTranslator.translate( text, isJTurboServer, sql70 ) );
              }
              else if ( type.length() == 0 ) {
                query.append( text );
              }
              else {
                // Any other keyword fails the whole translation.
                throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Unknown escape sequence '{"
                  + type + text + "}'" );
              }
            }
            // substituted escape sequence has been appended, parse the
            // remainder of the sql
            continue;
          }
          query.append( queryChars[ i ] );
          continue;

        // A quote opens a quoted run only outside one, and only the same character closes it, so
        // an apostrophe inside double quotes does not end the string. Quote characters end with
        // continue, so they leave forUpdateIndex unchanged.
        case '"':
        case '\'':
          if ( !inQuotes ) {
            inQuotes = true;
            quoteChar = queryChars[ i ];
          }
          else if ( quoteChar == queryChars[ i ] ) {
            inQuotes = false;
          }
          query.append( queryChars[ i ] );
          continue;
      }

      // search for "for update" outside of quotes
      if ( !inQuotes
        && Character.toLowerCase( queryChars[ i ] ) == FOR_UPDATE_CHARS[ forUpdateIndex ] ) {
        forUpdateIndex++;
        // Example: "select * from t for update" reaches 10 on the final e, sets forceCursor and
        // starts counting again. With two spaces between the words, the second space fails to
        // match 'u' and the count resets.
        if ( forUpdateIndex == FOR_UPDATE_CHARS.length ) {
          if ( baseStatement != null ) {
            baseStatement.forceCursor = true;
          }
          forUpdateIndex = 0;
        }
      }
      else {
        forUpdateIndex = 0;
      }

      query.append( queryChars[ i ] );
    }

    // This is set only for an unquoted brace. A forced translation with no escape sequence returns
    // the original string, so its only effect is the forceCursor flag.
    if ( inEscapeSequence ) {
      return query.toString();
    }
    return sql;
  }


  public synchronized void setAutoCommit( boolean autoCommit ) throws SQLException {

    // A closed connection is refused first. The distributed-transaction test blocks only turning
    // auto-commit on; turning it off is still allowed.
    if ( closed ) {
      throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Cannot perform setAutoCommit() on Closed Connection!" );
    }
    if ( autoCommit && inDistributedTransaction ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
        + ": Cannot perform setAutoCommit(true) on Connection that is part of a "
        + "Distributed Transaction!" );
    }

    try {
      // Asking for the current mode sends nothing and creates no statement.
      if ( this.autoCommit == autoCommit ) {
        return;
      }
      JTurboStatement baseStatement = (JTurboStatement)createStatement();
      this.autoCommit = autoCommit;
      String sql = "BEGIN TRAN";
      if ( autoCommit ) {
        // @@TRANCOUNT guards the commit, so turning auto-commit on with no transaction open does
        // not run COMMIT TRAN at all.
        sql = "IF @@TRANCOUNT>0 COMMIT TRAN";
        if ( Driver.debugFlag ) {
          sql = "BEGIN TRAN";
        }
      }
      baseStatement.execute( sql );
      baseStatement.close();
    }
    catch( Throwable x ) {
      // Errors of any kind, including unchecked ones, are converted by Driver.toSqlException so
      // callers only see SQLException.
      throw Driver.toSqlException( x );
    }
  }


  public boolean getAutoCommit() throws SQLException {
    return autoCommit;
  }


  /**
   * With auto-commit off, the batch commits and at once begins a new transaction, so the
   * connection stays inside one. With auto-commit on, it only commits a transaction that was
   * opened some other way.
   */
  public synchronized void commit() throws SQLException {

    if ( closed ) {
      throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Cannot perform commit() on Closed Connection!" );
    }
    if ( inDistributedTransaction ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
        + ": Cannot perform commit() on Connection that is part of a "
        + "Distributed Transaction!" );
    }

    JTurboStatement baseStatement = (JTurboStatement)createStatement();
    if ( !autoCommit ) {
      try {
        baseStatement.execute( "IF @@TRANCOUNT>0 COMMIT TRAN BEGIN TRAN" );
      }
      catch( Throwable x ) {
        throw Driver.toSqlException( x );
      }
    }
    else {
      try {
        baseStatement.execute( "IF @@TRANCOUNT>0 COMMIT TRAN" );
      }
      catch( Throwable x ) {
        throw Driver.toSqlException( x );
      }
    }
    baseStatement.close();
  }


  public synchronized void rollback() throws SQLException {

    if ( closed ) {
      throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Cannot perform rollback() on Closed Connection!" );
    }
    if ( inDistributedTransaction ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
        + ": Cannot perform rollback() on Connection that is part of a "
        + "Distributed Transaction!" );
    }

    JTurboStatement baseStatement = (JTurboStatement)createStatement();

    if ( !autoCommit ) {
      try {
        baseStatement.execute( "IF @@TRANCOUNT>0 ROLLBACK TRAN BEGIN TRAN" );
      }
      catch( Throwable x ) {
        throw Driver.toSqlException( x );
      }
    }
    else {
      try {
        baseStatement.execute( "IF @@TRANCOUNT>0 ROLLBACK TRAN" );
      }
      catch( Throwable x ) {
        throw Driver.toSqlException( x );
      }
    }
    baseStatement.close();
    // A full rollback leaves none of the savepoints in use, so each JTurboSavepoint is released
    // and the list emptied.
    for ( int i = 0; i < savepoints.size(); i++ ) {
      releaseSavepoint( (JTurboSavepoint)savepoints.elementAt( i ) );
    }
    savepoints.removeAllElements();
  }


  public void unregisterStatement( JTurboStatement baseStatement ) {
    statements.removeElement( baseStatement );
  }


  /**
   * Closes statements, ignoring their errors, releases savepoints, marks the connection closed and
   * then closes the TDS link. Only a failure of that last step is reported, with SQLState 08S01.
   */
  public void close() throws SQLException {

    // Walking backwards keeps the remaining indexes valid if a statement's close removes it from
    // statements.
    for ( int i = statements.size() - 1; i >= 0; i-- ) {
      try {
        ( (JTurboStatement)statements.elementAt( i ) ).close();
      }
      catch( Throwable t ) {}
    }
    for ( int i = 0; i < savepoints.size(); i++ ) {
      try {
        releaseSavepoint( (JTurboSavepoint)savepoints.elementAt( i ) );
      }
      catch( Throwable t ) {}
    }
    savepoints.removeAllElements();
    closed = true;
    try {
      tds.close();
    }
    catch( Exception x ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Communication Link Failure. "
        + x.getMessage(), "08S01" );
    }
  }


  public boolean isClosed() throws SQLException {
    return closed;
  }


  public DatabaseMetaData getMetaData() throws SQLException {
    // Built on first request and then reused for the life of the connection.
    if ( metaData == null ) {
      metaData = new JTurboDatabaseMetaData( this );
    }
    return metaData;
  }


  /**
   * Only stored and returned. No SQL is sent, so the server session is not made read-only.
   */
  public void setReadOnly( boolean readOnly ) throws SQLException {
    this.readOnly = readOnly;
  }


  public boolean isReadOnly() throws SQLException {
    return readOnly;
  }


  public void setCatalog( String catalog ) throws SQLException {
    JTurboStatement statement = (JTurboStatement)createStatement();
    // The catalog name goes into the use statement as given, without quoting. catalog is updated
    // only after the statement succeeds, so a failed switch keeps the old value.
    statement.executeUpdate( "use " + catalog );
    statement.close();
    this.catalog = catalog;
  }


  public String getCatalog() throws SQLException {
    return catalog;
  }


  public void setTransactionIsolation( int level ) throws SQLException {
    // Returns early, before taking the lock, when the level is unchanged; otherwise the new level
    // is sent in a statement of its own.
    if ( transactionIsolation == level ) {
      return;
    }
    transactionIsolation = level;
    synchronized( this ) {
      JTurboStatement s = (JTurboStatement)createStatement();
      s.execute( transactionLevelSql() );
      s.close();
    }
  }


  public int getTransactionIsolation() throws SQLException {
    return transactionIsolation;
  }


  public SQLWarning getWarnings() throws SQLException {
    return warnings;
  }


  public void clearWarnings() throws SQLException {
    warnings = null;
  }


  public byte[] toBytes( String s ) {

    // Example with sql70: "Aé" gives the bytes 41 00 E9 00.
    if ( sql70 ) {
      // two bytes per character, low byte first
      byte[] sourceBytes = new byte[ 2 * s.length() ];
      int k = 0;
      for ( int i = 0; i < s.length(); i++ ) {
        char c = s.charAt( i );
        sourceBytes[ k++ ] = (byte)c;
        sourceBytes[ k++ ] = (byte)( c >> 8 );
      }
      return sourceBytes;
    }

    // If conversion is off or the charset encoding fails for any reason, the code falls through to
    // the deprecated one-byte copy.
    try {
      if ( useCharsetConversion ) {
        return s.getBytes( charset );
      }
    }
    catch( Throwable x ) {}
    byte[] sourceBytes = new byte[ s.length() ];
    // This copy keeps only the low eight bits of each character: 'é' stays E9, but a character
    // above FF loses its high byte.
    s.getBytes( 0, sourceBytes.length, sourceBytes, 0 );
    return sourceBytes;
  }


  public void logDebug( String debugString ) {
    driver.debugLog( debugString );
  }


  public Statement createStatement( int resultSetType, int resultSetConcurrency )
      throws SQLException {

    JTurboStatement statement = (JTurboStatement)createStatement();
    // Type and concurrency are set after the statement is created and registered; neither value is
    // checked here.
    statement.resultSetType = resultSetType;
    statement.resultSetConcurrency = resultSetConcurrency;
    return statement;
  }


  public PreparedStatement prepareStatement(
      String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {

    PreparedStatementImpl statement
      = new PreparedStatementImpl( this, tds, sql, useSp );
    statement.resultSetType = resultSetType;
    statement.resultSetConcurrency = resultSetConcurrency;
    statements.addElement( statement );
    return statement;
  }


  public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency )
      throws SQLException {

    sql = nativeSQL( sql );
    CallableStatement cs = new ParameterizedCallStatement( this, tds, sql );
    // The cast needs ParameterizedCallStatement to be a JTurboStatement, since type and
    // concurrency are fields of that class.
    JTurboStatement statement = (JTurboStatement)cs;
    statement.resultSetType = resultSetType;
    statement.resultSetConcurrency = resultSetConcurrency;
    statements.addElement( statement );
    return cs;
  }


  public Map getTypeMap() throws SQLException {
    throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getTypeMap() not supported" );
  }


  public void setTypeMap( Map map ) throws SQLException {
    throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setTypeMap() not supported" );
  }


  public int getHoldability() throws SQLException {
    return holdability;
  }


  public void setHoldability( int resultSetHoldability ) throws SQLException {
    // Invalid values are refused before any state changes. A valid new value is stored, then sent
    // as cursor_close_on_commit, the server's form of this setting.
    if ( resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT 
        && resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Incorrect value for Holdability: " 
        + resultSetHoldability );
    }
    if ( holdability == resultSetHoldability ) {
      return;
    }
    holdability = resultSetHoldability;
    Statement statement = createStatement();
    if ( resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT ) {
      statement.executeUpdate( "set cursor_close_on_commit on" );
    }
    else if ( resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT ) {
      statement.executeUpdate( "set cursor_close_on_commit off" );
    }
    statement.close();
  }


  public Savepoint setSavepoint() throws SQLException {

    if ( closed ) {
      throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Cannot perform setSavepoint() on Closed Connection!" );
    }
    if ( inDistributedTransaction ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
        + ": Cannot perform setSavepoint() on Connection that is part of a "
        + "Distributed Transaction!" );
    }

    // Unnamed savepoints get the server name "JT" plus their id, the same name rollback(Savepoint)
    // rebuilds when a savepoint has no name.
    JTurboSavepoint savepoint = new JTurboSavepoint();

    JTurboStatement statement = (JTurboStatement)createStatement();
    statement.executeUpdate( "SAVE TRAN JT" + savepoint.getSavepointId() );
    statement.close();
    // Added to the list only after SAVE TRAN has succeeded, so a failed call leaves savepoints
    // unchanged.
    savepoints.addElement( savepoint );
    return savepoint;
  }


  public Savepoint setSavepoint( String name ) throws SQLException {

    if ( closed ) {
      throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Cannot perform setSavepoint() on Closed Connection!" );
    }
    if ( inDistributedTransaction ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
        + ": Cannot perform setSavepoint() on Connection that is part of a "
        + "Distributed Transaction!" );
    }

    JTurboSavepoint savepoint = new JTurboSavepoint( name );

    JTurboStatement statement = (JTurboStatement)createStatement();
    // The caller's name goes into SAVE TRAN unquoted.
    statement.executeUpdate( "SAVE TRAN " + savepoint.getSavepointName() );
    statement.close();
    savepoints.addElement( savepoint );
    return savepoint;
  }


  public void rollback( Savepoint savepoint ) throws SQLException {

    if ( closed ) {
      throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Cannot perform rollback() on Closed Connection!" );
    }
    if ( inDistributedTransaction ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
        + ": Cannot perform rollback() on Connection that is part of a "
        + "Distributed Transaction!" );
    }

    JTurboStatement statement = (JTurboStatement)createStatement();

    String savepointName = null;
    try {
      // A JDBC savepoint without a name throws from getSavepointName, and that exception is what
      // selects the "JT" plus id form.
      savepointName = savepoint.getSavepointName();
    }
    catch( SQLException x ) {
      savepointName = "JT" + savepoint.getSavepointId();
    }
    statement.executeUpdate( "ROLLBACK TRAN " + savepointName );

    statement.close();

    // A savepoint that is not in the list, such as one already released, is still rolled back to
    // on the server but changes nothing here.
    int index = savepoints.indexOf( savepoint );
    if ( index < 0 ) {
      return;
    }
    // Example: with savepoints A, B and C and a rollback to B, C and then B are released and
    // removed, leaving only A.
    for ( int i = savepoints.size() - 1; i >= index; i-- ) {
      releaseSavepoint( (JTurboSavepoint)savepoints.elementAt( i ) );
      savepoints.removeElementAt( i );
    }
  }


  /**
   * Casts to JTurboSavepoint, so a savepoint of any other class throws ClassCastException. It only
   * calls release(); removal from savepoints is left to the callers above.
   */
  public void releaseSavepoint( Savepoint savepoint ) throws SQLException {
    ( (JTurboSavepoint)savepoint ).release();
  }


  public Statement createStatement( int resultSetType, int resultSetConcurrency,
      int resultSetHoldability ) throws SQLException {

    // Holdability is a per-connection setting, so the requested value must equal the current one;
    // the same rule guards the prepareStatement and prepareCall forms below.
    if ( holdability != resultSetHoldability ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
        + ": ResultSet holdability is a per connection setting so "
        + "the default value cannot be overridden" );
    }
    return createStatement( resultSetType, resultSetConcurrency );
  }


  public PreparedStatement prepareStatement( String sql, int resultSetType,
      int resultSetConcurrency, int resultSetHoldability )
      throws SQLException {

    if ( holdability != resultSetHoldability ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
        + ": ResultSet holdability is a per connection setting so "
        + "the default value cannot be overridden" );
    }
    return prepareStatement( sql, resultSetType, resultSetConcurrency );
  }


  public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability ) throws SQLException {

    if ( holdability != resultSetHoldability ) {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
        + ": ResultSet holdability is a per connection setting so "
        + "the default value cannot be overridden" );
    }
    return prepareCall( sql, resultSetType, resultSetConcurrency );
  }


  public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys )
      throws SQLException {

    PreparedStatement statement = prepareStatement( sql );
    if ( sql.trim().toLowerCase().startsWith( "insert" ) ) {
      // Statement.RETURN_GENERATED_KEYS = 1
      // Statement.NO_GENERATED_KEYS     = 2
      if ( autoGeneratedKeys != Statement.RETURN_GENERATED_KEYS
        && autoGeneratedKeys != Statement.NO_GENERATED_KEYS ) {
        throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]"
          + ": autoGeneratedKeys has an illegal value - " + autoGeneratedKeys );
      }
      ( (JTurboStatement)statement ).autoGenKeysMode = autoGeneratedKeys;
    }
    return statement;
  }


  public PreparedStatement prepareStatement( String sql, int[] columnIndexes )
      throws SQLException {

    PreparedStatement statement = prepareStatement( sql );
    // For an insert, requests generated keys and records the column indexes plus the table found
    // by parseInsertTable; any other SQL gets a plain prepared statement.
    if ( sql.trim().toLowerCase().startsWith( "insert" ) ) {
      ( (JTurboStatement)statement ).autoGenKeysMode = Statement.RETURN_GENERATED_KEYS;
      ( (JTurboStatement)statement ).autoGenColumnIndexes = columnIndexes;
      ( (JTurboStatement)statement ).autoGenTable = ( (JTurboStatement)statement ).parseInsertTable( sql );
    }
    return statement;
  }


  public PreparedStatement prepareStatement( String sql, String[] columnNames )
      throws SQLException {

    PreparedStatement statement = prepareStatement( sql );
    // Same as the index form, but the generated-key columns are given by name.
    if ( sql.trim().toLowerCase().startsWith( "insert" ) ) {
      ( (JTurboStatement)statement ).autoGenKeysMode = Statement.RETURN_GENERATED_KEYS;
      ( (JTurboStatement)statement ).autoGenColumnNames = columnNames;
      ( (JTurboStatement)statement ).autoGenTable = ( (JTurboStatement)statement ).parseInsertTable( sql );
    }
    return statement;
  }


}

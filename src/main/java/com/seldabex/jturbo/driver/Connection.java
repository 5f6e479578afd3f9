package com.seldabex.jturbo.driver;

import com.seldabex.license.LicenseKeyDecoder;
import com.seldabex.jturbo.tds.TdsConnection;
import com.seldabex.jturbo.tds.TdsException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

public class Connection implements java.sql.Connection {
   
   
   public String catalog = null;
   public int packetSize = 512;
   public String charset = null;
   public String language = "us_english";
   public Properties properties;
   public boolean sql70 = true;
   public boolean useCharset = false;
   public byte[] pendingBytes = new byte[0];
   
   // Maximum number of product licensed connections
   private static final int LICENSE_LEVEL = 1350;
   
   String host = null;
   int port = -1;
   String url = null;
   String cursorName = null;
   SQLWarning warnings = null;
   boolean readOnly = false;
   TdsConnection session = null;
   JTurboDatabaseMetaData metaData = null;
   boolean autoCommit = true;
   int transactionIsolation = TRANSACTION_READ_COMMITTED;
   boolean closed = false;
   boolean spProperty = false;
   
   boolean usingJTurboServer = false;
   String serverName;// server name returned during login (JTurbo Server returns "JTurbo Server")
   public int serverVersion;// variables to hold the version, release & build number of the
   int serverMinorVersion;  // server returned during login.
   int serverRevision;
   
   /**
    * Lowercase sequence matched case-insensitively against the input, one character at a time.
    */
   private static final char[] FOR_UPDATE_CHARS = { 'f', 'o', 'r', ' ', 'u', 'p', 'd', 'a', 't', 'e' };
   
   // Pre-built RPC fragments: NULL parameter values and stored procedure names
   // (length-prefixed, in single-byte and UTF-16LE form)
   // A NULL parameter is [name length 0][status, 1 = output][TDS type][max length][length 0].
   static final byte[] NULL_INT_PARAM = new byte[] {
      0x00, 0x00, 38, 4, 0 };
   static final byte[] NULL_INT_OUTPUT_PARAM = new byte[] {
      0x00, 1, 38, 4, 0 };
   static final byte[] NULL_VALUE_PARAM = new byte[] {
      0x00, 0x00, 38, 4, 0 };
   static final byte[] NULL_VARCHAR_PARAM = new byte[] {
      0x00, 0x00, 39, 0, 0 };
   static final byte[] NULL_DATETIME_PARAM = new byte[] {
      0x00, 0x00, 111, 8, 0 };
   static final byte[] NULL_BINARY_PARAM = new byte[] {
      0x00, 0x00, 45, 0, 0 };
   
   static final byte[] RPC_SP_CURSOR_OPEN = new byte[] {
         13, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r',
         'o', 'p', 'e', 'n',
         0, 0, 0,
         1, 38, 4, 0 };
   
   static final byte[] RPC_SP_CURSOR_OPEN_EXT = new byte[] {
         13, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0,
         's', 0, 'o', 0, 'r', 0, 'o', 0, 'p', 0, 'e', 0, 'n', 0,
         0, 0, 0,
         1, 38, 4, 0 };
   
   static final byte[] RPC_SP_CURSOR_FETCH = new byte[] {
         14, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r', 'f',
         'e', 't', 'c', 'h' };
   
   static final byte[] RPC_SP_CURSOR_FETCH_EXT = new byte[] {
         14, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0,
         's', 0, 'o', 0, 'r', 0, 'f', 0, 'e', 0, 't', 0, 'c', 0,
         'h', 0 };
   
   static final byte[] RPC_SP_CURSOR_OPTION = new byte[] {
      15, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r', 'o', 'p',
      't', 'i', 'o', 'n' };
   
   static final byte[] RPC_SP_CURSOR_OPTION_EXT = new byte[] {
      15, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0,
      's', 0, 'o', 0, 'r', 0, 'o', 0, 'p', 0, 't', 0, 'i', 0,
      'o', 0, 'n', 0 };
   
   static final byte[] RPC_SP_CURSOR_CLOSE = new byte[] {
      14, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r', 'c', 'l', 'o',
      's', 'e' };
   
   static final byte[] RPC_SP_CURSOR_CLOSE_EXT = new byte[] {
      14, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0,
      's', 0, 'o', 0, 'r', 0, 'c', 0, 'l', 0, 'o', 0, 's', 0,
      'e', 0 };
   
   static final byte[] RPC_SP_CURSOR = new byte[] {
      9, 's', 'p', '_', 'c', 'u', 'r', 's', 'o', 'r' };
   
   static final byte[] RPC_SP_CURSOR_EXT = new byte[] {
      9, 0, 's', 0, 'p', 0, '_', 0, 'c', 0, 'u', 0, 'r', 0,
      's', 0, 'o', 0, 'r', 0 };
   
   static final byte[] TRANS_READ_UNCOMMITTED = new byte[] {
      0x00, 0x01, 56, 1, 0, 0, 0 };
   static final byte[] TRANS_READ_COMMITTED = new byte[] {
      0x00, 0x01, 56, 2, 0, 0, 0 };
   static final byte[] TRANS_REPEATABLE_READ = new byte[] {
      0x00, 0x01, 56, 4, 0, 0, 0 };
   static final byte[] TRANS_SERIALIZABLE = new byte[] {
      0x00, 0x01, 56, 8, 0, 0, 0 };
   static final byte[] CURSOR_TYPE_FORWARD = new byte[] {
      0x00, 0x01, 56, 1, 32, 0, 0 };
   static final byte[] CURSOR_TYPE_KEYSET = new byte[] {
      0x00, 0x01, 56, 2, 32, 0, 0 };
   static final byte[] CURSOR_TYPE_DYNAMIC = new byte[] {
      0x00, 0x01, 56, 4, 32, 0, 0 };
   static final byte[] CURSOR_TYPE_STATIC = new byte[] {
      0x00, 0x01, 56, 8, 32, 0, 0 };
   static final byte[] CONCUR_READ_ONLY = new byte[] {
      0x00, 0x00, 56, 1, 0, 0, 0 };
   static final byte[] CONCUR_SCROLL_LOCKS = new byte[] {
      0x00, 0x00, 56, 2, 0, 0, 0 };
   static final byte[] CONCUR_OPTIMISTIC = new byte[] {
      0x00, 0x00, 56, 4, 0, 0, 0 };
   static final byte[] CONCUR_OPTIMISTIC_VALUES = new byte[] {
      0x00, 0x00, 56, 33, 0, 0, 0 };
   static final byte[] CONCUR_OPTIMISTIC_ROWVER = new byte[] {
      0x00, 0x00, 56, 34, 0, 0, 0 };
   static final byte[] CURSOR_FLAGS_CLOSE_ON_COMMIT = new byte[] {
      0x00, 0x00, 56, 0, 1, 0, 0 };
   
   private int holdability = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
   private Vector openStatements = new Vector();
   private boolean distributedTransaction = false;
   private int maxCachedStatements = 0;
   private Vector cachedStatements = new Vector();
   private int fetchSize = 100;
   private Vector savepoints = new Vector();
   private Driver driver = null;
   
   
	/**
	 * Counts statements still registered in openStatements.
	 */
	public int getNumStatements() {
		if (null == openStatements) {
			return 0;
		} else {
			return openStatements.size();
		}
	}

	// Class variables, so the license state is shared by all Connections in the JVM
	private static boolean licenseChecked = false;// set to true once a fully licensed key has been checked
    private static int licensedConnections = -1;// maximum number of connections allowed by the license key
    private static boolean licenseLogged = false;// set to true if have logged the license details (only want to do once per JVM)

    /**
     * Key lookup order: the key already stored on Driver, then the LicenseKey resource bundle,
     * then LicenseKey.properties through this class's loader, then through the system loader. The
     * first source found is used.
     */
    private void loadLicense() throws SQLException {
      String licenseKey = Driver.getLicenseKey();
      if (licenseKey == null) {
         ResourceBundle bundle = null;
         try {
            bundle = ResourceBundle.getBundle("com.seldabex.jturbo.driver.LicenseKey");
         } catch (Throwable t) {
         }
         if (bundle != null) {
            // A bundle without "license.key" throws MissingResourceException out of this method;
            // it is not caught here.
            licenseKey = bundle.getString("license.key");
         } else {
            InputStream in = null;
            ClassLoader loader = getClass().getClassLoader();
            if (loader != null) {
               in = loader.getResourceAsStream("com/seldabex/jturbo/driver/LicenseKey.properties");
               if (in == null) {
                  in = ClassLoader.getSystemResourceAsStream("com/seldabex/jturbo/driver/LicenseKey.properties");
               }
            }
            if (in == null) {
               in = ClassLoader.getSystemResourceAsStream("com/seldabex/jturbo/driver/LicenseKey.properties");
            }
            if (in == null) {
               throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find "
                     + "LicenseKey.properties");
            }
            Properties p = new Properties();
            try {
               p.load(in);
            } catch (IOException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to read "
                    + "LicenseKey.properties - " + e.toString());
            }
            try {
               in.close();
            } catch (IOException ignore) {
            }
            licenseKey = p.getProperty("license.key");
         }
         // The key found is stored on Driver even when null, so the lookup runs at most once. A
         // null key still fails below.
         Driver.setLicenseKey(licenseKey);
      }
      if (licenseKey == null) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: License key not found");
      }
      try {
         long encoded = LicenseKeyDecoder.decode(licenseKey);
         // Products outside 2..4 and products 2..3 get different messages, but only product 4
         // passes.
         if (LicenseKeyDecoder.getProduct(encoded) < 2 ||
             LicenseKeyDecoder.getProduct(encoded) > 4) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The license key "
               + licenseKey + " is not for JTurbo");
         }
         boolean good = false;
         if (LicenseKeyDecoder.getProduct(encoded) == 4) {
            good = true;
         }
         if (!good) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The license key "
               + licenseKey + " is not for this JTurbo product");
         }
         // Only fully licensed keys (type 2) are tied to major version 3.
         if (LicenseKeyDecoder.getLicenseType(encoded) == 2 &&
             LicenseKeyDecoder.getMajorVersion(encoded) != 3)
         {
             throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The license key "
               + licenseKey + " is not for this version of JTurbo");
         }
         // License types: 1 = evaluation, 2 = fully licensed, 3 = trial
         if ((LicenseKeyDecoder.getLicenseType(encoded) == 1 ||
              LicenseKeyDecoder.getLicenseType(encoded) == 3) &&
                     LicenseKeyDecoder.isExpired(encoded))
         {
            Calendar c = new GregorianCalendar();
            // clear() zeroes every field so only the expiry date shows. Calendar months are
            // zero-based, so expiry month 1 becomes Calendar.JANUARY.
            c.clear();
            c.set(Calendar.MONTH, LicenseKeyDecoder.getExpiryMonth(encoded)-1);
            c.set(Calendar.DAY_OF_MONTH, LicenseKeyDecoder.getExpiryDay(encoded));
            c.set(Calendar.YEAR, LicenseKeyDecoder.getExpiryYear(encoded));
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The license key "
            	+ licenseKey + " expired on " + df.format(c.getTime()));
         }
         //  A trial key is invalid if it expires more than 30 days from now.
         if (LicenseKeyDecoder.getLicenseType(encoded) == 3) {
            // A trial key whose expiry lies more than 30 days ahead is refused. Expiring in 45
            // days fails; expiring in 20 days passes.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 30);
            Date then = calendar.getTime();
            Date expires = LicenseKeyDecoder.getExpiryDate(encoded);
            if (then.before(expires)) {
                Calendar c = new GregorianCalendar();
                c.clear();
                c.set(Calendar.MONTH, LicenseKeyDecoder.getExpiryMonth(encoded)-1);
                c.set(Calendar.DAY_OF_MONTH, LicenseKeyDecoder.getExpiryDay(encoded));
                c.set(Calendar.YEAR, LicenseKeyDecoder.getExpiryYear(encoded));
                DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
                    + "The trial license key "
                    + licenseKey
                    + " is invalid: "
                    + df.format(c.getTime()));
            }
         }
         if (LicenseKeyDecoder.getLicenseType(encoded) == 2) {
        	// Only type 2 sets licenseChecked. Evaluation and trial keys are reloaded and
        	// re-checked for expiry on every new connection.
        	licensedConnections = LICENSE_LEVEL;
            licenseChecked = true;
            if (!licenseLogged) {
               logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver] DEBUG: Fully licensed version");
               licenseLogged = true;
            }
         } else if (LicenseKeyDecoder.getLicenseType(encoded) == 1) {
        	licensedConnections = LICENSE_LEVEL;
            if (!licenseLogged) {
               Calendar c = new GregorianCalendar();
               c.clear();
               c.set(Calendar.MONTH, LicenseKeyDecoder.getExpiryMonth(encoded)-1);
               c.set(Calendar.DAY_OF_MONTH, LicenseKeyDecoder.getExpiryDay(encoded));
               c.set(Calendar.YEAR, LicenseKeyDecoder.getExpiryYear(encoded));
               DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
               logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver] DEBUG: "
                  + "The evaluation license key " +
                  licenseKey
                  + " will expire on "
                  + df.format(c.getTime()));
               licenseLogged = true;
            }
         } else {
        	// Trial keys allow 5 connections, which turns on the program-name tag and the count
        	// query in the constructor.
        	licensedConnections = 5;
            if (!licenseLogged) {
               Calendar c = new GregorianCalendar();
               c.clear();
               c.set(Calendar.MONTH, LicenseKeyDecoder.getExpiryMonth(encoded)-1);
               c.set(Calendar.DAY_OF_MONTH, LicenseKeyDecoder.getExpiryDay(encoded));
               c.set(Calendar.YEAR, LicenseKeyDecoder.getExpiryYear(encoded));
               DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
               logDebug("[JTurbo 3.0.2p11 JDBC 3.0 Driver] DEBUG: "
                  + "The trial license key "
                  + licenseKey
                  + " will expire on "
                  + df.format(c.getTime()));
               licenseLogged = true;
            }
         }
      } catch (IllegalArgumentException e) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The license key "
        	 + licenseKey + " is invalid");
      }
   }

   /** For JTurboConnection, which opens its own session. */
   Connection() {
   }

   /**
    * Order matters: the license must be loaded before the appname tag is set, and the session is
    * opened before any check that calls close(). Every check failure closes the session first, so
    * the socket is not left open.
    */
   public Connection(Socket socket, Properties properties, Driver driver) throws Exception {
		this.driver = driver;// Keep a reference to the Driver that created the Connection

		if (!licenseChecked) {
			loadLicense();
		}

		// A limit below LICENSE_LEVEL applies only to trial keys. Fully licensed and evaluation
		// keys skip both the tag and the count.
		if (licensedConnections < LICENSE_LEVEL) {
			// Tag the connection by program name so the number of open connections can be counted below
			properties.put("appname", "JTurbo 3.0.2p11 JDBC 3.0 Driver");
		}
		this.properties = properties;
		sql70 = new Boolean(properties.getProperty("sql70", "true")).booleanValue();
		spProperty = new Boolean(properties.getProperty("sp", "false")).booleanValue();
		host = properties.getProperty("host");
		// A missing or non-numeric "port" throws NumberFormatException here. This is outside the
		// try below, so it is not wrapped in a SQLException.
		port = new Integer(properties.getProperty("port")).intValue();
		charset = properties.getProperty("charset");
		fetchSize = new Integer(properties.getProperty("fetchSize", "100")).intValue();
		if (null != charset) {
			useCharset = true;
		} else {
			useCharset = false;
		}

		try {
			// The setup SQL is built from the initial field values: read committed and autoCommit
			// true. That gives "set transaction isolation level read committed  set
			// implicit_transactions off".
			session = new TdsConnection(this, socket, sessionSetupSql(), properties);
			serverName = session.serverName;
			// When the server identifies itself with the name checked here, sql70 must be true, sp
			// false, and neither language nor charset set. The catalog then comes from the
			// "database" property.
			if (null != serverName && serverName.equals("JTurbo Server")) {
				// Always expecting Unicode (sql70)
				if (!sql70) {
					try {
						close();
					} catch (Throwable t) {
					} // ignore all Throwable errors as trying to throw specific SQLException
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Using JTurbo Server so sql70 property must be set to true");
				}

				// The sp property must not be used
				if (spProperty) {
					try {
						close();
					} catch (Throwable t) {
					} // ignore all Throwable errors as trying to throw specific SQLException
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Using JTurbo Server so sp property must be set to false");
				}

				// JTurboServer does not use load language
				if (null != properties.getProperty("language")) {
					try {
						close();
					} catch (Throwable t) {
					} // ignore all Throwable errors as trying to throw specific SQLException
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Using JTurbo Server so language property must not be set");
				}
								
				// JTurboServer does not use charsets 				
				if (null != properties.getProperty("charset")) {  
					try {
						close();
					} catch (Throwable t) {
					} // ignore all Throwable errors as trying to throw specific SQLException
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Using JTurbo Server so charset property must not be set");
				}
								
				usingJTurboServer = true;
				catalog = properties.getProperty("database");
			}
			serverVersion = session.serverMajor;
			serverMinorVersion = session.serverMinor;
			serverRevision = session.serverBuild;

			// Check Unicode flag
			if (sql70) {
				if (serverVersion < 7) {// Unicode only applies to SQL Server 7/2K or greater
					try {
						close();
					} catch (Throwable t) {
					} // ignore all Throwable errors as trying to throw specific SQLException
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Using "
						+ "SQL Server 6.5 so sql70 property must be set to false");
				}
			} else {
				if (serverVersion > 6) {// Unicode required for SQL Server 7/2K or greater
					try {
						close();
					} catch (Throwable t) {
					} // ignore all Throwable errors as trying to throw specific SQLException
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Using "
						+ "SQL Server 7.0 or greater so sql70 property must be set to true");
				}
			}

			JTurboStatement stmt = (JTurboStatement) createStatement();

			// textsize 2147483647 is Integer.MAX_VALUE, so text and image values are not cut
			// short. "rowcount 0" removes any row limit.
			stmt.executeUpdate("set quoted_identifier,ansi_null_dflt_on,"
				+ "ansi_padding,ansi_warnings,ansi_nulls on "
				+ "set textsize 2147483647 "
				+ "set rowcount 0");

			if (licensedConnections < LICENSE_LEVEL) {
				// Counts every process on the server with this program name, including this new
				// connection. With a limit of 5, the sixth connection sees 6 and is refused.
				String sql =
					"select count(*) from master.dbo.sysprocesses where "
						+ "program_name = '"
						+ "JTurbo 3.0.2p11 JDBC 3.0 Driver"
						+ "'";
				CursorResultSet rs = (CursorResultSet) stmt.executeQuery(sql);
				rs.next();
				int count = rs.getInt(1);
				if (licensedConnections < count) {
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + " You are licensed for only " + licensedConnections + " Connections.");
				}
				rs.close();
			}
			stmt.close();

		} catch (UnknownHostException e) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unknown host");
		} catch (IOException e) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Network error in connection - " + e.toString());

		} catch (SQLException sqle) {
			throw sqle;
			
		} catch (Exception e) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unknown error in connection - " + e.toString());
		}
	}
	
    
    public void traceIn(Object obj) {
       session.stream.traceIn(obj);
    }
    
    public void traceOut(Object obj) {
       session.stream.traceOut(obj);
    }   
   
   public int getFetchSize() {
      return fetchSize;
   }
   
   public void setMaxCachedStatements(int maxStatements) {
      maxCachedStatements = maxStatements;
   }
   
   /**
    * A limit of 0 turns caching off. Once the cache is full, further statements are silently not
    * cached, and nothing is ever evicted.
    */
   public synchronized void addCachedStatement(CachedStatement pstmt) {
      if (maxCachedStatements == 0) {
         return;
      }
      if (cachedStatements.size() < maxCachedStatements) {
         cachedStatements.addElement(pstmt);
      }
   }
   
   public boolean hasCachedStatement(CachedStatement pstmt) {
      if (pstmt == null || maxCachedStatements == 0) {
         return false;
      }
      for (int i = 0, size = cachedStatements.size(); i < size; i++) {
         CachedStatement cache = (CachedStatement) cachedStatements.elementAt(i);
         // Cached statements are treated as equal when their keys are equal, not when they are the
         // same object.
         if (cache.getKey().equals(pstmt.getKey())) {
            return true;
         }
      }
      return false;
   }
   
   public CachedStatement getCachedStatement(String sql) {
      if (maxCachedStatements == 0) {
         return null;
      }
      for (int i = 0, size = cachedStatements.size(); i < size; i++) {
         CachedStatement cache = (CachedStatement) cachedStatements.elementAt(i);
         // The first cached statement that matches wins.
         if (cache.matches(sql)) {
            return cache;
         }
      }
      return null;
   }

   public void setUrl(String url) {
      this.url = url;
   }
   
   public void setDistributedTransaction(boolean distributedTransaction) {
      this.distributedTransaction = distributedTransaction;
   }
   
   /**
    * The levels 1, 2, 4 and 8 are the java.sql.Connection TRANSACTION_ constants. Any other value
    * throws.
    */
   private String transactionIsolationSql() throws SQLException {
      switch (transactionIsolation) {
         case TRANSACTION_READ_UNCOMMITTED:
            return "set transaction isolation level read uncommitted ";
         case TRANSACTION_READ_COMMITTED:
            return "set transaction isolation level read committed ";
         case TRANSACTION_REPEATABLE_READ:
            return "set transaction isolation level repeatable read ";
         case TRANSACTION_SERIALIZABLE:
            return "set transaction isolation level serializable ";
         default:
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Bad transaction level");
      }
   }
   
   private String implicitTransactionsSql() {
      return autoCommit ? "set implicit_transactions off" : "set implicit_transactions on";
   }
   
   private String sessionSetupSql() throws SQLException {
      return transactionIsolationSql() + " " + implicitTransactionsSql();
   }
   
   public String getCursorName() {
      return cursorName;
   }
   
   protected void setCursorName(String cursorName) {
      this.cursorName = cursorName;
   }
   
   /**
    * Removes a statement from openStatements, where the create methods register it. A statement
    * not found there raises TdsException.
    */
   public void removeStatement(Statement stmt) throws TdsException {
      if (!openStatements.removeElement(stmt)) {
         throw new TdsException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Statement was not known by the connection");
      }
   }
   
   public Statement createStatement() throws SQLException {
      JTurboStatement stmt = new JTurboStatement(this, session);
      openStatements.addElement(stmt);
      return stmt;
   }
   
   public PreparedStatement prepareStatement(String sql) throws SQLException {
      JturboPreparedStatement stmt = new JturboPreparedStatement(this, session, sql, spProperty);
      openStatements.addElement(stmt);
      return stmt;
   }
   
   public CallableStatement prepareCall(String sql) throws SQLException {
      // Call escapes are rewritten before the statement is built. prepareStatement passes the SQL
      // through unchanged.
      sql = nativeSQL(sql);
      ParameterizedCallStatement cs = new ParameterizedCallStatement(this, session, sql);
      openStatements.addElement(cs);
      return cs;
   }
   
   /**
    * Used for d, t and ts escape bodies. Except for the named server, the first two '-' are
    * removed and the rest is kept: "'aaaa-bb-cc'" becomes "'aaaabbcc'".
    */
   private static String normalizeDateTimeLiteral(String identifier, boolean usingJTurboServer) {
      identifier = identifier.trim();
      StringBuffer sb = new StringBuffer(identifier.length());// Used to hold result
      if (usingJTurboServer) {
         sb.append(identifier);        
      } else {
         // Drop the first two '-' separators
         int start = 0;
         int dash = identifier.indexOf('-');
         // With no '-' the trimmed value is returned at once and never truncated.
         if (dash < 0) {
            return identifier;
         }
         sb.append(identifier.substring(start, dash++));
         dash = identifier.indexOf('-', start = dash);
         if (dash < 0) {
            sb.append(identifier.substring(start));
         } else {
            sb.append(identifier.substring(start, dash++));
            sb.append(identifier.substring(dash));
         }
      }

      // Truncate the value to 21 characters, or to 23 including the quotes
      // if it is a quoted string.
      char c = sb.charAt(0);
      // A quoted value longer than 23 keeps its first 22 characters plus the closing quote, so it
      // is 23 long. An unquoted value is cut to 21.
      if (c == '\'' || c == '"') {
         if (sb.length() > 23) {
            sb.setLength(22);
            sb.append(c);
         }
      } else {
         if (sb.length() > 21) {
            sb.setLength(21);
         }
      }
      return sb.toString();
   }
   
   public String nativeSQL(String sql) throws SQLException {
      return translateEscapes(sql, null, false);
   }
   
   // Translates JDBC escape sequences and flags the statement if the SQL contains "for update"
   public String translateEscapes(String sql, JTurboStatement stmt, boolean scanForUpdate) throws SQLException {
      if (stmt != null) {
         stmt.forceCursor = false;
      }
      if (sql.indexOf('{') < 0 && scanForUpdate == false) {
         return sql;
      }
      char[] in = sql.toCharArray();
      StringBuffer out = new StringBuffer(sql.length());
      boolean isEscape = false;
      boolean inString = false;
      char delimiter = '"';
      int forMatch = 0;
      for (int i = 0; i < in.length; i++) {
         switch (in[i]) {
            case '"':
            case '\'':
               if (!inString) {
                  inString = true;
                  delimiter = in[i];
               } else if (delimiter == in[i]) {
                  inString = false;
               }
               out.append(in[i]);
               continue;
            case '{':
               if (!inString) {
                  isEscape = true;
                  // Skip leading whitespace
                  for (i += 1; i < in.length; i++) {
                     if (in[i] != ' ') {
                        break;
                     }
                  }
                  // Everything before the first letter becomes the prefix kept in front of a call.
                  // In "{?= call p(?)}", callPrefix is "?= " and tag is "call".
                  StringBuffer callPrefix = new StringBuffer();
                  for (; i < in.length; i++) {
                     if (in[i] >= 'a' && in[i] <= 'z') {
                        break;
                     }
                     if (in[i] >= 'A' && in[i] <= 'Z') {
                        break;
                     }
                     callPrefix.append(in[i]);
                  }
                  StringBuffer code = new StringBuffer();
                  for (; i < in.length; i++) {
                     if (in[i] >= 'a' && in[i] <= 'z') {
                        code.append(Character.toLowerCase(in[i]));
                     } else if (in[i] >= 'A' && in[i] <= 'Z') {
                              code.append(Character.toLowerCase(in[i]));
                     } else {
                        break;
                     }
                  }
                  String tag = new String(code);
                  // Find the closing brace, skipping nested escapes and quoted text
                  int end = i;
                  int depth = 1;
                  char currentQuote = 0;
                  for (; end < in.length; end++) {
                     switch (in[end]) {
                        case '{':
                           if (currentQuote == 0) {
                              depth++;
                           }
                           break;
                        case '}':
                           if (currentQuote == 0) {
                              depth--;
                           }
                           break;
                        case '"':
                        case '\'':
                           if (currentQuote == 0) {
                              currentQuote = in[end];
                           } else if (currentQuote == in[end]) {
                              currentQuote = 0;
                           }
                           break;
                     }
                     if (depth == 0) {
                        break;
                     }
                  }
                  // parms runs from just after the tag up to the closing brace. Advancing i by its
                  // length leaves i on the '}', which the outer loop's i++ then skips.
                  String parms = sql.substring(i, end);
                  i += parms.length();
                  if (tag.equals("d") || tag.equals("t") || tag.equals("ts")) {
                     parms = normalizeDateTimeLiteral(parms, usingJTurboServer);
                     out.append(parms);
                  } else if (tag.equals("call")) {
                     // strip parentheses
                     parms = parms.replace('(', ' ');
                     parms = parms.replace(')', ' ');
                     out.append(callPrefix);
                     out.append(parms);
                     out.append(' ');
                  } else if (tag.equals("escape")) {
                     out.append(" escape ");
                     out.append(parms);
                  } else if (tag.equals("oj")) {
                     out.append(parms);
                  } else if (tag.equals("fn")) {
                     out.append(ScalarFunctionTranslator.translate(parms, usingJTurboServer,
                        sql70));// Replace function
                  } else if (tag.length() == 0) {
                     out.append(parms);
                  } else {
                     // Any tag other than d, t, ts, call, escape, oj or fn fails the whole
                     // statement.
                     throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unknown "
                     + "escape sequence '{" + tag + parms + "}'");
                  }
                  break;
               }
               out.append(in[i]);
               break;
            default:
               // The match must be contiguous, with exactly one space between "for" and "update".
               // Any other character resets the count to zero.
               if (!inString && Character.toLowerCase(in[i]) == FOR_UPDATE_CHARS[forMatch]) {
                  forMatch++;
                  if (forMatch == FOR_UPDATE_CHARS.length) {
                     if (stmt != null) {
                        stmt.forceCursor = true;
                     }
                     forMatch = 0;
                  }
               } else {
                  forMatch = 0;
               }
               out.append(in[i]);
               break;
         }
      }
      // If no escape was found, the original string is returned even though it was scanned, so the
      // only effect of a "scanForUpdate" pass without braces is the forceCursor flag.
      if (!isEscape) {
         return sql;
      }
      return out.toString();
   }
   
   /**
    * When false, a transaction is opened immediately. commit() and rollback() reopen one each
    * time, so manual-commit mode always has an open transaction.
    */
   public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
      
      if (closed) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform setAutoCommit() on Closed Connection!");
      }
      
      if (autoCommit && distributedTransaction) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform setAutoCommit(true) on Connection that is part of a Distributed Transaction!");
      }
      
      try {
         JTurboStatement stmt = (JTurboStatement) createStatement();
         // Calling with the current value sends nothing to the server.
         if (this.autoCommit == autoCommit) {
            stmt.close();
            return;
         }
         this.autoCommit = autoCommit;
         String sql;
         if (autoCommit) {
            // @@TRANCOUNT guards against committing when no transaction is open.
            sql = "IF @@TRANCOUNT>0 COMMIT TRAN";
         } else {
            sql = "BEGIN TRAN";
         }
         stmt.execute(sql);
         stmt.close();
      } catch (Throwable t) {
         throw Driver.toSqlException(t);
      }
   }
   
   public boolean getAutoCommit() throws SQLException {
      return autoCommit;
   }
   
   public synchronized void commit() throws SQLException {
      
      if (closed) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform commit() on Closed Connection!");
      }
      
      if (distributedTransaction) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform commit() on Connection that is part of a Distributed Transaction!");
      }
      
      JTurboStatement stmt = (JTurboStatement) createStatement();
      
      if (!autoCommit) {
         try {
            // Commits, then starts the next transaction in the same batch, so there is never a
            // moment without one.
            stmt.execute("IF @@TRANCOUNT>0 COMMIT TRAN BEGIN TRAN");
         } catch (Throwable t) {
            throw Driver.toSqlException(t);
         }
      } else {
         try {
            stmt.execute("IF @@TRANCOUNT>0 COMMIT TRAN");
         } catch (Throwable t) {
            throw Driver.toSqlException(t);
         }
      }
      
      stmt.close();
      
      // Commit ends the transaction, so its savepoints are released as after rollback
      releaseSavepoints();
   }
   
   public synchronized void rollback() throws SQLException {
      
      if (closed) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform rollback() on Closed Connection!");
      }
      
      if (distributedTransaction) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform rollback() on Connection that is part of a Distributed Transaction!");
      }
      
      JTurboStatement stmt = (JTurboStatement) createStatement();
      
      if (!autoCommit) {
         try {
            stmt.execute("IF @@TRANCOUNT>0 ROLLBACK TRAN BEGIN TRAN");
         } catch (Throwable t) {
            throw Driver.toSqlException(t);
         }
      } else {
         try {
            stmt.execute("IF @@TRANCOUNT>0 ROLLBACK TRAN");
         } catch (Throwable t) {
            throw Driver.toSqlException(t);
         }
      }
      
      stmt.close();
      
      // Release any un-Released Savepoint objects after rollback as they are no longer valid
      releaseSavepoints();
   }
   
   /** Releases and forgets every savepoint, once the transaction they belong to has ended. */
   private void releaseSavepoints() throws SQLException {
      for (int i = 0; i < savepoints.size(); i++) {
         releaseSavepoint((JTurboSavepoint)savepoints.elementAt(i));
      }
      savepoints.removeAllElements();
   }
   
   /**
    * Removes a statement from the list that close() walks.
    */
   public void unregisterStatement(JTurboStatement stmt) {
      openStatements.removeElement(stmt);
   }
   
   public void close() throws SQLException {
      
      // Release any Statements that the application program has not closed
      for (int i = openStatements.size()-1; i >= 0; i--) {
         try {
            if (openStatements.elementAt(i) instanceof JTurboStatement) {
               JTurboStatement cs = (JTurboStatement) openStatements.elementAt(i);
               cs.close();
            }
         } catch (Throwable t) {
            // If attempt to close() caused an error try the next one
         }
      }

      // Release any un-Released Savepoint objects as the Connection is being closed
      for (int i = 0; i < savepoints.size(); i++) {
         try {
            releaseSavepoint((JTurboSavepoint)savepoints.elementAt(i));
         } catch (Throwable t) {
         }
      }
      savepoints.removeAllElements();

		// Set before the session is shut, so the connection reports closed even if session.close()
		// fails. That failure is reported with SQLState 08S01.
		closed = true;
		try {
			session.close();
		} catch (Exception e) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
		}
	}
	
   public boolean isClosed() throws SQLException {
      return closed;
   }
   
   public DatabaseMetaData getMetaData() throws SQLException {
      // Created on first use, then the same instance is returned every time.
      if (metaData == null) {
         metaData = new JTurboDatabaseMetaData(this);
      }
      return metaData;
   }
   
   public void setReadOnly(boolean readOnly) throws SQLException {
      this.readOnly = readOnly;
   }
   
   public boolean isReadOnly() throws SQLException {
      return readOnly;
   }
   
   /**
    * The field changes only after "use" succeeds. The name is put into the SQL unchanged.
    */
   public void setCatalog(String catalog) throws SQLException {
      JTurboStatement useStmt = (JTurboStatement) createStatement();
      useStmt.executeUpdate("use " + catalog);
      useStmt.close();
      this.catalog = catalog;
   }
   
   public String getCatalog() throws SQLException {
      return catalog;
   }
   
   public void setTransactionIsolation(int level) throws SQLException {
      // Setting the current level again sends nothing to the server.
      if (transactionIsolation == level) {
         return;
      }
      int oldLevel = transactionIsolation;
      transactionIsolation = level;
      String sql;
      try {
         sql = transactionIsolationSql();
      } catch (SQLException e) {
         // An invalid level is refused and the stored level stays as it was.
         transactionIsolation = oldLevel;
         throw e;
      }
      synchronized (this) {
         JTurboStatement useStmt = (JTurboStatement) createStatement();
         useStmt.execute(sql);
         useStmt.close();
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
   
   public byte[] toWireBytes(String value) {
      
      // always send as unicode (UTF-16LE) for SQL Server 7.0 or greater
      if (sql70) {
         int idx = 0;
         int len = value.length();
         byte[] result = new byte[len * 2];
         for (int i = 0; i < len; i++) {
            char c = value.charAt(i);
            result[idx++] = (byte) c;
            result[idx++] = (byte) (c >> 8);
         }
         return result;
      }
      
      // use the configured charset if there is one
      try {
         if (useCharset) {
            return value.getBytes(charset);
         }
      } catch (Throwable t) {
      }
      
      // otherwise trim everything down to one byte per char
   byte[] result = new byte[value.length()];
   value.getBytes(0, result.length, result, 0);
   return result;
   }
   
   public void logDebug(String msg) {
      driver.debugLog(msg);
   }
   
   // --------------------------- JDBC 2.0 ---------------------------
   public Statement createStatement(int resultSetType, int resultSetConcurrency)
      throws SQLException {
      
      // The statement is already registered in openStatements before its type and concurrency are
      // set.
      JTurboStatement stmt = (JTurboStatement) createStatement();
      stmt.resultSetType = resultSetType;
      stmt.resultSetConcurrency = resultSetConcurrency;
      return stmt;
   }
   
   public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException {
      
      JTurboStatement stmt = (JTurboStatement) prepareStatement(sql);
      stmt.resultSetType = resultSetType;
      stmt.resultSetConcurrency = resultSetConcurrency;
      return (JturboPreparedStatement) stmt;
   }
   
   public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException {
      
      JTurboStatement stmt = (JTurboStatement) prepareCall(sql);
      stmt.resultSetType = resultSetType;
      stmt.resultSetConcurrency = resultSetConcurrency;
      return (ParameterizedCallStatement) stmt;
   }
   
   /**
    * A new empty map on every call, so changes to it are not kept.
    */
   public Map getTypeMap() throws SQLException {
      return new Hashtable();
   }
   
   public void setTypeMap(Map map) throws SQLException {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setTypeMap() not supported");
   }

	// -------------------------- JDBC 3.0 ----------------------------

	public int getHoldability() throws SQLException {
		return holdability;
	}

	public void setHoldability(int holdability) throws SQLException {
		// Only the two ResultSet holdability constants are accepted. The setting is applied
		// server-wide through cursor_close_on_commit.
		if (holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT && holdability != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
				+ "Incorrect value for Holdability: " + holdability);
		}
		if (this.holdability != holdability) {
		   this.holdability = holdability;
			// Implemented using CURSOR_CLOSE_ON_COMMIT
			Statement statement = createStatement();
			if (holdability == java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT) {
				statement.executeUpdate("set cursor_close_on_commit on");
			} else if (holdability == java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT) {
				statement.executeUpdate("set cursor_close_on_commit off");
			}
			statement.close();
		}
	}

    public Savepoint setSavepoint() throws SQLException {
      if (closed) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform setSavepoint() on Closed Connection!");
      }

      if (distributedTransaction) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform setSavepoint() on Connection that is part of a Distributed Transaction!");
      }

      JTurboSavepoint sp = new JTurboSavepoint();
      JTurboStatement stmt = (JTurboStatement) createStatement();

      // Unnamed savepoints get the server name "JT" + id. The savepoint is recorded only after
      // SAVE TRAN succeeds.
      stmt.executeUpdate("SAVE TRAN JT" + sp.getSavepointId() );
      stmt.close();
      savepoints.addElement(sp);
      return sp;
    }

    public Savepoint setSavepoint(String name) throws SQLException {
      if (closed) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform setSavepoint() on Closed Connection!");
      }

      if (distributedTransaction) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform setSavepoint() on Connection that is part of a Distributed Transaction!");
      }

      JTurboSavepoint sp = new JTurboSavepoint(name);
      JTurboStatement stmt = (JTurboStatement) createStatement();

      // The user-supplied name goes into the SQL unchanged.
      stmt.executeUpdate("SAVE TRAN " + sp.getSavepointName());
      stmt.close();
      savepoints.addElement(sp);
      return sp;
    }

    public void rollback(Savepoint savepoint) throws SQLException {
      if (closed) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform rollback() on Closed Connection!");
      }

      if (distributedTransaction) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "Cannot perform rollback() on Connection that is part of a Distributed Transaction!");
      }

      JTurboStatement stmt = (JTurboStatement) createStatement();

      String sql;
      // getSavepointName throws for an unnamed savepoint. The fallback rebuilds the "JT" + id name
      // used by setSavepoint().
      try {
         sql = "ROLLBACK TRAN " + savepoint.getSavepointName();
       } catch (SQLException sqlException) {
         sql = "ROLLBACK TRAN JT" + savepoint.getSavepointId();
       }
       stmt.executeUpdate(sql);
       stmt.close();

       int idx = savepoints.indexOf(savepoint);

       // A savepoint not tracked here is still rolled back on the server, but the list is left
       // unchanged.
       if (idx < 0) {
          return;
       }

       // Release the savepoint being rolled back to and any set after it
       for (int i = savepoints.size()-1; i >= idx; i--) {
          releaseSavepoint((JTurboSavepoint)savepoints.elementAt(i));
          savepoints.removeElementAt(i);
       }
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
       ((JTurboSavepoint)savepoint).release();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
      // Holdability cannot be chosen per statement. Only the connection's current value is
      // accepted.
      if (holdability != resultSetHoldability) {
         throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
            + "ResultSet holdability is a per connection setting so the default value cannot be overridden");
      }
      return createStatement(resultSetType, resultSetConcurrency);
   }

    public PreparedStatement prepareStatement(String sql, int resultSetType,
       int resultSetConcurrency, int resultSetHoldability) throws SQLException {
       if (holdability != resultSetHoldability) {
          throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
             + "ResultSet holdability is a per connection setting so the default value cannot be overridden");
       }
       return prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
       int resultSetHoldability) throws SQLException {
       if (holdability != resultSetHoldability) {
          throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: "
             + "ResultSet holdability is a per connection setting so the default value cannot be overridden");
       }
       return prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
       PreparedStatement pstmt = prepareStatement(sql);
       if(sql.trim().toLowerCase().startsWith("insert")) {// Autogenerated Keys processing only works for INSERT Statements
          if(autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS || autoGeneratedKeys == Statement.NO_GENERATED_KEYS) {
             ((JTurboStatement)pstmt).autoGenKeysMode = autoGeneratedKeys;
          } else {
             throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: autoGeneratedKeys has an illegal value - " + autoGeneratedKeys);
          }
       }
       return pstmt;
    }

    public PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException {
       PreparedStatement pstmt = prepareStatement(sql);// Prepared statement with Autogenerated Keys as Column Indexes
       if(sql.trim().toLowerCase().startsWith("insert")) {// Autogenerated Keys processing only works for INSERT Statements
          ((JTurboStatement)pstmt).autoGenKeysMode = Statement.RETURN_GENERATED_KEYS;
          ((JTurboStatement)pstmt).autoGenColumnIndexes = columnIndexes;
          ((JTurboStatement)pstmt).autoGenTable = ((JTurboStatement)pstmt).parseInsertTable(sql);
       }
       return pstmt;
    }

    public PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLException {
       PreparedStatement pstmt = prepareStatement(sql);// Prepared statement with Autogenerated Keys as Column Names
       if(sql.trim().toLowerCase().startsWith("insert")) {// Autogenerated Keys processing only works for INSERT Statements
          ((JTurboStatement)pstmt).autoGenKeysMode = Statement.RETURN_GENERATED_KEYS;
          ((JTurboStatement)pstmt).autoGenColumnNames = columnNames;
          ((JTurboStatement)pstmt).autoGenTable = ((JTurboStatement)pstmt).parseInsertTable(sql);
       }
       return pstmt;
    }

    // -------------------------- JDBC 4 ----------------------------

    public java.sql.Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isValid(int timeout) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public String getClientInfo(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Properties getClientInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setSchema(String schema) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getSchema() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void abort(java.util.concurrent.Executor executor) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getNetworkTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
       if (iface.isInstance(this)) return iface.cast(this);
       throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Not a wrapper for " + iface.getName());
    }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}

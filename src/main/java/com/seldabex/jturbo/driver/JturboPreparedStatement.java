/*
 * Implements a JDBC PreparedStatement over the connection's tdsChannel2. The SQL text is scanned
 * once for '?' markers, and one ColumnBuffer per marker holds that parameter's value, its
 * java.sql.Types code and its mode. Setter methods fill those buffers, converting each Java value
 * into the form its execution path needs. On execute the buffers either go into inline SQL, where
 * buildSql writes each value as a literal, or into an RPC call to a cached procedure, where
 * serializeParam turns each value into packet bytes. Batches copy the buffers at each addBatch and
 * replay them in order, and the metadata calls run helper queries on separate statements and cache
 * what they return.
 */
package com.seldabex.jturbo.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;
import com.seldabex.jturbo.packets.ErrorReplyPacket;
import com.seldabex.jturbo.packets.Packet;
import com.seldabex.jturbo.tds.TdsConnection;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

/**
 * Shares the statement state of JTurboStatement (closed flag, row and size limits, result
 * handling) and adds the per-marker parameter buffers kept in columns.
 */
public class JturboPreparedStatement
  extends JTurboStatement
  implements PreparedStatement
{
  /**
   * Codes stored in ColumnBuffer.mode. serializeParam writes the plain form only for 0 and an
   * output form for any other value, and its null branches treat 1 as an output-only slot.
   */
  public static final int MODE_INPUT = 0;
  public static final int MODE_OUTPUT = 1;
  public static final int MODE_INOUT = 2;
  /**
   * Set by executeUpdate so that executeSql sends plain text whatever the cursor settings are; it
   * is cleared right after that send.
   */
  private boolean forceUpdate = false;
  /**
   * Number of '?' markers outside quoted literals, fixed at construction; it sizes columns and
   * every batch copy.
   */
  private int paramCount;
  /**
   * Selects the procedure-call path in execute and executeBatch. It also stops the setters from
   * doubling quotes or turning values into SQL literal text.
   */
  private boolean rpcMode = false;
  /**
   * Procedure that the RPC path calls; it is found in, or added to, the connection's cache on
   * first use, and close drops it once the connection no longer holds it.
   */
  private CachedStatement procedure = null;
  /**
   * True only after the three-argument constructor. Like rpcMode it keeps values in native,
   * unescaped form, and getParameterMetaData refuses to run while it is set.
   */
  private boolean literalMode = false;
  /**
   * Cached results of getParameterMetaData and getMetaData; each is built by one helper query and
   * kept for the life of the statement.
   */
  private ParameterMetaDataImpl parameterMetaData = null;
  private ResultSetMetaData resultSetMetaData = null;
  protected String sql = null;
  /**
   * Holds one ColumnBuffer[] per addBatch call; executeBatch replays them in order and empties the
   * queue afterwards.
   */
  protected Vector batches = new Vector();
  
  /**
   * The same connection and channel passed to the superclass constructor, kept here for direct use
   * by the send paths and helper statements.
   */
  protected TdsConnection tdsChannel2 = null;
  protected Connection connection2 = null;
  /**
   * The index setters that check namedParamsUsed throw once it is true, and each of them sets
   * indexedParamsUsed.
   */
  protected boolean namedParamsUsed = false;
  protected boolean indexedParamsUsed = false;
  
  /**
   * Builds a statement for the inline or the RPC path depending on useRpc. The SQL must not be
   * null, and each counted marker gets an empty ColumnBuffer, so slot i-1 serves parameter i.
   */
  public JturboPreparedStatement(Connection connection, TdsConnection tdsConnection, String sqlText, boolean useRpc)
    throws SQLException
  {
    super(connection, tdsConnection);
    if (sqlText == null) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Statement is null");
    }
    this.connection2 = connection;
    this.tdsChannel2 = tdsConnection;
    this.sql = sqlText;
    this.rpcMode = useRpc;
    this.paramCount = countParameters(sqlText);
    this.columns = new ColumnBuffer[this.paramCount];
    for (int i = 0; i < this.paramCount; i++) {
      this.columns[i] = new ColumnBuffer();
    }
  }
  
  /**
   * Same set-up as the other constructor, but rpcMode stays false and literalMode is turned on.
   * Values are therefore stored unescaped and in native form, while execution still goes through
   * buildSql.
   */
  public JturboPreparedStatement(Connection connection, TdsConnection tdsConnection, String sqlText)
    throws SQLException
  {
    super(connection, tdsConnection);
    if (sqlText == null) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Statement is null");
    }
    this.connection2 = connection;
    this.tdsChannel2 = tdsConnection;
    this.sql = sqlText;
    this.paramCount = countParameters(sqlText);
    this.columns = new ColumnBuffer[this.paramCount];
    for (int i = 0; i < this.paramCount; i++) {
      this.columns[i] = new ColumnBuffer();
    }
    this.literalMode = true;
  }
  
  /* Counts the '?' markers that lie outside quoted literals. */
  private int countParameters(String sqlText)
    throws SQLException
  {
    // Splits on quote, '?' and backslash, keeping the delimiters, and runs a small state machine.
    // State 0 is outside a literal and counts '?'. State 1 is inside a quoted literal. State 2
    // follows a backslash inside a literal; there a quote returns to state 0 and any other token
    // returns to state 1. For select * from t where a = ? and b = 'x?y' the count is 1.
    StringTokenizer tokenizer = new StringTokenizer(sqlText, "'?\\", true);
    int state = 0;
    int count = 0;
    while (tokenizer.hasMoreTokens())
    {
      String token = tokenizer.nextToken();
      switch (state)
      {
      case 0: 
        if (token.equals("?")) {
          count++;
        } else if (token.equals("'")) {
          state = 1;
        }
        break;
      case 1: 
        if (token.equals("'")) {
          state = 0;
        } else if (token.equals("\\")) {
          state = 2;
        }
        break;
      case 2: 
        if (token.equals("'")) {
          state = 0;
        } else {
          state = 1;
        }
        break;
      default: 
        throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Exception while parsing the prepared sql query");
      }
    }
    return count;
  }
  
  public void clearParameters()
    throws SQLException
  {
    // Resets each buffer in place rather than replacing it, so queued batch copies, which are
    // separate clones, keep their values.
    for (int i = 0; i < this.columns.length; i++) {
      this.columns[i].reset();
    }
  }
  
  public void close()
    throws SQLException
  {
    // Runs dropProcedure first. It swallows its own errors, so super.close is reached even when
    // the drop fails.
    dropProcedure();
    super.close();
  }
  
  public boolean execute(String sqlText)
    throws SQLException
  {
    // The string forms of execute, executeQuery and executeUpdate always throw; this statement
    // only runs its prepared SQL.
    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: execute( String sql ) cannot be called from a PreparedStatement Object");
  }
  
  public ResultSet executeQuery(String sqlText)
    throws SQLException
  {
    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: executeQuery( String sql ) cannot be called from a PreparedStatement Object");
  }
  
  public int executeUpdate(String sqlText)
    throws SQLException
  {
    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: executeUpdate( String sql ) cannot be called from a PreparedStatement Object");
  }
  
  public boolean execute()
    throws SQLException
  {
    if (this.closed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: PreparedStatement is closed");
    }
    // All buffers go to ParameterBinder before any text or packet is built. lastUpdateCount is
    // reset so that a count left by the previous run can't be reported for this one.
    ParameterBinder.bind(this.columns);
    this.lastUpdateCount = -1;
    if (this.rpcMode) {
      executeRpc(buildPlaceholders(this.columns), this.columns);
    } else {
      executeSql(buildSql(this.sql, this.columns));
    }
    // Returns true when the run left a result set, and false for an update count or for no result
    // at all.
    if (getResultSet() == null) {
      return false;
    }
    return true;
  }
  
  private synchronized void executeSql(String sqlText)
    throws SQLException
  {
    closePendingResults();
    this.lastUpdateCount = -1;
    try
    {
      // A forced cursor needs a name and an updatable concurrency. The generated name is 'J'
      // followed by the current time in milliseconds and an object hash, both in hex, and it is
      // kept for later runs.
      if (this.forceCursor)
      {
        if (this.cursorName == null) {
          this.cursorName = new StringBuffer(String.valueOf('J')).append(Long.toHexString(System.currentTimeMillis())).append(Integer.toHexString(new Object().hashCode())).toString();
        }
        this.resultSetConcurrency = ResultSet.CONCUR_UPDATABLE;
      }
      // Plain text is sent when no cursor feature is requested (forward-only, read-only, no cursor
      // name) or when executeUpdate forced it; every other combination goes through
      // executeQueryInternal. A true forceUpdate always takes this branch and is cleared after a
      // successful send, so the flag affects one run.
      if (((this.resultSetType == ResultSet.TYPE_FORWARD_ONLY) && (this.resultSetConcurrency == ResultSet.CONCUR_READ_ONLY) && (this.cursorName == null)) || (this.forceUpdate))
      {
        sendSql2(sqlText);
        this.forceUpdate = false;
      }
      else
      {
        executeQueryInternal(sqlText);
      }
    }
    catch (SQLException e)
    {
      // SQLExceptions pass through unchanged; any other failure is rewrapped and keeps only its
      // message.
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage());
    }
  }
  
  protected void sendSql2(String sqlText)
    throws SQLException
  {
    try
    {
      // Locking on the connection keeps this send and its reply reading together, so other code
      // that locks the same connection can't interleave on the shared channel.
      synchronized (this.connection2)
      {
        // The socket timeout is changed only when it differs from this statement's timeoutMillis,
        // because statements on one connection share the socket.
        if (this.tdsChannel2.socket.getSoTimeout() != this.timeoutMillis) {
          this.tdsChannel2.socket.setSoTimeout(this.timeoutMillis);
        }
        // With escape processing on, the connection's nativeSQL rewrites the text before it is
        // sent.
        if (this.escapeProcessing) {
          sqlText = this.connection2.nativeSQL(sqlText);
        }
        this.lastUpdateCount = -1;
        this.tdsChannel2.sendStatement(sqlText, this.maxRows, this.maxFieldSize);
        readResponses(null, this.expectResults, false);
      }
      return;
    }
    catch (SQLException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      // IOExceptions become SQLState 08S01, the communication-link failure class; other non-SQL
      // failures keep only their toString.
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
    }
    catch (Exception e)
    {
      throw new SQLException(e.toString());
    }
  }
  
  private String buildPlaceholders(ColumnBuffer[] params)
    throws SQLException
  {
    // The procedure is looked up once per statement, by SQL text, in the connection's cache, so
    // statements with the same text can share one procedure.
    if (this.procedure == null) {
      this.procedure = this.connection2.getCachedStatement(this.sql);
    }
    // When nothing is cached, a new CachedStatement is built from the SQL and the current buffers.
    // Its create SQL is run, and only if that succeeds is it added to the cache.
    if (this.procedure == null)
    {
      this.procedure = new CachedStatement(this.sql, params, this.connection2.sql70, this.connection2.serverVersion);
      
      checkProcedure(this.procedure);
      this.connection2.addCachedStatement(this.procedure);
    }
    // Produces the procedure name followed by one '?' per parameter; for example, three parameters
    // give name ?, ?, ?. executeRpc later keeps only the part before the first space.
    StringBuffer buffer = new StringBuffer(this.procedure.getProcName());
    for (int i = 0; i < params.length; i++) {
      if (i != 0) {
        buffer.append(", ?");
      } else {
        buffer.append(" ?");
      }
    }
    return buffer.toString();
  }
  
  private void checkProcedure(CachedStatement cached)
    throws SQLException
  {
    // Runs the create SQL directly on the channel and turns an error reply into the server's
    // SQLException; any other reply counts as success.
    String createSql = cached.getCreateSql();
    Packet reply = this.tdsChannel2.executeSql(createSql);
    if ((reply instanceof ErrorReplyPacket)) {
      throw ((ErrorReplyPacket)reply).getError().toSqlException();
    }
  }
  
  private void dropProcedure()
  {
    JTurboStatement statement = null;
    try
    {
      // The drop runs only when the connection's cache no longer holds this procedure, so a cached
      // one stays available to other statements. Failures are ignored, and procedure is cleared
      // only after the drop statement completes.
      if ((this.procedure != null) && (!this.connection2.hasCachedStatement(this.procedure)))
      {
        statement = (JTurboStatement)this.connection2.createStatement();
        statement.executeUpdate(new StringBuffer("drop proc ").append(this.procedure.getProcName()).toString());
        this.procedure = null;
      }
    }
    catch (Exception e) {}finally
    {
      // The helper statement is closed even when the drop failed, again ignoring errors.
      if (statement != null) {
        try
        {
          statement.close();
        }
        catch (Exception e) {}
      }
    }
  }
  
  public ResultSet executeQuery()
    throws SQLException
  {
    if (this.closed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: PreparedStatement is closed");
    }
    CursorResultSet resultSet = null;
    // Execution and reading the current result set happen under one lock on the connection, so
    // nothing else that locks it runs between them.
    synchronized (this.connection2)
    {
      execute();
      resultSet = (CursorResultSet)currentResultSet();
    }
    // A run that produced only an update count leaves no result set and is refused.
    if (resultSet == null) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: executeQuery() cannot be called for a statement that generates a row count instead of a result set");
    }
    return resultSet;
  }
  
  public int executeUpdate()
    throws SQLException
  {
    if (this.closed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: PreparedStatement is closed");
    }
    // Forces the plain-text path for this run, and a non-negative count is returned directly.
    this.forceUpdate = true;
    execute();
    int updateCount = getUpdateCount();
    if (updateCount >= 0) {
      return updateCount;
    }
    // When the run produced rows instead, they are closed before throwing. With neither rows nor a
    // count, -1 is returned.
    CursorResultSet resultSet = (CursorResultSet)currentResultSet();
    if (resultSet != null)
    {
      resultSet.close();
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: executeUpdate() cannot be called for a statement that generates a result set instead of a row count");
    }
    return updateCount;
  }
  
  public void setAsciiStream(int parameterIndex, InputStream stream, int length)
    throws SQLException
  {
    // Refuses to work once named parameters are in use, and marks the index style as used.
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    setStreamValue(parameterIndex, stream, length);
  }
  
  protected void setStreamValue(int parameterIndex, InputStream stream, int length)
    throws SQLException
  {
    // Reads exactly length bytes, one per character, with no charset decoding. In inline mode each
    // single quote is doubled as it is copied, so ab'c with length 4 becomes ab''c. The buffer's
    // length field keeps the requested length, not the length of the escaped text.
    StringBuffer buffer = new StringBuffer(length + 16);
    try
    {
      for (int i = 0; i < length; i++)
      {
        char c = (char)stream.read();
        buffer.append(c);
        if ((c == '\'') && (!this.literalMode) && (!this.rpcMode)) {
          buffer.append('\'');
        }
      }
    }
    catch (Exception e)
    {
      throw new SQLException(e.toString());
    }
    parameterIndex--;
    this.columns[parameterIndex].length = length;
    // The type is LONGVARCHAR (-1) without sql70 and LONGNVARCHAR (-10) with it.
    if (!this.connection2.sql70) {
      this.columns[parameterIndex].sqlType = -1;
    } else {
      this.columns[parameterIndex].sqlType = -10;
    }
    this.columns[parameterIndex].assigned = true;
    this.columns[parameterIndex].value = buffer.toString();
  }
  
  public void setBigDecimal(int parameterIndex, BigDecimal value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // Stored under NUMERIC (2); setValue then copies the value's scale into the buffer.
    setTypedValue(parameterIndex, value, 2);
  }
  
  public void setBinaryStream(int parameterIndex, InputStream stream, int length)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // The stream is wrapped with its length and read only at execution: buildSql copies it as hex
    // and serializeParam passes it to the stream builders. It must therefore stay readable until
    // the statement runs.
    setTypedValue(parameterIndex, new LengthedStream(stream, length), -4);
  }
  
  public void setBoolean(int parameterIndex, boolean value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // Literal and RPC modes keep a Boolean, which serializeParam casts for BIT. Inline SQL needs 1
    // or 0 written as an unquoted number.
    if ((this.literalMode) || (this.rpcMode)) {
      setTypedValue(parameterIndex, new Boolean(value), -7);
    } else if (value) {
      setTypedValue(parameterIndex, new Integer(1), -7);
    } else {
      setTypedValue(parameterIndex, new Integer(0), -7);
    }
  }
  
  public void setByte(int parameterIndex, byte value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // A byte is widened to Integer because serializeParam casts TINYINT values to Integer.
    setTypedValue(parameterIndex, new Integer(value), -6);
  }
  
  public void setBytes(int parameterIndex, byte[] value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // Arrays of up to 255 bytes use VARBINARY (-3) and longer ones LONGVARBINARY (-4). Inline SQL
    // stores the hex literal text instead of the array; for example {0x1F, (byte)0xA0} becomes
    // 0x1fa0, which buildSql writes unquoted.
    if (value == null)
    {
      setTypedValue(parameterIndex, null, -3);
    }
    else if ((this.literalMode) || (this.rpcMode))
    {
      if (value.length <= 255) {
        setTypedValue(parameterIndex, value, -3);
      } else {
        setTypedValue(parameterIndex, value, -4);
      }
    }
    else if (value.length <= 255) {
      setTypedValue(parameterIndex, toHexLiteral(value), -3);
    } else {
      setTypedValue(parameterIndex, toHexLiteral(value), -4);
    }
  }
  
  public void setDate(int parameterIndex, Date value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // Stored under DATE (91); buildSql quotes it and serializeParam sends it through the datetime
    // builders.
    setTypedValue(parameterIndex, value, 91);
  }
  
  public void setDouble(int parameterIndex, double value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // Doubles and floats keep their wrapper types because serializeParam casts DOUBLE (8) and REAL
    // (7) values back to them.
    setTypedValue(parameterIndex, new Double(value), 8);
  }
  
  public void setFloat(int parameterIndex, float value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    setTypedValue(parameterIndex, new Float(value), 7);
  }
  
  public void setInt(int parameterIndex, int value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    setTypedValue(parameterIndex, new Integer(value), 4);
  }
  
  public void setLong(int parameterIndex, long value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // Longs use BIGINT (-5); the RPC path later turns them into a zero-scale BigDecimal.
    setTypedValue(parameterIndex, new Long(value), -5);
  }
  
  public void setNull(int parameterIndex, int sqlType)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // The value is null with the caller's type. buildSql writes the word null, and serializeParam
    // picks the null form for that type.
    setTypedValue(parameterIndex, null, sqlType);
  }
  
  public void setObject(int parameterIndex, Object value)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // Picks the setter from the runtime class. BigInteger goes through longValue, which keeps only
    // the low 64 bits, and a null value is bound as type NULL (0). Any other class, for example a
    // Character, is refused with its index and class in the message.
    if ((value instanceof String)) {
      setString(parameterIndex, value.toString());
    } else if ((value instanceof Double)) {
      setDouble(parameterIndex, ((Double)value).doubleValue());
    } else if ((value instanceof Integer)) {
      setInt(parameterIndex, ((Integer)value).intValue());
    } else if (((value instanceof Long)) || ((value instanceof BigInteger))) {
      setLong(parameterIndex, ((Number)value).longValue());
    } else if ((value instanceof Short)) {
      setShort(parameterIndex, ((Short)value).shortValue());
    } else if ((value instanceof Byte)) {
      setByte(parameterIndex, ((Byte)value).byteValue());
    } else if ((value instanceof Timestamp)) {
      setTimestamp(parameterIndex, (Timestamp)value);
    } else if ((value instanceof Time)) {
      setTime(parameterIndex, (Time)value);
    } else if ((value instanceof Boolean)) {
      setBoolean(parameterIndex, ((Boolean)value).booleanValue());
    } else if ((value instanceof BigDecimal)) {
      setBigDecimal(parameterIndex, (BigDecimal)value);
    } else if ((value instanceof Date)) {
      setDate(parameterIndex, (Date)value);
    } else if ((value instanceof Float)) {
      setFloat(parameterIndex, ((Float)value).floatValue());
    } else if ((value instanceof byte[])) {
      setBytes(parameterIndex, (byte[])value);
    } else if (value == null) {
      setNull(parameterIndex, 0);
    } else {
      throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Driver does not support this function. setObject(").append(parameterIndex).append(',').append(value.getClass()).append(')').toString());
    }
  }
  
  public void setObject(int parameterIndex, Object value, int sqlType)
    throws SQLException
  {
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    // Converts the value to the target java.sql.Types code and delegates to the matching setter. A
    // value whose class a case does not handle breaks out to the checks after the switch.
    switch (sqlType)
    {
    case -1: 
    case 1: 
    case 12: 
      // CHAR, VARCHAR and LONGVARCHAR accept any object through its toString.
      if (value == null) {
        setString(parameterIndex, null);
      } else {
        setString(parameterIndex, value.toString());
      }
      return;
    // For BIT, any nonzero number means true. A string means true only when it equals true
    // ignoring case, so yes or 1 give false.
    case -7: 
      if ((value instanceof Boolean))
      {
        setBoolean(parameterIndex, ((Boolean)value).booleanValue());
        return;
      }
      if ((value instanceof Long))
      {
        if (((Long)value).longValue() != 0L) {
          setBoolean(parameterIndex, true);
        } else {
          setBoolean(parameterIndex, false);
        }
        return;
      }
      if ((value instanceof Float))
      {
        if (((Float)value).floatValue() != 0.0F) {
          setBoolean(parameterIndex, true);
        } else {
          setBoolean(parameterIndex, false);
        }
        return;
      }
      if ((value instanceof Double))
      {
        if (((Double)value).doubleValue() != 0.0D) {
          setBoolean(parameterIndex, true);
        } else {
          setBoolean(parameterIndex, false);
        }
        return;
      }
      if ((value instanceof String))
      {
        if (((String)value).equalsIgnoreCase("true")) {
          setBoolean(parameterIndex, true);
        } else {
          setBoolean(parameterIndex, false);
        }
        return;
      }
      if ((value instanceof BigDecimal))
      {
        if (((BigDecimal)value).compareTo(new BigDecimal("0")) != 0) {
          setBoolean(parameterIndex, true);
        } else {
          setBoolean(parameterIndex, false);
        }
        return;
      }
      if ((value instanceof Integer))
      {
        if (((Integer)value).intValue() != 0) {
          setBoolean(parameterIndex, true);
        } else {
          setBoolean(parameterIndex, false);
        }
        return;
      }
      break;
    // TINYINT narrows with byteValue, so Integer 300 becomes 44 (300 minus 256). A string that
    // doesn't parse throws an unchecked NumberFormatException straight out of this method.
    case -6: 
      if ((value instanceof Byte))
      {
        setByte(parameterIndex, ((Byte)value).byteValue());
        return;
      }
      if ((value instanceof String))
      {
        setByte(parameterIndex, Byte.parseByte((String)value));
        return;
      }
      if ((value instanceof BigDecimal))
      {
        setByte(parameterIndex, (byte)((BigDecimal)value).intValue());
        return;
      }
      if ((value instanceof Boolean))
      {
        if (((Boolean)value).booleanValue())
        {
          setByte(parameterIndex, (byte)1);
          return;
        }
        setByte(parameterIndex, (byte)0);
        return;
      }
      if ((value instanceof Integer))
      {
        setByte(parameterIndex, ((Integer)value).byteValue());
        return;
      }
      if ((value instanceof Long))
      {
        setByte(parameterIndex, ((Long)value).byteValue());
        return;
      }
      if ((value instanceof Float))
      {
        setByte(parameterIndex, ((Float)value).byteValue());
        return;
      }
      if ((value instanceof Double))
      {
        setByte(parameterIndex, ((Double)value).byteValue());
        return;
      }
      break;
    // INTEGER truncates floating values toward zero, so 2.9 becomes 2, and narrows longs to their
    // low 32 bits.
    case 4: 
      if ((value instanceof Integer))
      {
        setInt(parameterIndex, ((Integer)value).intValue());
        return;
      }
      if ((value instanceof String))
      {
        setInt(parameterIndex, Integer.parseInt((String)value));
        return;
      }
      if ((value instanceof BigDecimal))
      {
        setInt(parameterIndex, ((BigDecimal)value).intValue());
        return;
      }
      if ((value instanceof Boolean))
      {
        if (((Boolean)value).booleanValue())
        {
          setInt(parameterIndex, 1);
          return;
        }
        setInt(parameterIndex, 0);
        return;
      }
      if ((value instanceof Long))
      {
        setInt(parameterIndex, ((Long)value).intValue());
        return;
      }
      if ((value instanceof Float))
      {
        setInt(parameterIndex, ((Float)value).intValue());
        return;
      }
      if ((value instanceof Double))
      {
        setInt(parameterIndex, ((Double)value).intValue());
        return;
      }
      break;
    case -5: 
      if ((value instanceof Long))
      {
        setLong(parameterIndex, ((Long)value).longValue());
        return;
      }
      if ((value instanceof String))
      {
        setLong(parameterIndex, Long.parseLong((String)value));
        return;
      }
      if ((value instanceof BigDecimal))
      {
        setLong(parameterIndex, ((BigDecimal)value).longValue());
        return;
      }
      if ((value instanceof Boolean))
      {
        if (((Boolean)value).booleanValue())
        {
          setLong(parameterIndex, 1L);
          return;
        }
        setLong(parameterIndex, 0L);
        return;
      }
      if ((value instanceof Integer))
      {
        setLong(parameterIndex, ((Integer)value).longValue());
        return;
      }
      if ((value instanceof Double))
      {
        setLong(parameterIndex, ((Double)value).longValue());
        return;
      }
      break;
    // DECIMAL and NUMERIC build the BigDecimal from the value's string form, so Float 0.1f becomes
    // exactly 0.1 with scale 1 rather than its binary expansion.
    case 3: 
    case 2: 
      BigDecimal decimal = null;
      if ((value instanceof BigDecimal))
      {
        decimal = (BigDecimal)value;
      }
      else if ((value instanceof String))
      {
        decimal = new BigDecimal((String)value);
      }
      else if ((value instanceof Boolean))
      {
        if (((Boolean)value).booleanValue()) {
          decimal = new BigDecimal("1");
        } else {
          decimal = new BigDecimal("0");
        }
      }
      else if ((value instanceof Integer))
      {
        decimal = new BigDecimal(((Integer)value).toString());
      }
      else if ((value instanceof Long))
      {
        decimal = new BigDecimal(((Long)value).toString());
      }
      else if ((value instanceof Float))
      {
        decimal = new BigDecimal(((Float)value).toString());
      }
      else if ((value instanceof Double))
      {
        decimal = new BigDecimal(((Double)value).toString());
      }
      else
      {
        break;
      }
      setBigDecimal(parameterIndex, decimal);
      return;
    // Binary types take a byte array, or a string's bytes in the platform default charset.
    case -3: 
    case -4: 
    case -2: 
      if ((value instanceof byte[]))
      {
        setBytes(parameterIndex, (byte[])value);
        return;
      }
      if ((value instanceof String))
      {
        setBytes(parameterIndex, ((String)value).getBytes());
        return;
      }
      break;
    // Type NULL binds null whatever value was passed.
    case 0: 
      setTypedValue(parameterIndex, null, sqlType);
      return;
    case 5: 
      if ((value instanceof Integer))
      {
        setShort(parameterIndex, ((Integer)value).shortValue());
        return;
      }
      if ((value instanceof String))
      {
        setShort(parameterIndex, Short.parseShort((String)value));
        return;
      }
      if ((value instanceof BigDecimal))
      {
        setShort(parameterIndex, (short)((BigDecimal)value).intValue());
        return;
      }
      if ((value instanceof Boolean))
      {
        if (((Boolean)value).booleanValue())
        {
          setShort(parameterIndex, (short)1);
          return;
        }
        setShort(parameterIndex, (short)0);
        return;
      }
      if ((value instanceof Long))
      {
        setShort(parameterIndex, ((Long)value).shortValue());
        return;
      }
      if ((value instanceof Float))
      {
        setShort(parameterIndex, ((Float)value).shortValue());
        return;
      }
      if ((value instanceof Double))
      {
        setShort(parameterIndex, ((Double)value).shortValue());
        return;
      }
      break;
    // FLOAT and DOUBLE both bind as a Double through setDouble.
    case 6: 
    case 8: 
      if ((value instanceof Double))
      {
        setDouble(parameterIndex, ((Double)value).doubleValue());
        return;
      }
      if ((value instanceof Float))
      {
        setDouble(parameterIndex, ((Float)value).doubleValue());
        return;
      }
      if ((value instanceof String))
      {
        setDouble(parameterIndex, new Double((String)value).doubleValue());
        return;
      }
      if ((value instanceof BigDecimal))
      {
        setDouble(parameterIndex, ((BigDecimal)value).doubleValue());
        return;
      }
      if ((value instanceof Boolean))
      {
        if (((Boolean)value).booleanValue())
        {
          setDouble(parameterIndex, 1.0D);
          return;
        }
        setDouble(parameterIndex, 0.0D);
        return;
      }
      if ((value instanceof Integer))
      {
        setDouble(parameterIndex, ((Integer)value).doubleValue());
        return;
      }
      break;
    case 7: 
      if ((value instanceof Float))
      {
        setFloat(parameterIndex, ((Float)value).floatValue());
        return;
      }
      if ((value instanceof String))
      {
        setFloat(parameterIndex, new Float((String)value).floatValue());
        return;
      }
      if ((value instanceof BigDecimal))
      {
        setFloat(parameterIndex, ((BigDecimal)value).floatValue());
        return;
      }
      if ((value instanceof Boolean))
      {
        if (((Boolean)value).booleanValue())
        {
          setFloat(parameterIndex, 1.0F);
          return;
        }
        setFloat(parameterIndex, 0.0F);
        return;
      }
      if ((value instanceof Integer))
      {
        setFloat(parameterIndex, ((Integer)value).floatValue());
        return;
      }
      if ((value instanceof Long))
      {
        setFloat(parameterIndex, ((Long)value).floatValue());
        return;
      }
      if ((value instanceof Double))
      {
        setFloat(parameterIndex, ((Double)value).floatValue());
        return;
      }
      break;
    // TIMESTAMP parses strings with Timestamp.valueOf and keeps a Date's millisecond value.
    case 93: 
      if ((value instanceof Timestamp))
      {
        setTimestamp(parameterIndex, (Timestamp)value);
        return;
      }
      if ((value instanceof String))
      {
        setTimestamp(parameterIndex, Timestamp.valueOf((String)value));
        return;
      }
      if ((value instanceof Date))
      {
        setTimestamp(parameterIndex, new Timestamp(((Date)value).getTime()));
        return;
      }
      break;
    // TIME parses strings with Time.valueOf and keeps a Timestamp's full millisecond value, date
    // part included.
    case 92: 
      if ((value instanceof Time))
      {
        setTime(parameterIndex, (Time)value);
        return;
      }
      if ((value instanceof String))
      {
        setTime(parameterIndex, Time.valueOf((String)value));
        return;
      }
      if ((value instanceof Timestamp))
      {
        setTime(parameterIndex, new Time(((Timestamp)value).getTime()));
        return;
      }
      break;
    // DATE from a Timestamp keeps only year, month and day through the deprecated getters,
    // dropping the time of day.
    case 91: 
      if ((value instanceof Date))
      {
        setDate(parameterIndex, (Date)value);
        return;
      }
      if ((value instanceof String))
      {
        setDate(parameterIndex, Date.valueOf((String)value));
        return;
      }
      if ((value instanceof Timestamp))
      {
        setDate(parameterIndex, new Date(((Timestamp)value).getYear(), ((Timestamp)value).getMonth(), ((Timestamp)value).getDate()));
        return;
      }
      break;
    }
    // a null value matches no branch above: it binds SQL NULL of the target type
    if (value == null)
    {
      setNull(parameterIndex, sqlType);
      return;
    }
    // The message names the index, the value's class and the target type.
    throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Driver does not support this function. setObject(").append(parameterIndex).append(',').append(value.getClass()).append(',').append(sqlType).append(')').toString());
  }
  
  /**
   * Declares a parameter with its type and the default name P followed by the 1-based index, so
   * index 2 is named P2.
   */
  public void declareParameter(int parameterIndex, int sqlType, String typeName, boolean output, int scale)
  {
    setParameterMeta(parameterIndex, new StringBuffer("P").append(parameterIndex).toString(), sqlType, typeName, output, scale);
  }
  
  public void setParameterMeta(int parameterIndex, String name, int sqlType, String typeName, boolean output, int scale)
  {
    // Converts the 1-based index to an array slot, so an index outside 1..paramCount throws
    // ArrayIndexOutOfBoundsException. The slot is marked assigned and put in mode 1, which
    // serializeParam sends in its output form.
    parameterIndex--;
    this.columns[parameterIndex].assigned = true;
    this.columns[parameterIndex].mode = 1;
    this.columns[parameterIndex].sqlType = sqlType;
    this.columns[parameterIndex].typeName = typeName;
    this.columns[parameterIndex].output = output;
    this.columns[parameterIndex].scale = scale;
    this.columns[parameterIndex].name = name;
  }
  
  public void setTypedValue(int parameterIndex, Object value, int sqlType)
  {
    // Plain setters end here, naming the slot P followed by its 1-based index.
    setValue(parameterIndex, new StringBuffer("P").append(parameterIndex).toString(), value, sqlType);
  }
  
  public void setValue(int parameterIndex, String name, Object value, int sqlType)
  {
    parameterIndex--;
    this.columns[parameterIndex].sqlType = sqlType;
    this.columns[parameterIndex].name = name;
    // A NUMERIC value set on a mode-1 slot turns it into mode 2. The type name comes from the
    // scale of the value already held, before the new value replaces it: with 12.345 held and
    // serverVersion 7 it becomes numeric(28,3), and from version 8 it is numeric(38,3).
    if ((this.columns[parameterIndex].mode == 1) && (sqlType == 2))
    {
      if (this.columns[parameterIndex].value != null)
      {
        int scale = ((BigDecimal)this.columns[parameterIndex].value).scale();
        if (this.connection2.serverVersion < 8) {
          this.columns[parameterIndex].typeName = new StringBuffer("numeric(28,").append(scale).append(")").toString();
        } else {
          this.columns[parameterIndex].typeName = new StringBuffer("numeric(38,").append(scale).append(")").toString();
        }
      }
      this.columns[parameterIndex].mode = 2;
    }
    this.columns[parameterIndex].assigned = true;
    this.columns[parameterIndex].value = value;
    // NUMERIC values carry their own scale into the buffer; for example 1.50 gives scale 2.
    if ((sqlType == 2) && (this.columns[parameterIndex].value != null)) {
      this.columns[parameterIndex].scale = ((BigDecimal)this.columns[parameterIndex].value).scale();
    }
  }
  
  public void setObject(int parameterIndex, Object value, int sqlType, int scale)
    throws SQLException
  {
    // The scale argument is ignored, and the value keeps its own scale.
    setObject(parameterIndex, value, sqlType);
  }
  
  public void setShort(int parameterIndex, short value)
    throws SQLException
  {
    // Stores a Short under SMALLINT (5) directly, without the index-style checks the other setters
    // make.
    setTypedValue(parameterIndex, new Short(value), 5);
  }
  
  public void setString(int parameterIndex, String value)
    throws SQLException
  {
    // Named P followed by the index like the other setters, but routed through setStringValue,
    // which handles escaping and the choice of type.
    setStringValue(parameterIndex, new StringBuffer("P").append(parameterIndex).toString(), value);
  }
  
  protected void setStringValue(int parameterIndex, String name, String value)
    throws SQLException
  {
    parameterIndex--;
    // In inline mode single quotes are doubled and the length counts the escaped text, so a'b has
    // length 4. An empty string counts as length 1 and, without sql70, is sent as one space. A
    // null keeps the previous length, so its type can depend on an earlier value.
    if (value != null) {
      if (!value.equals(""))
      {
        if ((!this.literalMode) && (!this.rpcMode)) {
          value = escapeQuotes(value);
        }
        this.columns[parameterIndex].length = value.length();
      }
      else
      {
        this.columns[parameterIndex].length = 1;
        if (!this.connection2.sql70) {
          value = " ";
        }
      }
    }
    // Setting a value on a mode-1 slot makes it mode 2.
    if (this.columns[parameterIndex].mode == 1) {
      this.columns[parameterIndex].mode = 2;
    }
    // The type follows length and server. Without sql70, fewer than 255 characters is VARCHAR and
    // anything longer is LONGVARCHAR; with sql70 the limit is 4000 and the types are NVARCHAR and
    // LONGNVARCHAR. A 300-character value is therefore LONGVARCHAR without sql70 and NVARCHAR with
    // it.
    if (!this.connection2.sql70)
    {
      if (this.columns[parameterIndex].length < 255) {
        this.columns[parameterIndex].sqlType = 12;
      } else {
        this.columns[parameterIndex].sqlType = -1;
      }
    }
    else if (this.columns[parameterIndex].length < 4000) {
      this.columns[parameterIndex].sqlType = -9;
    } else {
      this.columns[parameterIndex].sqlType = -10;
    }
    this.columns[parameterIndex].assigned = true;
    this.columns[parameterIndex].value = value;
    this.columns[parameterIndex].name = name;
  }
  
  public void setTime(int parameterIndex, Time value)
    throws SQLException
  {
    // Times are stored under TIMESTAMP (93), just like timestamps; buildSql quotes the value's
    // toString.
    setTypedValue(parameterIndex, value, 93);
  }
  
  public void setTimestamp(int parameterIndex, Timestamp value)
    throws SQLException
  {
    setTypedValue(parameterIndex, value, 93);
  }
  
  static String removeDashes(String text)
  {
    // Removes at most the first two dashes and keeps any later ones, so ab-cd-ef-g becomes
    // abcdef-g. Text without a dash is returned as it is.
    int first = text.indexOf('-');
    if (first < 0) {
      return text;
    }
    StringBuffer buffer = new StringBuffer(text.length());
    buffer.append(text.substring(0, first++));
    int second = text.indexOf('-', first);
    if (second < 0)
    {
      buffer.append(text.substring(first));
    }
    else
    {
      buffer.append(text.substring(first, second++));
      buffer.append(text.substring(second));
    }
    return buffer.toString();
  }
  
  String toHexLiteral(byte[] bytes)
  {
    // A null array gives the word null, which buildSql writes as SQL NULL.
    if (bytes == null) {
      return "null";
    }
    StringBuffer buffer = new StringBuffer(2 * bytes.length + 2);
    buffer.append("0x");
    for (int i = 0; i < bytes.length; i++)
    {
      byte b = bytes[i];
      // Each byte yields two lowercase hex digits, high nibble first. The mask after the unsigned
      // shift drops the sign-extended bits, so (byte)0xA0 gives a0.
      char low = Character.forDigit(b & 0xF, 16);
      char high = Character.forDigit(b >>> 4 & 0xF, 16);
      buffer.append(high);
      buffer.append(low);
    }
    return new String(buffer);
  }
  
  /* Doubles every single quote so the value can sit inside a quoted literal. */
  private String escapeQuotes(String text)
  {
    // Copies up to and including each quote, then starts the next copy at that same quote, so each
    // quote is written twice: a'b becomes a''b.
    int quoteIndex = text.indexOf('\'');
    if (quoteIndex >= 0)
    {
      int start = 0;
      int next = quoteIndex;
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      StringBuffer buffer = new StringBuffer(chars.length + 16);
      do
      {
        buffer.append(chars, start, next - start + 1);
        start = next;
        next = text.indexOf('\'', start + 1);
      } while (next >= 0);
      // The final copy runs from the last quote, written a second time here, to the end of the
      // text.
      if (start < chars.length) {
        buffer.append(chars, start, chars.length - start);
      }
      return buffer.toString();
    }
    return text;
  }
  
  public void setUnicodeStream(int parameterIndex, InputStream stream, int length)
    throws SQLException
  {
    // Reads length/2 characters, each built from two bytes with the high byte first, so bytes 0x00
    // 0x41 give A; an odd final byte is not read. The text then goes through setString for
    // escaping and typing.
    StringBuffer buffer = new StringBuffer(length);
    try
    {
      for (int i = 0; i < length / 2; i++)
      {
        char c = (char)(((stream.read() << 8) & 0xFF00) | (stream.read() & 0xFF));
        
        buffer.append(c);
      }
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage());
    }
    setString(parameterIndex, buffer.toString());
  }
  
  private boolean isTextValue(int sqlType, Object value)
  {
    // True only for a non-null value whose type buildSql must quote: the character and national
    // character types, ROWID (-8), and the date and time types.
    if (value == null) {
      return false;
    }
    switch (sqlType)
    {
    case 1: 
    case 12: 
    case -10: 
    case -9: 
    case -1: 
    case -8: 
    case 91: 
    case 92: 
    case 93: 
      return true;
    }
    return false;
  }
  
  /* Builds the statement text with every parameter value written inline. */
  private String buildSql(String sqlText, ColumnBuffer[] params)
    throws SQLException
  {
    // A null buffer array returns the text unchanged. Otherwise each '?' outside quotes is
    // replaced, in order, by its buffer's value: select * from t where a = ? and b = ? with
    // VARCHAR x and INTEGER 5 gives select * from t where a = 'x' and b = 5.
    if (params == null) {
      return sqlText;
    }
    try
    {
      StringBuffer result = new StringBuffer(256);
      char[] chars = sqlText.toCharArray();
      int start = 0;
      int paramIndex = 0;
      int marker = indexOfOutsideQuotes(chars, '?', start);
      while (marker > 0)
      {
        // Each marker consumes the next buffer in order, and the text before the marker is copied
        // first.
        ColumnBuffer column = params[paramIndex];
        try
        {
          result.append(sqlText.substring(start, marker));
          if (isTextValue(column.sqlType, column.value))
          {
            // With sql70 and usingJTurboServer false, text holding any character above U+00FF gets
            // the N prefix so the literal is sent as national text.
            if ((this.connection2.sql70) && (!this.connection2.usingJTurboServer))
            {
              int hasWideChar = 0;
              String text = column.value.toString();
              for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) > '\u00ff')
                {
                  hasWideChar = 1;
                  break;
                }
              }
              if (hasWideChar != 0) {
                result.append('N');
              }
            }
            result.append('\'');
            // For usingJTurboServer timestamps, everything from the last dot on is cut, so a time
            // part of 12:30:45.123 loses .123.
            if ((this.connection2.usingJTurboServer) && (column.sqlType == 93))
            {
              String text = column.value.toString();
              int dotIndex = text.lastIndexOf('.');
              if (dotIndex != -1) {
                result.append(text.substring(0, dotIndex));
              } else {
                result.append(text);
              }
            }
            else
            {
              result.append(column.value);
            }
            result.append('\'');
          }
          else if ((column.value instanceof LengthedStream))
          {
            // A stream is copied as one unquoted hex literal. It is read in chunks of up to 4096
            // bytes, never past its declared length, and a stream that ends early raises an error
            // giving the bytes read and expected.
            result.append("0x");
            byte[] bytes = new byte[4096];
            try
            {
              int read;
              for (int total = 0; total != ((LengthedStream)column.value).length; total += read)
              {
                if (((LengthedStream)column.value).length - total < 4096) {
                  read = ((LengthedStream)column.value).stream.read(bytes, 0, ((LengthedStream)column.value).length - total);
                } else {
                  read = ((LengthedStream)column.value).stream.read(bytes, 0, 4096);
                }
                if (read == -1) {
                  throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Reached end of InputStream: read=").append(total).append(",expected=").append(((LengthedStream)column.value).length).toString());
                }
                for (int i = 0; i < read; i++)
                {
                  byte b = bytes[i];
                  char low = Character.forDigit(b & 0xF, 16);
                  char high = Character.forDigit(b >>> 4 & 0xF, 16);
                  result.append(high);
                  result.append(low);
                }
              }
            }
            catch (IOException e)
            {
              throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to read the InputStream. ").append(e.getMessage()).toString());
            }
          }
          else
          {
            // Other values are written unquoted through their toString, and a null value as the
            // word null.
            result.append(column.value);
          }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Wrong number of parameters");
        }
        paramIndex++;
        start = marker + 1;
        marker = indexOfOutsideQuotes(chars, '?', start);
      }
      // The text after the last marker is appended unchanged.
      result.append(sqlText.substring(start, sqlText.length()));
      return result.toString();
    }
    catch (Exception e)
    {
      // Any failure, an SQLException from above included, is rewrapped as a new SQLException
      // holding its toString.
      throw new SQLException(e.toString());
    }
  }
  
  /* Returns the position of target outside single- or double-quoted text, or -1. */
  static int indexOfOutsideQuotes(char[] chars, char target, int from)
  {
    // Tracks one open quote, single or double. The other kind inside it is ordinary text, and only
    // the same kind closes it. In a = '?' and b = ? the first '?' is skipped and the position of
    // the second is returned; a start at or past the end gives -1.
    int length = chars.length;
    int inQuote = 0;
    char quoteChar = ' ';
    if (from >= length) {
      return -1;
    }
    for (int pos = from; pos < length; pos++)
    {
      char c = chars[pos];
      switch (c)
      {
      case '"': 
      case '\'': 
        if (inQuote == 0)
        {
          inQuote = 1;
          quoteChar = c;
        }
        else if (quoteChar == c)
        {
          inQuote = 0;
        }
        break;
      }
      if ((inQuote == 0) && (c == target)) {
        return pos;
      }
    }
    return -1;
  }
  
  public void executeRpc(String callText, ColumnBuffer[] params)
    throws SQLException
  {
    closePendingResults();
    try
    {
      callText = callText.trim();
      // With no parameters, the procedure runs as the word execute followed by the call text, sent
      // as a plain statement.
      if (params.length == 0)
      {
        synchronized (this.connection2)
        {
          if (this.tdsChannel2.socket.getSoTimeout() != this.timeoutMillis) {
            this.tdsChannel2.socket.setSoTimeout(this.timeoutMillis);
          }
          this.tdsChannel2.sendStatement(new StringBuffer("execute ").append(callText).toString(), this.maxRows, this.maxFieldSize);
          readResponses(null, this.expectResults, false);
        }
        return;
      }
      // Keeps only the procedure name, cutting off the ' ?, ?' list that buildPlaceholders
      // appended.
      int spaceIndex = callText.indexOf(' ');
      if (spaceIndex != -1) {
        callText = callText.substring(0, spaceIndex);
      }
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      
      // The packet body is the name length (write keeps only its low byte), an extra zero byte
      // with sql70, the name in the connection's wire encoding, and then two zero bytes before the
      // parameters.
      stream.write(callText.length());
      if (this.connection2.sql70) {
        stream.write(0);
      }
      stream.write(this.connection2.toWireBytes(callText));
      stream.write(0);
      
      stream.write(0);
      for (int i = 0; i < params.length; i++) {
        // When value is the very object held in returned, input is put back into value before
        // serializing. Buffers flagged output are left out of the packet.
        if (params[i].value == params[i].returned) {
          params[i].value = params[i].input;
        }
        if (!params[i].output) {
          stream.write(serializeParam(params[i]));
        }
      }
      byte[] packet = stream.toByteArray();
      // With no row or text limits, the packet goes out directly as type 3 under the connection
      // lock.
      if ((this.maxRows == 0) && (this.maxFieldSize == 0)) {
        synchronized (this.connection2)
        {
          if (this.tdsChannel2.socket.getSoTimeout() != this.timeoutMillis) {
            this.tdsChannel2.socket.setSoTimeout(this.timeoutMillis);
          }
          this.tdsChannel2.sendPacket((byte)3, packet, callText);
          readResponses(null, this.expectResults, false);
          return;
        }
      }
      // Limits are applied through a separate statement that runs set rowcount and set textsize
      // first; for example, maxRows 10 alone sends set rowcount 10.
      Statement statement = this.connection2.createStatement();
      if ((this.maxRows != 0) && (this.maxFieldSize != 0)) {
        statement.execute(new StringBuffer("set rowcount ").append(this.maxRows).append(" set textsize ").append(this.maxFieldSize).toString());
      } else if (this.maxRows != 0) {
        statement.execute(new StringBuffer("set rowcount ").append(this.maxRows).toString());
      } else {
        statement.execute(new StringBuffer("set textsize ").append(this.maxFieldSize).toString());
      }
      try
      {
        synchronized (this.connection2)
        {
          if (this.tdsChannel2.socket.getSoTimeout() != this.timeoutMillis) {
            this.tdsChannel2.socket.setSoTimeout(this.timeoutMillis);
          }
          this.tdsChannel2.sendPacket((byte)3, packet, callText);
          readResponses(null, this.expectResults, false);
        }
      }
      finally
      {
        // set back even when the call fails, so later statements get all rows and text
        if ((this.maxRows != 0) && (this.maxFieldSize != 0)) {
          statement.execute("set rowcount 0 set textsize 2147483647");
        } else if (this.maxRows != 0) {
          statement.execute("set rowcount 0");
        } else {
          statement.execute("set textsize 2147483647");
        }
        statement.close();
      }
    }
    catch (SQLException e)
    {
      // Same error mapping as sendSql2: IOExceptions get SQLState 08S01 and other failures keep
      // only their toString.
      throw e;
    }
    catch (IOException e)
    {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Communication Link Failure. " + e.getMessage(), "08S01");
    }
    catch (Exception e)
    {
      throw new SQLException(e.toString());
    }
  }
  
  public byte[] serializeParam(ColumnBuffer param)
    throws SQLException
  {
    // Maps a buffer to its RPC bytes by type. Within each type, a null value in mode 1 gets the
    // output null form, any other null gets the input null form, a non-null value in a non-zero
    // mode gets the output form, and mode 0 gets the plain form.
    switch (param.sqlType)
    {
    case -11: 
    case 12: 
    case 1: 
    case -8: 
    case -9: 
      if ((param.value == null) && (param.mode == 1)) {
        return paramHeaderOut();
      }
      if (param.value == null) {
        return paramHeaderIn();
      }
      if (param.mode != 0) {
        return encodeRawParam((String)param.value);
      }
      return encodeParam((String)param.value);
    case -1: 
    case -10: 
    case 2005: 
      if ((param.value == null) && (param.mode == 1)) {
        return paramHeaderOut();
      }
      if (param.value == null) {
        return paramHeaderIn();
      }
      if (param.mode != 0) {
        return encodeNTextOut((String)param.value);
      }
      return encodeNText((String)param.value);
    case 2: 
    case 3: 
      if ((param.value == null) && (param.mode == 1)) {
        return buildTinyIntParamOut(param.scale);
      }
      if (param.value == null) {
        return buildTinyIntParam(param.scale);
      }
      if (param.mode != 0) {
        return buildDecimalParamOut((BigDecimal)param.value);
      }
      return buildDecimalParam((BigDecimal)param.value);
    // BIGINT is sent as a zero-scale decimal: the buffer's value is replaced by a BigDecimal, so
    // 42L becomes 42 with scale 0, and stays replaced after the call.
    case -5: 
      param.scale = 0;
      if (param.value != null) {
        param.value = BigDecimal.valueOf(((Number)param.value).longValue());
      }
      if ((param.value == null) && (param.mode == 1)) {
        return buildTinyIntParamOut(param.scale);
      }
      if (param.value == null) {
        return buildTinyIntParam(param.scale);
      }
      if (param.mode != 0) {
        return buildDecimalParamOut((BigDecimal)param.value);
      }
      return buildDecimalParam((BigDecimal)param.value);
    case 5: 
      if ((param.value == null) && (param.mode == 1)) {
        return defaultParam();
      }
      if (param.value == null) {
        return nullValueParam();
      }
      if (param.mode != 0) {
        return buildInt4ParamOut(((Short)param.value).intValue());
      }
      return buildInt4ParamRaw(((Short)param.value).intValue());
    case 4: 
      if ((param.value == null) && (param.mode == 1)) {
        return defaultParam();
      }
      if (param.value == null) {
        return nullValueParam();
      }
      if (param.mode != 0) {
        return buildInt4ParamOut(((Integer)param.value).intValue());
      }
      return buildInt4ParamRaw(((Integer)param.value).intValue());
    // BIT and BOOLEAN expect a Boolean value, which setBoolean stores in literal and RPC modes.
    case -7: 
    case 16: 
      if ((param.value == null) && (param.mode == 1)) {
        return defaultParam();
      }
      if (param.value == null) {
        return nullValueParam();
      }
      if (param.mode != 0) {
        return buildBitParamOut(((Boolean)param.value).booleanValue());
      }
      return buildBitParam(((Boolean)param.value).booleanValue());
    // TINYINT expects an Integer, as setByte stores.
    case -6: 
      if ((param.value == null) && (param.mode == 1)) {
        return defaultParam();
      }
      if (param.value == null) {
        return nullValueParam();
      }
      if (param.mode != 0) {
        return buildInt4ParamOut(((Integer)param.value).intValue());
      }
      return buildInt4ParamRaw(((Integer)param.value).intValue());
    case -3: 
    case -2: 
      if ((param.value == null) && (param.mode == 1)) {
        return emptyBinaryParamOut();
      }
      if (param.value == null) {
        return emptyBinaryParam();
      }
      if (param.mode != 0) {
        return buildBinaryParamOut((byte[])param.value);
      }
      return buildBinaryParam((byte[])param.value);
    case -4: 
    case 2004: 
      if ((param.value == null) && (param.mode == 1)) {
        return emptyBinaryParamOut();
      }
      if (param.value == null) {
        return emptyBinaryParam();
      }
      // Long binary accepts either a length-wrapped stream from setBinaryStream or a byte array.
      if ((param.value instanceof LengthedStream))
      {
        if (param.mode != 0) {
          return streamParamOut((LengthedStream)param.value);
        }
        return streamParam((LengthedStream)param.value);
      }
      if (param.mode != 0) {
        return encodeBinaryParam((byte[])param.value);
      }
      return buildLargeBinary((byte[])param.value);
    case 7: 
      if ((param.value == null) && (param.mode == 1)) {
        return buildNullRealParamOut();
      }
      if (param.value == null) {
        return buildNullRealParam();
      }
      if (param.mode != 0) {
        return buildRealParamOut(((Float)param.value).floatValue());
      }
      return buildRealParam(((Float)param.value).floatValue());
    case 6: 
    case 8: 
      if ((param.value == null) && (param.mode == 1)) {
        return buildNullDatetimeParamOut();
      }
      if (param.value == null) {
        return buildNullDatetimeParam();
      }
      if (param.mode != 0) {
        return buildDoubleParamOut(((Double)param.value).doubleValue());
      }
      return buildDoubleParam(((Double)param.value).doubleValue());
    // NULL, OTHER and JAVA_OBJECT all send the connection's fixed NULL_INT_PARAM bytes.
    case 0: 
    case 1111: 
    case 2000: 
      return Connection.NULL_INT_PARAM;
    case 91: 
    case 92: 
    case 93: 
      // Date, time and timestamp choose only between the output and plain forms, and a null value
      // is passed on to the builder.
      Object value = param.value;
      if (param.mode != 0)
      {
        if (value != null) {
          return buildDateTimeParamOut((java.util.Date)param.value);
        }
        return buildDateTimeParamOut(null);
      }
      if (value != null) {
        return buildDateTimeParam((java.util.Date)param.value);
      }
      return buildDateTimeParam(null);
    }
    // Any type code not listed above returns null.
    return null;
  }
  
  private void splitColumns(String list, Vector target)
    throws SQLException
  {
    // Adds each comma-separated item, trimmed, to target; buildMetaQuery uses it for the insert
    // column list.
    StringTokenizer tokenizer = new StringTokenizer(list, ",");
    while (tokenizer.hasMoreTokens()) {
      target.addElement(tokenizer.nextToken().trim());
    }
  }
  
  private Vector splitCsv(String list)
    throws SQLException
  {
    // Same split into a new Vector; buildMetaQuery uses it for the insert value list.
    Vector items = new Vector();
    StringTokenizer tokenizer = new StringTokenizer(list, ",");
    while (tokenizer.hasMoreTokens()) {
      items.addElement(tokenizer.nextToken().trim());
    }
    return items;
  }
  
  /* Collects the column compared with each '?' in a condition list. */
  private void parseWhereColumns(String query, String condition, Vector target)
    throws SQLException
  {
    // Splits on space, =, <, > and parentheses, keeping them, and skips SQL keywords. An
    // identifier before '?' is recorded when the '?' arrives. A '?' that comes before any
    // identifier records the next identifier instead, so ? = a also yields a. Two '?' with no
    // identifier between them throw.
    StringTokenizer tokenizer = new StringTokenizer(condition, " =><()", true);
    String pendingColumn = null;
    int haveColumn = 0;
    int havePlaceholder = 0;
    int inBetween = 0;
    while (tokenizer.hasMoreTokens())
    {
      String token = tokenizer.nextToken();
      if (token.equals("?"))
      {
        if (haveColumn != 0)
        {
          target.addElement(pendingColumn);
          // After BETWEEN the column stays pending, so a between ? and ? records a twice.
          if (inBetween == 0) {
            haveColumn = 0;
          }
        }
        else
        {
          if (havePlaceholder != 0) {
            throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to parse [").append(condition).append("] for columns.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
          }
          havePlaceholder = 1;
        }
        inBetween = 0;
      }
      else if ((!token.equals(" ")) && (!token.equals("=")) && (!token.equals("<")) && (!token.equals(">")) && (!token.equals("(")) && (!token.equals(")")) && (!token.equalsIgnoreCase("IS")) && (!token.equalsIgnoreCase("NOT")) && (!token.equalsIgnoreCase("TRUE")) && (!token.equalsIgnoreCase("FALSE")) && (!token.equalsIgnoreCase("BETWEEN")) && (!token.equalsIgnoreCase("LIKE")) && (!token.equalsIgnoreCase("IN")) && (!token.equalsIgnoreCase("MATCH")) && (!token.equalsIgnoreCase("UNIQUE")) && (!token.equalsIgnoreCase("EXISTS")) && (!token.equalsIgnoreCase("SELECT")) && (!token.equalsIgnoreCase("FROM")) && (!token.equalsIgnoreCase("WHERE")) && (!token.equalsIgnoreCase("AND")) && (!token.equalsIgnoreCase("OR")))
      {
        if (havePlaceholder != 0)
        {
          target.addElement(token);
          havePlaceholder = 0;
        }
        else
        {
          haveColumn = 1;
          if (inBetween == 0) {
            pendingColumn = token;
          }
        }
        inBetween = 0;
      }
      else
      {
        // Only BETWEEN sets the flag; spaces leave it as it is and any other keyword clears it.
        if (token.equalsIgnoreCase("BETWEEN")) {
          inBetween = 1;
        } else if (!token.equals(" ")) {
          inBetween = 0;
        }
      }
    }
  }
  
  /* Builds a query that returns no rows but describes the parameter columns. */
  private String buildMetaQuery(String query, int expectedCount)
    throws SQLException
  {
    // Finds the table and the column behind each '?' from the statement text, then builds a select
    // of those columns from that table. The command is the lowercase text before the first space.
    Vector columnNames = new Vector();
    String lower = query.toLowerCase();
    int spaceIndex = lower.indexOf(' ');
    if (spaceIndex == -1) {
      throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find command.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
    }
    String command = lower.substring(0, spaceIndex);
    String tableName;
    if ((command.equals("select")) || (command.equals("delete")))
    {
      // For select and delete, the table runs from after ' from ' to ' where ', and the condition
      // ends at group by or having when present: select * from t where a = ? and b > ? gives
      // select a, b from t where 1 > 2.
      int tableStart = lower.indexOf(" from ", spaceIndex);
      if (tableStart == -1) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find FROM.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
      tableStart += 6;
      int whereIndex = lower.indexOf(" where ", tableStart);
      if (whereIndex == -1) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find WHERE.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
      tableName = query.substring(tableStart, whereIndex);
      int conditionStart = whereIndex + 7;
      int clauseIndex = lower.indexOf(" group by ", conditionStart);
      if (clauseIndex == -1) {
        clauseIndex = lower.indexOf(" having ", conditionStart);
      }
      String condition;
      if (clauseIndex != -1) {
        condition = query.substring(conditionStart, clauseIndex);
      } else {
        condition = query.substring(conditionStart);
      }
      parseWhereColumns(query, condition, columnNames);
      // Having is searched for again from the clause start, so columns in a having that follows
      // group by are also collected.
      if (clauseIndex != -1)
      {
        clauseIndex = lower.indexOf(" having ", clauseIndex);
        if (clauseIndex != -1) {
          parseWhereColumns(query, query.substring(clauseIndex + 8), columnNames);
        }
      }
      // The number of columns found must equal the marker count, one column per parameter.
      if (columnNames.size() != expectedCount) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find all columns.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
    }
    else if (command.equals("update"))
    {
      // For update, the table sits between the command and ' set '. The set list has its commas
      // turned into spaces and is parsed like a condition, then the where part is parsed: update t
      // set x = ?, y = 5 where id = ? yields x and id.
      int tableStart = spaceIndex + 1;
      
      int setIndex = lower.indexOf(" set ", tableStart);
      if (setIndex == -1) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find SET.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
      tableName = query.substring(tableStart, setIndex);
      
      setIndex += 5;
      int whereIndex = lower.indexOf(" where ", setIndex);
      if (whereIndex == -1) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find WHERE.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
      parseWhereColumns(query, query.substring(setIndex, whereIndex).replace(',', ' '), columnNames);
      parseWhereColumns(query, query.substring(whereIndex + 7), columnNames);
      if (columnNames.size() != expectedCount) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find all columns.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
    }
    else if (command.equals("insert"))
    {
      // For insert, the table follows ' into '. A '(' before ' values' opens a column list;
      // otherwise the first '(' after it opens the value list.
      int tableStart = lower.indexOf(" into ", spaceIndex);
      if (tableStart == -1) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find INTO.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
      tableStart += 6;
      int valuesIndex = lower.indexOf(" values", tableStart);
      if (valuesIndex == -1) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find VALUES.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
      int parenIndex = lower.indexOf('(', tableStart);
      if (parenIndex == -1) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find '('.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
      boolean hasColumnList = false;
      int valuesStart;
      if (parenIndex > valuesIndex)
      {
        hasColumnList = false;
        valuesStart = parenIndex + 1;
        parenIndex = valuesIndex;
      }
      else
      {
        hasColumnList = true;
        valuesStart = lower.indexOf('(', parenIndex + 1);
        if (valuesStart == -1) {
          throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find '('.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
        }
        valuesStart++;
      }
      tableName = query.substring(tableStart, parenIndex);
      if (hasColumnList)
      {
        int listStart = parenIndex + 1;
        parenIndex = lower.indexOf(')', listStart);
        if (parenIndex == -1) {
          throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find ')'.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
        }
        String columnList = query.substring(listStart, parenIndex);
        splitColumns(columnList, columnNames);
      }
      else
      {
        columnNames.addElement("*");
      }
      parenIndex = lower.indexOf(')', valuesStart);
      if (parenIndex == -1) {
        throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to find ')'.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
      }
      String valueList = query.substring(valuesStart, parenIndex);
      Vector values = splitCsv(valueList);
      // Columns whose value is not ? are dropped together with that value, so insert into t (a, b,
      // c) values (?, 5, ?) describes a and c.
      if (hasColumnList)
      {
        if (columnNames.size() != values.size()) {
          throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Number of columns does not match number of insert items.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
        }
        for (int i = 0; i < columnNames.size(); i++) {
          if (!((String)values.elementAt(i)).equals("?"))
          {
            columnNames.removeElementAt(i);
            values.removeElementAt(i);
            i--;
          }
        }
      }
      else
      {
        // Without a column list every value must be ?, and the query selects * from the table.
        for (int i = 0; i < values.size(); i++) {
          if (!((String)values.elementAt(i)).equals("?")) {
            throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Does not support insert with no columns specified and hardcoded values.  Cannot get parameter meta data for prepared statement: ").append(query).toString());
          }
        }
      }
    }
    else
    {
      // Any other command is refused, with the command in the message.
      throw new SQLException(new StringBuffer("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Cannot get parameter meta data for prepared statement: ").append(query).append(", command: ").append(command).toString());
    }
    StringBuffer select = new StringBuffer("select ");
    for (int i = 0; i < columnNames.size(); i++)
    {
      if (i != 0) {
        select.append(", ");
      }
      select.append(columnNames.elementAt(i));
    }
    // The condition 1 > 2 is never true, so the query returns column descriptions and no rows.
    select.append(new StringBuffer(" from ").append(tableName).append(" where 1 > 2").toString());
    return select.toString();
  }
  
  public void addBatch(String sqlText)
    throws SQLException
  {
    // The string form of addBatch always throws, because batches here are sets of parameter
    // values.
    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: batch can only be used to associate multiple sets of input parameter values with a single PreparedStatement Object");
  }
  
  public void clearBatch()
  {
    if (this.batches.size() > 0) {
      this.batches.removeAllElements();
    }
  }
  
  public int[] executeBatch()
    throws SQLException
  {
    // An empty batch returns an empty array without contacting the server.
    if (this.batches.size() <= 0) {
      return new int[0];
    }
    int[] updateCounts = new int[this.batches.size()];
    int executed = 0;
    try
    {
      while (executed < this.batches.size())
      {
        // Each queued set runs, one at a time, through the same bind and path choice as execute.
        ColumnBuffer[] params = (ColumnBuffer[])this.batches.elementAt(executed);
        closePendingResults();
        
        this.lastUpdateCount = -1;
        ParameterBinder.bind(params);
        if (this.rpcMode) {
          executeRpc(buildPlaceholders(params), params);
        } else {
          executeSql(buildSql(this.sql, params));
        }
        // A set that produced rows stops the batch, with the counts of the sets already done.
        if (getResultSet() != null)
        {
          int[] partialCounts = new int[executed];
          for (int j = 0; j < executed; j++) {
            partialCounts[j] = updateCounts[j];
          }
          throw new BatchUpdateException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: BatchUpdate cannot process Select statement", partialCounts);
        }
        updateCounts[executed] = getUpdateCount();
        executed++;
      }
    }
    catch (Exception e)
    {
      // Any failure, the rows case above included, is rethrown as a BatchUpdateException with its
      // message and the counts of the sets finished before it; failing on the third set reports
      // two counts.
      int[] partialCounts = new int[executed];
      for (int k = 0; k < executed; k++) {
        partialCounts[k] = updateCounts[k];
      }
      throw new BatchUpdateException(e.getMessage(), partialCounts);
    }
    finally
    {
      // The queue is emptied whether the batch succeeded or not.
      clearBatch();
    }
    return updateCounts;
  }
  
  public void addBatch()
    throws SQLException
  {
    // Each buffer is cloned, so later setter calls, which assign fields on the buffers in columns,
    // don't change the queued set.
    ColumnBuffer[] params = new ColumnBuffer[this.paramCount];
    for (int i = 0; i < this.paramCount; i++) {
      params[i] = ((ColumnBuffer)this.columns[i].clone());
    }
    this.batches.addElement(params);
  }
  
  public void setCharacterStream(int parameterIndex, Reader reader, int length)
    throws SQLException
  {
    // Allocates length chars up front. A reader that ends early yields only the characters read,
    // so length 10 with 6 available binds a 6-character string.
    char[] chars = new char[length];
    int total = 0;
    try
    {
      // read may return fewer characters than asked for, so it is called until all arrive or
      // the reader ends
      int read;
      while ((total < length) && ((read = reader.read(chars, total, length - total)) != -1)) {
        total += read;
      }
    }
    catch (Exception e)
    {
      throw new SQLException(e.getMessage());
    }
    setString(parameterIndex, new String(chars, 0, total));
  }
  
  public void setRef(int parameterIndex, Ref value)
    throws SQLException
  {
    // Unsupported setters throw with SQLState IM001.
    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Driver does not support this function. setRef(int, Ref)", "IM001");
  }
  
  public void setBlob(int parameterIndex, Blob value)
    throws SQLException
  {
    // Reads the whole blob from position 1, as JDBC positions start there, with the long length
    // cast to int, and binds the bytes through setObject.
    setObject(parameterIndex, value.getBytes(1L, (int)value.length()));
  }
  
  public void setClob(int parameterIndex, Clob value)
    throws SQLException
  {
    // Reads the whole clob from position 1, with the long length cast to int, and binds the text
    // through setObject as a string.
    setObject(parameterIndex, value.getSubString(1L, (int)value.length()));
  }
  
  public void setArray(int parameterIndex, Array value)
    throws SQLException
  {
    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Driver does not support this function. setArray()", "IM001");
  }
  
  public ResultSetMetaData getMetaData()
    throws SQLException
  {
    // Metadata from a result set already produced is returned first. Otherwise it is built once
    // for SELECT text and cached, and other statements return null.
    ResultSetMetaData metaData = super.getMetaData();
    if (metaData != null) {
      return metaData;
    }
    if (this.resultSetMetaData == null)
    {
      if (this.sql == null) {
        return null;
      }
      if (!this.sql.trim().regionMatches(true, 0, "SELECT", 0, "SELECT".length())) {
        return null;
      }
      // The text is cut after the first word that follows FROM, which drops the where clause and
      // its markers: SELECT a, b FROM t WHERE a = ? gives SELECT a, b FROM t.
      String upper = this.sql.toUpperCase();
      int pos = upper.indexOf("FROM");
      for (pos += 5; (pos < upper.length()) && ((upper.charAt(pos) == ' ') || (upper.charAt(pos) == '\r') || (upper.charAt(pos) == '\n') || (upper.charAt(pos) == '\t')); pos++) {}
      while ((pos < upper.length()) && (upper.charAt(pos) != ' ') && (upper.charAt(pos) != '\r') && (upper.charAt(pos) != '\n') && (upper.charAt(pos) != '\t')) {
        pos++;
      }
      String prefix;
      if (pos == upper.length()) {
        prefix = this.sql;
      } else {
        prefix = this.sql.substring(0, pos);
      }
      // SET FMTONLY ON makes the server return column descriptions without rows, and it is
      // switched off in the same text. The helper statement is closed after the metadata is read.
      String query = new StringBuffer("SET FMTONLY ON ").append(prefix).append(" SET FMTONLY OFF").toString();
      JTurboStatement statement = (JTurboStatement)this.connection2.createStatement();
      CursorResultSet resultSet = (CursorResultSet)statement.executeQuery(query);
      this.resultSetMetaData = resultSet.getMetaData();
      resultSet.close();
      statement.close();
    }
    return this.resultSetMetaData;
  }
  
  public void setDate(int parameterIndex, Date value, Calendar calendar)
    throws SQLException
  {
    // The calendar is ignored here and in the Time and Timestamp overloads; values bind in their
    // plain forms.
    if (this.namedParamsUsed) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    this.indexedParamsUsed = true;
    setTypedValue(parameterIndex, value, 91);
  }
  
  public void setTime(int parameterIndex, Time value, Calendar calendar)
    throws SQLException
  {
    setTypedValue(parameterIndex, value, 93);
  }
  
  public void setTimestamp(int parameterIndex, Timestamp value, Calendar calendar)
    throws SQLException
  {
    setTypedValue(parameterIndex, value, 93);
  }
  
  public void setNull(int parameterIndex, int sqlType, String typeName)
    throws SQLException
  {
    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Driver does not support this function. setNull(int, int, String)", "IM001");
  }
  
  public void setURL(int parameterIndex, URL value)
    throws SQLException
  {
    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setURL(int, URL) not supported", "IM001");
  }
  
  public ParameterMetaData getParameterMetaData()
    throws SQLException
  {
    // Refused when literalMode is on. Otherwise the metadata of the buildMetaQuery query is
    // wrapped once and cached.
    if (this.literalMode) {
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getParameterMetaData() is not supported for CallableStatements", "IM001");
    }
    if (this.parameterMetaData != null) {
      return this.parameterMetaData;
    }
    String query = buildMetaQuery(this.sql.trim(), this.paramCount);
    JTurboStatement statement = (JTurboStatement)this.connection2.createStatement();
    CursorResultSet resultSet = (CursorResultSet)statement.executeQuery(query);
    this.parameterMetaData = new ParameterMetaDataImpl(resultSet.getMetaData());
    
    resultSet.close();
    statement.close();
    return this.parameterMetaData;
  }

  // JDBC 4
  public void setAsciiStream(int p1, InputStream p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  /**
   * The JDBC 4 stream, Blob, Clob, national-character, RowId and SQLXML setters throw
   * SQLFeatureNotSupportedException.
   */
  public void setAsciiStream(int p1, InputStream p2, long p3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setBinaryStream(int p1, InputStream p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setBinaryStream(int p1, InputStream p2, long p3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setCharacterStream(int p1, Reader p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setBlob(int p1, InputStream p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setBlob(int p1, InputStream p2, long p3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setClob(int p1, Reader p2, long p3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setClob(int p1, Reader p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setRowId(int p1, RowId p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setNString(int p1, String p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setNCharacterStream(int p1, Reader p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setNCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setNClob(int p1, Reader p2, long p3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setNClob(int p1, Reader p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setNClob(int p1, NClob p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
  public void setSQLXML(int p1, SQLXML p2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}

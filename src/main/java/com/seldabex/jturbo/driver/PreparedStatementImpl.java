package com.seldabex.jturbo.driver;

import java.io.ByteArrayOutputStream;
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
import java.sql.Types;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;
import com.seldabex.jturbo.packets.ErrorPacket;
import com.seldabex.jturbo.packets.Packet;
import com.seldabex.jturbo.tds.TdsConnection;

/**
 * <p>Title: PreparedStatementImpl</p>
 * <p>Description: Prepared statement implementation.</p>
 */
public class PreparedStatementImpl
    extends JTurboStatement
    implements PreparedStatement {
  public static final int PARAM_IN = 0;
  public static final int PARAM_OUT = 1;
  public static final int PARAM_INOUT = 2;
  private boolean updateRequested = false;
  private int paramCount;
  private boolean useProcedure = false;
  private CachedStatement storedProcedure = null;
  private boolean useRawValues = false;
  private ParameterMetaDataImpl parameterMetaData = null;
  protected String sql = null;
  protected Vector batch = new Vector();
  protected TdsConnection tdsConnection = null;
  protected JTurboConnection connection = null;
  protected boolean usingNamedParams = false;
  protected boolean usingIndexedParams = false;

  public PreparedStatementImpl(JTurboConnection connection, TdsConnection tdsConnection, String sql, boolean useProcedure)
      throws SQLException {
    super(connection, tdsConnection);
    if (sql == null) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Statement is null");
    }
    this.connection = connection;
    this.tdsConnection = tdsConnection;
    this.sql = sql;
    this.useProcedure = useProcedure;
    paramCount = countParameters(sql);
    columns = new ColumnBuffer[paramCount];
    for (int i = 0; i < paramCount; i++) {
      columns[i] = new ColumnBuffer();
    }
  }

  public PreparedStatementImpl(JTurboConnection connection, TdsConnection tdsConnection, String sql)
      throws SQLException {
    super(connection, tdsConnection);
    if (sql == null) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Statement is null");
    }
    this.connection = connection;
    this.tdsConnection = tdsConnection;
    this.sql = sql;
    paramCount = countParameters(sql);
    columns = new ColumnBuffer[paramCount];
    for (int i = 0; i < paramCount; i++) {
      columns[i] = new ColumnBuffer();
    }
    // callable statements keep parameter values unescaped
    useRawValues = true;
  }

  private int countParameters(String sql)
      throws SQLException {
    int state = 0;
    int result = 0;
    StringTokenizer st = new StringTokenizer(sql, "'?\\", true);
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      switch (state) {
        case 0:
          if (token.equals("?")) {
            result++;
          }
          if (token.equals("'")) {
            state = 1;
          }
          break;
        case 1:
          if (token.equals("'")) {
            state = 0;
          }
          else if (token.equals("\\")) {
            state = 2;
          }
          break;
        case 2:
          if (token.equals("'")) {
            state = 0;
          }
          else {
            state = 1;
          }
          break;
        default:
          throw new SQLException(
              "[JTurbo 3.0 JDBC 3.0 Driver]: Exception while parsing the prepared sql query");
      }
    }
    return result;
  }

  /**
   *         <p>Description: Resets all parameter values of the prepared
   *         statement.</p>
   *
   * @throws SQLException  if SQLException is an error in the database
   */
  public void clearParameters()
      throws SQLException {
    for (int i = 0; i < columns.length; i++) {
      columns[i].reset();
    }
  }

  /**
   * Drops the stored procedure template if it is no longer used and
   * releases the <code>Statement</code> object's JDBC resources immediately
   * instead of waiting for them to be automatically released.
   */
  public void close()
      throws SQLException {
    dropProcedure();
    super.close();
  }

  /**
   * <P>Not supported on a prepared statement; always throws.
   * @param query - a SQL statement in the native form of the datasource
   * @return never returns normally
   * @throws SQLException always
   */
  public boolean execute(String query)
      throws SQLException {
    throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: execute( String sql ) cannot be called from a PreparedStatement Object");
  }

  /**
   * <P>Not supported on a prepared statement; always throws.
   *
   * @param query the SQL statement
   * @return never returns normally
   * @exception SQLException always
   */
  public ResultSet executeQuery(String query)
      throws SQLException {
    throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: executeQuery( String sql ) cannot be called from a PreparedStatement Object");
  }

  /**
   *         <p>Description: Not supported on a prepared statement; always
   *         throws.</p>
   *
   * @return          never returns normally
   * @throws SQLException  always
   */
  public int executeUpdate(String query)
      throws SQLException {
    throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: executeUpdate( String sql ) cannot be called from a PreparedStatement Object");
  }

  /**
   *         <p>Description: Executes a single sql or stored producedure
   *         statement using the parameter data collected in the parameter
   *         vector.</p>
   *
   * @throws SQLException  if SQLException is an error in the database
   */
  public boolean execute()
      throws SQLException {
    if (this.closed) {
      throw new SQLException(
          "[JTurbo 3.0 JDBC 3.0 Driver]: PreparedStatement is closed");
    }
    String actualSql = null;
    ParameterBinder.bind(columns);
    lastUpdateCount = -1;
    if (useProcedure) {
      String callText = buildCallText(columns); // creates the procedure
      // if needed and returns its call text
      executeProcedure(callText, columns);
      if (Driver.alternateFlow) {
        actualSql = substituteParameters(sql, columns);
        executeSql(actualSql);
      }
    }
    else {
      actualSql = substituteParameters(sql, columns);
      executeSql(actualSql);
    }
    // return true if a result set was returned
    if (getResultSet() != null) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   *         <p>Description: Synchronizes access to the actual connection
   *         and checks the update flag.</p>
   *
   * @param sqlText        sql to execute
   * @throws SQLException  if a database access error occurs
   */
  private synchronized void executeSql(String sqlText)
      throws SQLException {
    closePendingResults();
    lastUpdateCount = -1;
    try {
      if (forceCursor) {
        if (cursorName == null) { // no cursor name yet
          cursorName = "J"
              + Long.toHexString(System.currentTimeMillis())
              + Integer.toHexString(new Object().hashCode());
        }
        resultSetConcurrency = ResultSet.CONCUR_UPDATABLE; // updatable
      }
      if ( (resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY && cursorName == null)
          || updateRequested == true) {
        sendCommand(sqlText);
        updateRequested = false; // reset flag
        if (!Driver.alternateFlow) {
          return;
        }
      }
      executeQueryInternal(sqlText);
    }
    catch (SQLException se) {
      throw se;
    }
    catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
  }

  protected void sendCommand(String sqlText)
      throws SQLException {
    try {
      synchronized (connection) {
        if (tdsConnection.socket != null) {
          if (tdsConnection.socket.getSoTimeout() != timeoutMillis) {
            tdsConnection.socket.setSoTimeout(timeoutMillis);
          }
        }
        if (escapeProcessing) {
          sqlText = connection.nativeSQL(sqlText);
        }
        lastUpdateCount = -1;
        tdsConnection.sendStatement(sqlText, maxRows, maxFieldSize);
        readResponses(null, expectResults, false);
      }
    }
    catch (SQLException se) {
      throw se;
    }
    catch (Exception e) {
      throw new SQLException(e.toString());
    }
  }

  /**
   *         <p>Description: Checks if the SP template already exists for
   *         the sql statement that is supplied and returns
   *         the already created SP template or creates a new SP template
   *         and replicates that to the server.</p>
   *
   * @param pars           parameter data
   * @return               sql that is required to execute this version
   *      of the prepared statement
   * @throws SQLException  if a database access error occurs
   */
  private String buildCallText(ColumnBuffer[] pars)
      throws SQLException {
    if (storedProcedure == null) {
      storedProcedure = connection.findCachedProcedure(sql);
    }
    if (storedProcedure == null) {
      // so if its not already there then we need to
      // make it and put it in our local hash and on the server.
      storedProcedure = new CachedStatement(sql, pars, connection.sql70, connection.serverVersionMajor);
      createProcedure(storedProcedure);
      connection.cacheProcedure(storedProcedure);
    }
    // regardless we create a new string for the procedure and
    // set of parameters
    StringBuffer text = new StringBuffer(storedProcedure.getProcName());
    for (int i = 0; i < pars.length; i++) {
      if (i != 0) {
        text.append(", ?");
        if (Driver.alternateFlow) {
          text.append(" ?");
        }
      }
      else {
        text.append(" ?");
      }
    }
    return text.toString();
  }

  /**
   *         <p>Description: Creates the stored procedure template on the
   *         server.</p>
   *
   * @param proc           stored procedure template to be created
   * @throws SQLException  if a database access error occurs
   */
  private void createProcedure(CachedStatement proc)
      throws SQLException {
    String st = proc.getCreateSql();
    Packet packet = tdsConnection.executeSql(st);
    if (packet instanceof ErrorPacket) {
      throw ( (ErrorPacket) packet).getError().toSqlException();
    }
  }

  /**
   *         <p>Description: Drops the stored procedure template from the
   *         server. Only should be done if we are closing this prepared
   *         statement.</p>
   */
  private void dropProcedure() {
    try {
      if (!connection.hasCachedProcedure(storedProcedure)) {
        JTurboStatement tempstmt = (JTurboStatement) connection.createStatement();
        tempstmt.executeUpdate(
            "drop proc " + storedProcedure.getProcName());
        tempstmt.close();
      }
    }
    // we don't throw any errors if it doesn't work
    catch (Exception e) {}
  }

  /**
   * Executes the SQL query in this <code>PreparedStatement</code> object
   * and returns the result set generated by the query.
   *
   * @return a <code>ResultSet</code> object that contains the data produced by the
   * query; never <code>null</code>
   * @exception SQLException if a database access error occurs
   */
  public ResultSet executeQuery()
      throws SQLException {
    if (this.closed) {
      throw new SQLException(
          "[JTurbo 3.0 JDBC 3.0 Driver]: PreparedStatement is closed");
    }
    CursorResultSet rs = null;
    synchronized (connection) {
      execute();
      rs = (CursorResultSet) currentResultSet();
    }
    if (rs != null) {
      return rs;
    }
    else
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: executeQuery() cannot be called for a statement that generates a row count instead of a result set");
  }

  /**
   * Executes the SQL statement in this <code>PreparedStatement</code> object,
   * which must be an SQL Data Manipulation Language (DML) statement, such as <code>INSERT</code>, <code>UPDATE</code> or
   * <code>DELETE</code>; or an SQL statement that returns nothing,
   * such as a DDL statement.
   *
   * @return either (1) the row count for SQL Data Manipulation Language (DML) statements
   *         or (2) 0 for SQL statements that return nothing
   * @exception SQLException if a database access error occurs
   */
  public int executeUpdate()
      throws SQLException {
    if (this.closed) {
      throw new SQLException(
          "[JTurbo 3.0 JDBC 3.0 Driver]: PreparedStatement is closed");
    }
    updateRequested = true;
    execute();
    int result = getUpdateCount();
    if (result < 0) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: executeUpdate() cannot be called for a statement that generates a result set instead of a row count");
    }
    else {
      return result;
    }
  }

  /**
   *         <p>Description: Sets an ascii stream parameter. Streams are
   *         considered very large binobj objects so they are treated as
   *         multi-part text parameters.</p>
   *
   * @param index         position in parameter vector
   * @param stream        stream containing parameter data
   * @param length        length of ascii stream data
   * @throws SQLException  if a database access error occurs
   */
  public void setAsciiStream(int index, InputStream stream, int length)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    setStreamParameter(index, stream, length);
  }

  /**
   *         <p>Description: Set a stream parameter into the parameter vector.
   *         The parameter is passed as a multi-part text parameter.</p>
   *
   * @param index         position in parameter vector
   * @param stream        stream containing parameter data
   * @param size          length of stream
   * @throws SQLException  if a database access error occurs
   */
  protected void setStreamParameter(int index, InputStream stream, int size)
      throws SQLException {
    StringBuffer buffer = new StringBuffer(16 + size);
    try {
      for (int j = 0; j < size; j++) {
        char c = (char) stream.read();
        buffer.append(c);
        if ( (c == '\'') && (useRawValues == false)
            && (useProcedure == false)) {
          buffer.append('\'');
        }
      }
    }
    catch (Exception e) {
      throw new SQLException(e.toString());
    }
    index--;
    columns[index].length = size;
    // set the datatype
    if (connection.sql70 == false) {
      columns[index].sqlType = Types.LONGVARCHAR;
      if (Driver.alternateFlow) {
        columns[index].sqlType = -10;
      }
    }
    else {
      columns[index].sqlType = -10;
    }
    columns[index].assigned = true;
    columns[index].value = buffer.toString();
  }

  /**
   *         <p>Description: Sets a bigdecimal parameter. This function merely
   *         transfers the data passed in to the paramater vector.</p>
   *
   * @param index         position in parameter vector
   * @param bdval         data to be sent to the database
   * @throws SQLException  if a database access error occurs
   */
  public void setBigDecimal(int index, BigDecimal bdval)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    setParameter(index, bdval, Types.NUMERIC);
  }

  /**
   *         <p>Description: Sets a binary stream parameter. Streams are
   *         considered very large binobj objects so they are treated as
   *         multi-part binary parameters.</p>
   *
   * @param index         position in parameter vector
   * @param stream        stream containing parameter data
   * @param length        length of binary stream data
   * @throws SQLException  if a database access error occurs
   */
  public void setBinaryStream(int index, InputStream stream, int length)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    byte[] streamBytes = new byte[0];
    try {
      streamBytes = new byte[length];
      for (int n = 0, r; n < length && (r = stream.read(streamBytes, n, length - n)) > 0; ) {
        n += r;
      }
    }
    catch (Exception e) {
      throw new SQLException(
          "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to read the InputStream. " +
          e.getMessage());
    }
    if ( (useRawValues) || (useProcedure)) {
      setParameter(index, streamBytes, Types.LONGVARBINARY);
    }
    else {
      setParameter(index, toHexString(streamBytes), Types.LONGVARBINARY);
      if (Driver.alternateFlow) {
        setParameter(index, streamBytes, Types.LONGVARBINARY);
      }
    }
  }

  /**
   *         <p>Description: Sets a boolean parameter.</p>
   *
   * @param index         position in parameter vector
   * @param blval         boolean parameter value
   * @throws SQLException  if a database access error occurs
   */
  public void setBoolean(int index, boolean blval)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    if ( (useRawValues) || (useProcedure)) {
      setParameter(index, new Boolean(blval), Types.BIT);
    }
    else if (blval) { // it is true
      setParameter(index, new Integer(1), Types.BIT);
      if (Driver.alternateFlow) {
        setParameter(index, new Integer(0), Types.BIT);
      }
    }
    else { // it is false
      setParameter(index, new Integer(0), Types.BIT);
    }
  }

  /**
   *         <p>Description: Sets a byte parameter.</p>
   *
   * @param index         position in parameter vector
   * @param bval         byte parameter value
   * @throws SQLException  if a database access error occurs
   */
  public void setByte(int index, byte bval)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    setParameter(index, new Integer(bval), Types.TINYINT);
  }

  /**
   *         <p>Description: Sets a byte array parameter. The actual
   *         datatype used to build the stored procedure is changed
   *         depending on the length of the array, more than 255
   *         bytes then the parameter is treated as a multi-part
   *         binary object also.</p>
   *
   * @param index         position in parameter vector
   * @param bytval        byte array to be used
   * @throws SQLException  if a database access error occurs
   */
  public void setBytes(int index, byte[] bytval)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    if (bytval == null) {
      setParameter(index, null, Types.VARBINARY);
      if (!Driver.alternateFlow) {
        return;
      }
    }
    if ( (useRawValues) || (useProcedure)) {
      if (bytval.length <= 255) {
        setParameter(index, bytval, Types.VARBINARY);
        if (!Driver.alternateFlow) {
          return;
        }
      }
      setParameter(index, bytval, Types.LONGVARBINARY);
    }
    else {
      if (bytval.length <= 255) {
        setParameter(index, toHexString(bytval), Types.VARBINARY);
        if (!Driver.alternateFlow) {
          return;
        }
      }
      setParameter(index, toHexString(bytval), Types.LONGVARBINARY);
    }
  }

  /**
   *         <p>Description: Sets the date parameter based. Since this
   *         parameter is able to be placed in quotes the datatype is simply
   *         used to determine whether the quotes are required or not in
   *         the final statement.</p>
   *
   * @param index         position in parameter vector
   * @param dateval      date to use in parameter
   * @throws SQLException  if a database access error occurs
   */
  public void setDate(int index, Date dateval)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    setParameter(index, dateval, Types.DATE);
  }

  /**
   *         <p>Description: Sets a double parameter.</p>
   *
   * @param index         position in parameter vector
   * @param dval         double parameter value
   * @throws SQLException  if a database access error occurs
   */
  public void setDouble(int index, double dval)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    setParameter(index, new Double(dval), Types.DOUBLE);
  }

  /**
   *         <p>Description: Set a float parameter.</p>
   *
   * @param index         position in parameter vector
   * @param fval         float parameter value
   * @throws SQLException  if a database access error occurs
   */
  public void setFloat(int index, float fval)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    setParameter(index, new Float(fval), Types.REAL);
  }

  /**
   *         <p>Description: Sets an integer parameter.</p>
   *
   * @param index         position in parameter vector
   * @param ival          int parameter value
   * @throws SQLException  if a database access error occurs
   */
  public void setInt(int index, int ival)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    setParameter(index, new Integer(ival), Types.INTEGER);
  }

  /**
   *         <p>Description: Sets a long parameter.</p>
   *
   * @param index         position in parameter vector
   * @param lval          long parameter value
   * @throws SQLException  if a database access error occurs
   */
  public void setLong(int index, long lval)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    setParameter(index, new Long(lval), Types.BIGINT);
  }

  /**
   *         <p>Description: Set a null parameter type into the parameter vector
   *         as part of the stored procedure we wish to build.</p>
   *
   * @param index          position in parameter vector
   * @param datatype      java.sql.types datatype
   * @throws SQLException  if a database access error occurs
   */
  public void setNull(int index, int datatype)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    setParameter(index, null, datatype);
  }

  /**
   *         <p>Description: Sets the parameter type and data based on the
   *         supplied datatype.</p>
   *
   * @param index          position in parameter vector
   * @param object         data to be placed in the parameter
   * @throws SQLException  if a database access error occurs
   */
  public void setObject(int index, Object object)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    if (object instanceof String) {
      setString(index, object.toString());
    }
    else if (object instanceof Double) {
      setDouble(index, ( (Double) object).doubleValue());
    }
    else if (object instanceof Integer) {
      setInt(index, ( (Integer) object).intValue());
    }
    else if ( (object instanceof Long) || (object instanceof BigInteger)) {
      setLong(index, ( (Number) object).longValue());
    }
    else if (object instanceof Short) {
      setShort(index, ( (Short) object).shortValue());
    }
    else if (object instanceof Byte) {
      setByte(index, ( (Byte) object).byteValue());
    }
    else if ( (object instanceof Timestamp) || (object instanceof Time)) {
      if (object instanceof Time) {
        setTime(index, (Time) object);
      }
      else {
        setTimestamp(index, (Timestamp) object);
      }
    }
    else if (object instanceof Boolean) {
      setBoolean(index, ( (Boolean) object).booleanValue());
    }
    else if (object instanceof BigDecimal) {
      setBigDecimal(index, (BigDecimal) object);
    }
    else if (object instanceof Date) {
      setDate(index, (Date) object);
    }
    else if (object instanceof Float) {
      setFloat(index, ( (Float) object).floatValue());
    }
    else if (object instanceof byte[]) {
      setBytes(index, (byte[]) object);
    }
    else if (object == null) {
      setNull(index, java.sql.Types.NULL);
    }
    else {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Driver does not support this function. setObject(" +
                             index + "," +
                             object.getClass() + ")");
    }
  }

  /**
   *         <p>Description: Sets the parameter using a datatype modifier.</p>
   *
   * @param index          position in parameter vector
   * @param object         data to be placed in the parameter
   * @param dataType      java.sql.types datatype
   * @throws SQLException  if a database access error occurs
   */
  public void setObject(int index, Object object, int dataType)
      throws SQLException {
    if (usingNamedParams) {
      throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names");
    }
    usingIndexedParams = true;
    switch (dataType) {
      case Types.VARCHAR:
      case Types.CHAR:
        if (object == null) {
          setString(index, null);
        }
        else {
          setString(index, object.toString());
        }
        return;
      case Types.VARBINARY:
        setBytes(index, (byte[]) object);
        return;
      case Types.BINARY:
        setBytes(index, (byte[]) object);
        return;
      case Types.LONGVARBINARY:
        setBytes(index, (byte[]) object);
        return;
      case Types.TIMESTAMP:
        setTimestamp(index, (Timestamp) object);
        return;
      case Types.TIME:
        if (object instanceof Time) {
          setTime(index, (Time) object);
        }
        else {
          setTimestamp(index, (Timestamp) object);
        }
        return;
      case Types.NUMERIC:
        setBigDecimal(index, (BigDecimal) object);
        return;
      case Types.DATE:
        setDate(index, (Date) object);
        return;
      case Types.SMALLINT:
        setShort(index, ( (Number) object).shortValue());
        return;
      case Types.INTEGER:
        setInt(index, ( (Integer) object).intValue());
        return;
      case Types.BIGINT:
        setLong(index, ( (Long) object).longValue());
        return;
      case Types.FLOAT:
        if (object instanceof Double) {
          setDouble(index, ( (Double) object).doubleValue());
          return;
        }
        setFloat(index, ( (Float) object).floatValue());
        return;
      case Types.REAL:
        setFloat(index, ( (Float) object).floatValue());
        return;
      case Types.DOUBLE:
        setDouble(index, ( (Double) object).doubleValue());
        return;
      case Types.TINYINT:
        setByte(index, ( (Byte) object).byteValue());
        return;
      case Types.BIT:
        setBoolean(index, ( (Boolean) object).booleanValue());
        return;
      case Types.NULL:
        setParameter(index, null, dataType);
        return;
      default:
        throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Driver does not support this function. setObject(" +
                               index + "," +
                               object.getClass() + ")");
    }
  }

  /**
   *         <p>Description: Registers an output parameter of java.sql.types.
   *
   * @param index           position in parameter vector
   * @param sqlType        java.sql.types datatype
   * @param typeName       datatype name
   * @param output         true if the parameter is output
   * @param outsize        size of parameter
   */
  public void registerParameter(int index, int sqlType, String typeName,
                                boolean output, int outsize) {
    setParameterInfo(index, "P" + index, sqlType, typeName, output, outsize);
  }

  /**
   *         <p>Description: Sets extended parameter info.</p>
   *
   * @param index           position in parameter vector
   * @param name          name of parameter
   * @param sqlType        java.sql.types datatype
   * @param typeName       datatype name
   * @param output         true if the parameter is output
   * @param outsize        size of parameter
   */
  public void setParameterInfo(int index, String name, int sqlType,
                               String typeName, boolean output, int outsize) {
    index--; // the array is zero-based
    columns[index].assigned = true;
    columns[index].mode = PARAM_OUT;
    columns[index].sqlType = sqlType;
    columns[index].typeName = typeName;
    columns[index].output = output;
    columns[index].scale = outsize;
    columns[index].name = name;
  }

  /**
   *         <p>Description: Sets extended parameter info.</p>
   *
   * @param index           position in parameter vector
   * @param object         data to be placed in the parameter
   * @param sqlType        java.sql.types datatype
   */
  public void setParameter(int index, Object object, int sqlType) {
    setParameterData(index, "P" + index, object, sqlType);
  }

  /**
   *         <p>Description: Sets extended parameter info.</p>
   *
   * @param index           position in parameter vector
   * @param name          name of parameter
   * @param object         data to be placed in the parameter
   * @param sqlType        java.sql.types datatype
   */
  public void setParameterData(int index, String name, Object object,
                               int sqlType) {
    index--; // the array is zero-based
    columns[index].sqlType = sqlType;
    columns[index].name = name;
    if (columns[index].mode == PARAM_OUT && sqlType == Types.NUMERIC) {
      // build the type name from the scale of the current value
      if (columns[index].value != null) {
        int scale = ( (BigDecimal) columns[index].value).scale();
        columns[index].typeName = "numeric(28," + scale + ")";
      }
      columns[index].mode = PARAM_INOUT;
    }
    columns[index].assigned = true; //needs to be replicated
    columns[index].value = object; //set the object
    if (sqlType == Types.NUMERIC && columns[index].value != null) {
      columns[index].scale = ( (BigDecimal) columns[index].value).scale();
    }
  }

  /**
   *         <p>Description: Sets the parameter using a datatype modifier.
   *         The scale is ignored.</p>
   *
   * @param index           position in parameter vector
   * @param object          data to be placed in the parameter
   * @param dataType       java.sql.types datatype
   * @param scale          ignored
   * @throws SQLException  if a database access error occurs
   */
  public void setObject(int index, Object object, int dataType,
                        int scale)
      throws SQLException {
    setObject(index, object, dataType);
  }

  /**
   *         <p>Description: Sets a short parameter.</p>
   *
   * @param index         position in parameter vector
   * @param sval         short parameter value
   * @throws SQLException  if a database access error occurs
   */
  public void setShort(int index, short sval)
      throws SQLException {
    setParameter(index, new Short(sval), Types.SMALLINT);
  }

  /**
   *         <p>Description: Set a string parameter. The actual
   *         datatype used to build the stored procedure is changed
   *         depending on the length of the string. More than 255
   *         bytes then the parameter is treated as a multi-part
   *         parameter also.</p>
   *
   * @param index         position in parameter vector
   * @param sval         string to be used
   * @throws SQLException  if a database access error occurs
   */
  public void setString(int index, String sval)
      throws SQLException {
    setStringParameter(index, sval);
  }

  /**
   *         <p>Description: Set a string parameter. The actual
   *         datatype used to build the stored procedure is changed
   *         depending on the length of the string. More than 255
   *         bytes then the parameter is treated as a multi-part
   *         parameter also.</p>
   *
   * @param index         position in parameter vector
   * @param sval         string to be used
   * @throws SQLException  if a database access error occurs
   */
  protected void setStringParameter(int index, java.lang.String sval)
      throws SQLException {
    index--;
    if (sval != null) {
      if (!sval.equals("")) {
        if ( (useRawValues == false) && (useProcedure == false)) {
          sval = escapeQuotes(sval);
        }
        columns[index].length = sval.length();
      }
      else {
        columns[index].length = 1;
        if (connection.sql70 == false) {
          sval = " ";
        }
      }
    }
    if (columns[index].mode == PARAM_OUT) {
      columns[index].mode = PARAM_INOUT;
    }
    if (connection.sql70 == false) {
      if (columns[index].length < 255) {
        columns[index].sqlType = Types.VARCHAR;
        if (Driver.alternateFlow) {
          columns[index].sqlType = Types.LONGVARCHAR;
        }
      }
      else {
        columns[index].sqlType = Types.LONGVARCHAR;
        if (Driver.alternateFlow) {
          columns[index].sqlType = -10;
        }
      }
    }
    else { // unicode data
      if (columns[index].length < 4000) {
        columns[index].sqlType = Types.NVARCHAR;
        if (Driver.alternateFlow) {
          columns[index].sqlType = -10;
        }
      }
      else {
        columns[index].sqlType = -10;
      }
    }
    columns[index].assigned = true; // needs to be replicated
    columns[index].value = sval; // set the object
  }

  /**
   *         <p>Description: Sets a time parameter. The value is stored
   *         with the timestamp datatype.</p>
   *
   * @param index         position in parameter vector
   * @param timeval      time parameter value
   * @throws SQLException  if a database access error occurs
   */
  public void setTime(int index, Time timeval)
      throws SQLException {
    setParameter(index, timeval, Types.TIMESTAMP);
  }

  /**
   *         <p>Description: Sets a timestamp parameter.</p>
   *
   * @param index         position in parameter vector
   * @param timeval      timestamp parameter value
   * @throws SQLException  if a database access error occurs
   */
  public void setTimestamp(int index, Timestamp timeval)
      throws SQLException {
    setParameter(index, timeval, Types.TIMESTAMP);
  }

  /**
   * Removes the first two dashes (-) from a string.
   */
  /* package */ static String removeDashes(String string) {
    int firstDash = string.indexOf('-');
    if (firstDash < 0) {
      return string; // no dashes
    }
    StringBuffer buffer = new StringBuffer(string.length());
    buffer.append(string.substring(0, firstDash++));
    int secondDash = string.indexOf('-', firstDash);
    if (secondDash < 0) {
      buffer.append(string.substring(firstDash));
      if (Driver.alternateFlow) {
        buffer.append(string.substring(firstDash, secondDash++));
        buffer.append(string.substring(secondDash));
      }
    }
    else {
      // append up to second dash
      buffer.append(string.substring(firstDash, secondDash++));
      // append remainder
      buffer.append(string.substring(secondDash));
    }
    return buffer.toString();
  }

  /**
   *         <p>Description: Converts a byte array to its hex equivalent.
   *         No colons are present in the string.</p>
   *
   * @param barray byte array of data
   * @return String hex representation of byte array
   */
  String toHexString(byte[] barray) {
    if (barray == null) {
      return "null";
    }
    StringBuffer hexText =
        new StringBuffer(2 + (barray.length * 2));
    hexText.append("0x");
    for (int i = 0; i < barray.length; i++) {
      byte b = barray[i];
      byte b2 = (byte) (b & 0x0f);
      char c2 = Character.forDigit(b2, 16);
      b2 = (byte) ( (b >>> 4) & 0x0f);
      hexText.append(Character.forDigit(b2, 16));
      hexText.append(c2);
    }
    return new String(hexText);
  }

  /**
   *         <p>Description: Scans a string and escapes any quotes it finds.
   *
   * @param object         data including any quotes contained in the parameter
   * @return               escaped data
   */
  String escapeQuotes(Object object) {
    String inputstring = String.valueOf(object);
    int quotepos = inputstring.indexOf('\'');
    if (quotepos < 0) {
      return inputstring; //no quotes to escape
    }
    int startscan = 0;
    int endscan = inputstring.length();
    char[] temparr = new char[ (endscan)];
    inputstring.getChars(0, endscan, temparr, 0);
    StringBuffer sbuffer = new StringBuffer(endscan + 16);
    do {
      sbuffer.append(temparr, startscan, quotepos - startscan + 1);
      startscan = quotepos;
    }
    while ( ( (quotepos = inputstring.indexOf('\'', startscan + 1)) >= 0) ||
           (Driver.alternateFlow));
    if (startscan < endscan) {
      sbuffer.append(temparr, startscan, endscan - startscan);
    }
    return sbuffer.toString();
  }

  public void setUnicodeStream(int index, InputStream stream, int length)
      throws SQLException {
    StringBuffer buffer = new StringBuffer(length); // already 16 bits going in
    try {
      char c;
      for (int i = 0; i < (length / 2); i++) {
        c = (char) ( ( (stream.read() << 8) & 0xFF00) | (stream.read() & 0x00FF));
        buffer.append(c);
      }
    }
    catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
    setString(index, new String(buffer));
  }

  private boolean isQuotedType(int type, Object object) {
    if (object == null) {
      return false;
    }
    switch (type) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.NVARCHAR: // unicode varchar
      case - 8: // unicode char
      case Types.DATE:
      case Types.TIME:
      case Types.LONGVARCHAR: // text
      case Types.TIMESTAMP:
      case - 10: // unicode text
        return true;
      default:
        return false; // anything else needs no quotes
    }
  }

  /**
   *         <p>Description: Substitutes parameter data into the sql
   *         statement for execution on the server.</p>
   *
   * @param sqltext        sql text holding anonymous place holders
   * @param pars           array of parameter data
   * @return               sql that is ready for execution on the server
   * @throws SQLException  if a database access error occurs
   */
  private String substituteParameters(String sqltext, ColumnBuffer[] pars)
      throws SQLException {
    if (pars == null) {
      return sqltext;
    }
    try {
      int startpos, endpos, pos;
      StringBuffer expanded = new StringBuffer(256);
      int dotIndex;
      char[] sqlChars = sqltext.toCharArray();
      endpos = 0;
      startpos = indexOfParameter(sqlChars, '?', endpos);
      pos = 0;
      try {
        while (startpos > 0) {
          expanded.append(sqltext.substring(endpos, startpos));
          if ( (isQuotedType(pars[pos].sqlType, pars[pos].value) == true)) {
            if (connection.sql70) {
              if (connection.isJTurboServer == false) {
                expanded.append('N');
              }
            }
            expanded.append('\'');
            if ( (connection.isJTurboServer) &&
                (pars[pos].sqlType == Types.TIMESTAMP)) {
              // drop the fractional seconds
              String value = pars[pos].value.toString();
              dotIndex = value.lastIndexOf('.');
              if (dotIndex != -1) {
                expanded.append(value.substring(0, dotIndex));
              }
              else {
                expanded.append(value);
              }
            }
            else {
              expanded.append(pars[pos].value);
            }
            expanded.append('\'');
          }
          else {
            expanded.append(pars[pos].value);
          }
          pos++;
          endpos = startpos + 1;
          startpos = indexOfParameter(sqlChars, '?', endpos);
        }
      }
      catch (ArrayIndexOutOfBoundsException a) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Wrong number of parameters");
      }
      expanded.append(sqltext.substring(endpos, sqltext.length()));
      return expanded.toString();
    }
    catch (Exception e) {
      throw new SQLException(e.toString());
    }
  }

  /**
   *         <p>Description: Finds the next occurrence of
   *         target, starting from chars[offset], skipping text inside
   *         single or double quotes.</p>
   *
   */
  int indexOfParameter(char[] chars, char target, int offset) {
    int len = chars.length;
    boolean inQuotes = false;
    int quoteChar = ' ';
    if (offset >= len) {
      return -1;
    }
    for (int i = offset; i < len; i++) {
      int ch = chars[i];
      switch (ch) {
        case '\'':
        case '"':
          if (!inQuotes) {
            inQuotes = true;
            quoteChar = ch;
          }
          else if (quoteChar == ch) {
            inQuotes = false;
          }
          break;
      }
      if (!inQuotes && ch == target) {
        return i;
      }
    }
    return -1;
  }

  /**
   *         <p>Description: Executes the stored procedure call with the
   *         given parameter data.</p>
   *
   * @param proc           procedure to execute
   * @param pars           array of parameter data to execute
   * @throws SQLException  if a database access error occurs
   */
  public void executeProcedure(String proc, ColumnBuffer[] pars)
      throws SQLException {
    closePendingResults();
    try {
      char[] procChars = (proc.toCharArray());
      int startpos = indexOfParameter(procChars, '?', 0);
      if (startpos == -1) { // no parameters
        synchronized (connection) {
          tdsConnection.sendStatement(
              "execute " + proc.trim(), maxRows, maxFieldSize);
          readResponses(null, expectResults, false);
        }
        return;
      }
      String procName = proc.trim();
      procName = procName.substring(0, procName.indexOf(' '));
      // we have to build the stream to execute the call
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      os.write(procName.length()); // write the length
      if (connection.sql70) {
        // A null byte is used in the rpc stream
        os.write(0x00);
      }
      os.write(connection.toBytes(procName)); // proc name
      os.write(0x00);
      os.write(0x00); // rpc params
      byte[] bytes;
      // get the bytes for the values of the params
      for (int index = 0; index < pars.length; index++) {
        if (pars[index].output == true) {
          continue; // omitted parameters are not sent
        }
        else {
          // encode the parameter before loading
          // into rpc call
          os.write(encodeParameter(pars[index]));
        }
      }
      bytes = os.toByteArray();
      // track if rowcount or textsize statements must be
      // executed
      boolean executeRowcount = false;
      if ( (maxRows != 0) ||
          (maxFieldSize != 0)) {
        executeRowcount = true;
      }
      if (executeRowcount) {
        Statement st = connection.createStatement();
        if ( (maxRows != 0) &&
            (maxFieldSize != 0)) {
          st.execute("set rowcount " + maxRows + " set textsize " + maxFieldSize);
        }
        else if (maxRows != 0) {
          st.execute("set rowcount " + maxRows);
        }
        else {
          st.execute("set textsize " + maxFieldSize);
        }
        try {
          synchronized (connection) {
            tdsConnection.sendPacket(
                (byte) 3, bytes, procName);
            readResponses(null, expectResults, false);
          }
        }
        finally {
          if ( (maxRows != 0) &&
              (maxFieldSize != 0)) {
            st.execute("set rowcount 0 set textsize 2147483647");
          }
          else if (maxRows != 0) {
            st.execute("set rowcount 0");
            if (Driver.alternateFlow) {
              st.execute("set textsize 2147483647");
            }
          }
          else {
            st.execute("set textsize 2147483647");
          } // must always set this back
          st.close();
        }
      }
      else {
        synchronized (connection) {
          tdsConnection.sendPacket(
              (byte) 3, bytes, procName);
          readResponses(null, expectResults, false);
        }
      }
    }
    catch (SQLException se) {
      throw se;
    }
    catch (Exception e) {
      throw new SQLException(e.toString());
    }
  }

  /**
   *         <p>Description: Encodes a parameter for the rpc stream.</p>
   *
   * @param param          parameter to encode
   * @return               encoded parameter, or null for an unsupported type
   */
  public byte[] encodeParameter(ColumnBuffer param) {
    switch (param.sqlType) {
      case Types.VARCHAR:
      case Types.CHAR:
      case - 11:
      case Types.NVARCHAR: // unicode varchar
      case - 8: // unicode char
        if ( (param.value == null) && (param.mode == PARAM_OUT)) {
          return paramHeaderOut();
        }
        else if (param.value == null) {
          return paramHeaderIn();
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return encodeRawParam( (String) param.value);
        }
        else {
          return encodeParam( (String) param.value);
        }
      case Types.LONGVARCHAR: // text
      case - 10: // unicode text
        if ( (param.value == null) && (param.mode == PARAM_OUT)) {
          return paramHeaderOut();
        }
        else if (param.value == null) {
          return paramHeaderIn();
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return encodeNTextOut( (String) param.value);
        }
        else {
          return encodeNText( (String) param.value);
        }
      case Types.BIT:
        if ( (param.value == null) &&
            (param.mode == PARAM_OUT)) {
          return defaultParam();
        }
        else if (param.value == null) {
          return nullValueParam();
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return buildBitParamOut( ( (Boolean) param.value).
              booleanValue());
        }
        else {
          return buildBitParam( ( (Boolean) param.value).
              booleanValue());
        }
      case Types.TINYINT:
      case Types.INTEGER:
        if ( (param.value == null) &&
            (param.mode == PARAM_OUT)) {
          return defaultParam();
        }
        else if (param.value == null) {
          return nullValueParam();
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return buildInt4ParamOut( ( (Integer) param.value).
              intValue());
        }
        else {
          return buildInt4ParamRaw( ( (Integer) param.value).intValue());
        }
      case Types.BIGINT:
        // sent as a decimal without scale
        param.scale = 0;
        if (param.value != null) {
          param.value = new BigDecimal(
              ( (Number) param.value).longValue());
        }
      case Types.DECIMAL:
      case Types.NUMERIC:
        if ( (param.value == null) &&
            (param.mode == PARAM_OUT)) {
          return buildTinyIntParamOut(param.scale);
        }
        else if (param.value == null) {
          return buildTinyIntParam(param.scale);
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return buildDecimalParamOut( (BigDecimal) param.value);
        }
        else {
          return buildDecimalParam( (BigDecimal) param.value);
        }
      case Types.SMALLINT:
        if ( (param.value == null) &&
            (param.mode == PARAM_OUT)) {
          return defaultParam();
        }
        else if (param.value == null) {
          return nullValueParam();
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return buildInt4ParamOut(( (Short) param.value).intValue());
        }
        else {
          return buildInt4ParamRaw(( (Short) param.value).intValue());
        }
      case Types.VARBINARY:
      case Types.BINARY:
        if ( (param.value == null) &&
            (param.mode == PARAM_OUT)) {
          return emptyBinaryParamOut();
        }
        else if (param.value == null) {
          return emptyBinaryParam();
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return buildBinaryParamOut( (byte[]) param.value);
        }
        else {
          return buildBinaryParam( (byte[]) param.value);
        }
      case Types.LONGVARBINARY:
        if ( (param.value == null) &&
            (param.mode == PARAM_OUT)) {
          return emptyBinaryParamOut();
        }
        else if (param.value == null) {
          return emptyBinaryParam();
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return encodeBinaryParam( (byte[]) param.value);
        }
        else {
          return buildLargeBinary( (byte[]) param.value);
        }
      case Types.REAL:
        if ( (param.value == null) &&
            (param.mode == PARAM_OUT)) {
          return buildNullRealParamOut();
        }
        else if (param.value == null) {
          return buildNullRealParam();
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return buildRealParamOut( ( (Float) param.value).floatValue());
        }
        else {
          return buildRealParam( ( (Float) param.value).floatValue());
        }
      case Types.FLOAT:
      case Types.DOUBLE:
        if ( (param.value == null) &&
            (param.mode == PARAM_OUT)) {
          return buildNullDatetimeParamOut();
        }
        else if (param.value == null) {
          return buildNullDatetimeParam();
        }
        // if we're using an output param then no scale
        else if (param.mode != PARAM_IN) {
          return buildDoubleParamOut( ( (Double) param.value).doubleValue());
        }
        else {
          return buildDoubleParam( ( (Double) param.value).doubleValue());
        }
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        Object obj = param.value;
        if (param.mode != PARAM_IN) {
          if (obj != null) {
            return buildDateTimeParamOut( (java.util.Date)
                     obj);
          }
          else {
            return buildDateTimeParamOut(null);
          }
        }
        else {
          if (obj != null) {
            return buildDateTimeParam( (java.util.Date)
                     obj);
          }
          else {
            return buildDateTimeParam(null);
          }
        }
      case Types.NULL:
        return JTurboConnection.SEQUENCE_1;
      default:
        // unsupported type
        break;
    }
    return null;
  }

  private void splitCommaList(String list, Vector items)
      throws SQLException {
    StringTokenizer st = new StringTokenizer(list, ",");
    while (st.hasMoreTokens()) {
      items.addElement(st.nextToken().trim());
    }
  }

  private Vector splitCommaListToVector(String list)
      throws SQLException {
    Vector items = new Vector();
    StringTokenizer st = new StringTokenizer(list, ",");
    while (st.hasMoreTokens()) {
      items.addElement(st.nextToken().trim());
    }
    return items;
  }

  /*
   So some examples of where clauses:

   col > 5
   col > ?
   col<?
   col < ? or param3 = ?
   param1 < ?
   param1 < ? and param2 in (1,2,3)
   param1 < ? and param2 in (?,?,?)
   col2 between 1 and 5
   col2 between ? and ?
   */
  private void parseColumnNames(String sql, String str, Vector holdingvector)
      throws SQLException {
    StringTokenizer st = new StringTokenizer(str, " =><()",
                                             true);
    String columnid = null; // last column name seen before a
    // placeholder
    String token = null;
    boolean matched = false;
    boolean expectinop = false;
    boolean lastValueBetween = false;
    while (st.hasMoreTokens()) {
      token = st.nextToken();
      if (token.equals("?")) {
        if (matched == true) {
          holdingvector.addElement(columnid);
          // a BETWEEN column is used by both of its placeholders
          if (!lastValueBetween) {
            matched = false;
          }
        }
        else if (expectinop == true) {
          throw new SQLException(
              "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to parse [" + str +
              "] for columns.  Cannot get parameter meta data for prepared statement: " +
              sql);
        }
        else {
          expectinop = true;
        }
        lastValueBetween = false;
        continue;
      }
      if ( (token.equals(" ")) ||
          (token.equals("=")) ||
          (token.equals("<")) ||
          (token.equals(">")) ||
          (token.equals("(")) ||
          (token.equals(")")) ||
          (token.equalsIgnoreCase("IS")) ||
          (token.equalsIgnoreCase("NOT")) ||
          (token.equalsIgnoreCase("TRUE")) ||
          (token.equalsIgnoreCase("FALSE")) ||
          (token.equalsIgnoreCase("BETWEEN")) ||
          (token.equalsIgnoreCase("LIKE")) ||
          (token.equalsIgnoreCase("IN")) ||
          (token.equalsIgnoreCase("MATCH")) ||
          (token.equalsIgnoreCase("UNIQUE")) ||
          (token.equalsIgnoreCase("EXISTS")) ||
          (token.equalsIgnoreCase("SELECT")) ||
          (token.equalsIgnoreCase("FROM")) ||
          (token.equalsIgnoreCase("WHERE")) ||
          (token.equalsIgnoreCase("AND")) ||
          (token.equalsIgnoreCase("OR"))) {
        if (token.equalsIgnoreCase("BETWEEN")) {
          lastValueBetween = true;
        }
        else if (!token.equals(" ")) {
          lastValueBetween = false;
        }
        continue;
      }
      if (expectinop == true) {
        holdingvector.addElement(token); // add the name of the column
        expectinop = false;
      }
      else {
        matched = true;
        if (lastValueBetween == false) {
          columnid = token;
        }
      }
      lastValueBetween = false;
    }
  }

  private String buildParameterMetaQuery(String sql, int paramcount)
      throws SQLException {
    String tablename = null;
    Vector columnfields = new Vector();
    String lower = sql.toLowerCase();
    String command = null;
    int pos1 = lower.indexOf(' ');
    if (pos1 != -1) {
      command = lower.substring(0, pos1);
      // jump over comand
    }
    else {
      throw new SQLException(
          "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find command.  Cannot get parameter meta data for prepared statement: " +
          sql);
    }
    // now switch based on the command
    if ( (command.equals("select")) ||
        (command.equals("delete"))) {
      int pos2 = lower.indexOf(" from ",
                                     pos1);
      if (pos2 == -1) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find FROM.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
      pos1 = pos2 + 6; // jump over FROM
      pos2 = lower.indexOf(" where ", pos1);
      if (pos2 == -1) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find WHERE.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
      tablename = sql.substring(pos1, pos2);
      pos2 += 7; // now scan the string for any groupings
      int pos3 = lower.indexOf(" group by ", pos2);
      if (pos3 == -1) {
        pos3 = lower.indexOf(" having ", pos2);
      }
      String scannedpart;
      if (pos3 != -1) {
        scannedpart = sql.substring(pos2, pos3);
      }
      else {
        scannedpart = sql.substring(pos2); // no group by or having
      }
      // parse the bit - should be just field names
      parseColumnNames(sql, scannedpart, columnfields);
      // now parse the having clause too (bit between having and end of string)
      if (pos3 != -1) { // contains group by, now parse the
        // having field names into the vector
        int pos4 = lower.indexOf(" having ", pos3);
        if (pos4 != -1) {
          scannedpart = sql.substring(pos4 + 8);
          parseColumnNames(sql, scannedpart, columnfields);
        }
      }
      if (columnfields.size() !=
          paramcount) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find all columns.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
    }
    else if (command.equals("update")) {
      // so update must have a where clause too
      pos1 = pos1 + 1;
      // jump over SPACE
      int pos2 = lower.indexOf(" set ", pos1);
      if (pos2 == -1) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find SET.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
      tablename = sql.substring(pos1, pos2);
      pos1 = pos2 + 5;
      pos2 = lower.indexOf(" where ", pos1);
      if (pos2 == -1) { // couldn't find where keyword
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find WHERE.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
      // parse the bit between SET and where
      parseColumnNames(sql, sql.substring(pos1, pos2), columnfields);
      // parse the bit between where and endofstring
      parseColumnNames(sql, sql.substring(pos2 + 7), columnfields);
      if (columnfields.size() !=
          paramcount) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find all columns.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
    }
    else if (command.equals("insert")) {
      int pos2 = lower.indexOf(" into ", pos1);
      if (pos2 == -1) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find INTO.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
      pos1 = pos2 + 6; // jump over INTO
      pos2 = lower.indexOf(" values", pos1);
      if (pos2 == -1) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find VALUES.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
      int pos5 = pos2; // save this for later
      int pos3 = lower.indexOf('(', pos1);
      // search from pos1 on - inc bracket
      if (pos3 == -1) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find '('.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
      boolean colexists = false;
      int valuesStart; // first character after the '(' of the values
      if (pos3 <= pos2) {
        colexists = true; // cols are present
        pos5 = pos3;
        valuesStart = lower.indexOf('(', pos3 + 1);
        if (valuesStart == -1) {
          throw new SQLException(
              "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find '('.  Cannot get parameter meta data for prepared statement: " +
              sql);
        }
        valuesStart++;
      }
      else {
        valuesStart = pos3 + 1;
      }
      tablename = sql.substring(pos1, pos5); // tablename
      if (colexists) {
        pos1 = pos5 + 1;
        // now scan out columns for this table

        pos5 = lower.indexOf(')', pos1);
        if (pos5 == -1) {
          throw new SQLException(
              "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find ')'.  Cannot get parameter meta data for prepared statement: " +
              sql);
        }
        splitCommaList(sql.substring(pos1, pos5), columnfields);
        if (Driver.alternateFlow == true) {
          columnfields.addElement("*");
        }
      }
      else { // so we have no columns specified
        columnfields.addElement("*");
      }
      pos3 = lower.indexOf(')', valuesStart);
      if (pos3 == -1) {
        throw new SQLException(
            "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to find ')'.  Cannot get parameter meta data for prepared statement: " +
            sql);
      }
      Vector valuesfields = splitCommaListToVector(sql.substring(valuesStart, pos3));
      // now check through valuesfields and see that each
      // item is a placeholder  (?)
      // this will have the same size as the columnfields
      // vector
      // now just mask the columnfields where there are
      // placeholders present
      if (colexists) {
        // must check the vectors are the same size
        if (columnfields.size() !=
            valuesfields.size()) {
          throw new SQLException(
              "[JTurbo 3.0 JDBC 3.0 Driver]: Number of columns does not match number of insert items.  Cannot get parameter meta data for prepared statement: " +
              sql);
        }
        for (int i = 0; i < columnfields.size(); i++) {
          String curstr = (String) valuesfields.
              elementAt(i);
          if (!curstr.equals("?")) { // does not
            // match placeholder
            columnfields.removeElementAt(i);
            // remove from columns
            valuesfields.removeElementAt(i);
            // remove from values
            i--; // stay on the same index
          }
        }
      }
      else {
        // check to see if all the items are not placeholders =
        // we can't support that
        for (int i = 0;
            i < valuesfields.size();
            i++) {
          String curstr = (String) valuesfields.
              elementAt(i);
          if (!curstr.equals("?")) {
            throw new SQLException(
                "[JTurbo 3.0 JDBC 3.0 Driver]: Does not support insert with no columns specified and hardcoded values.  Cannot get parameter meta data for prepared statement: " +
                sql);
          }
        }
      }
    }
    else {
      throw new SQLException(
          "[JTurbo 3.0 JDBC 3.0 Driver]: Cannot get parameter meta data for prepared statement: " +
          sql + ", command: " + command);
    }
    StringBuffer newsql = new StringBuffer("select ");
    // now build meta data request
    // select column1,column2,column3 from table where 1 > 2
    for (int i = 0; i < columnfields.size(); i++) {
      if (i != 0) {
        newsql.append(", ");
      }
      newsql.append(columnfields.elementAt(i));
    }
    newsql.append(" from " + tablename + " where 1 > 2");
    return newsql.toString();
  }

  public void addBatch(String sql)
      throws SQLException {
    throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: batch can only be used to associate multiple sets of input parameter values with a single PreparedStatement Object");
  }

  /**
   *         <p>Description: Clears the batch vector.</p>
   */
  public void clearBatch() {
    if (batch.size() > 0) {
      batch.removeAllElements();
    }
  }

  /**
   *         <p>Description: Executes a batch of parameter data against
   *         the prepared statement. The return result is an array of
   *         integers holding the update count of each statement.</p>
   *
   * @return int[] update count of each statement
   * @throws BatchUpdateException  if a database access error occurs
   */
  public int[] executeBatch()
      throws SQLException {
    if (batch.size() <= 0) {
      throw new BatchUpdateException("[JTurbo 3.0 JDBC 3.0 Driver]: the batch is empty",
                                     null);
    }
    int[] results = new int[batch.size()];
    try {
      for (int i = 0; i < batch.size(); i++) {
        String actualSql = null;
        ColumnBuffer[] batchParams = (ColumnBuffer[]) batch.elementAt(
            i);
        closePendingResults(); // this is a new statement
        lastUpdateCount = -1;
        ParameterBinder.bind(batchParams);
        if (useProcedure) {
          String callText = buildCallText(batchParams);
          executeProcedure(callText, batchParams);
          if (Driver.alternateFlow) {
            actualSql = substituteParameters(sql, batchParams);
            executeSql(actualSql);
          }
        }
        else {
          actualSql = substituteParameters(sql, batchParams);
          executeSql(actualSql);
        }
        if (getResultSet() == null) {
          results[i] = getUpdateCount();
          if (!Driver.alternateFlow) {
            continue;
          }
        }
        throw new BatchUpdateException("[JTurbo 3.0 JDBC 3.0 Driver]: BatchUpdate cannot process Select statement",
                                       new int[0]);
      }
      return results;
    }
    finally {
      clearBatch();
    }
  }

  /**
   *         <p>Description: Adds the current parameter data to the batch vector.</p>
   *
   * @throws SQLException  if a database access error occurs
   */
  public void addBatch()
      throws SQLException {
    ColumnBuffer[] newparameters = new ColumnBuffer[paramCount];
    for (int i = 0; i < paramCount; i++) {
      newparameters[i] = (ColumnBuffer) columns[i].clone();
    }
    batch.addElement(newparameters);
  }

  public void setCharacterStream(int index, Reader reader, int length)
      throws java.sql.SQLException {
    try {
      StringBuffer buffer = new StringBuffer(length + 16);
      for (int i = 0; i < length; i++) {
        char c = (char) reader.read();
        buffer.append(c);
      }
      setString(index, new String(buffer));
    }
    catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
  }

  public void setRef(int index, Ref ref)
      throws java.sql.SQLException {
    throw new java.sql.SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Driver does not support this function. setRef(int, Ref)",
        "IM001");
  }

  public void setBlob(int index, Blob blob)
      throws java.sql.SQLException {
    setObject(index, blob.getBytes(1, (int) blob.length()));
  }

  public void setClob(int index, Clob clob)
      throws java.sql.SQLException {
    setObject(index, clob.getSubString(1, (int) clob.length()));
  }

  public void setArray(int index, Array array)
      throws java.sql.SQLException {
    throw new java.sql.SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Driver does not support this function. setArray()",
        "IM001");
  }

  public ResultSetMetaData getMetaData()
      throws SQLException {
    return super.getMetaData();
  }

  public void setDate(int index, Date datex, Calendar calendar)
      throws java.sql.SQLException {
    throw new java.sql.SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Driver does not support this function. setDate(int, Date, Calendar)",
        "IM001");
  }

  public void setTime(int index, Time timex, Calendar calendar)
      throws java.sql.SQLException {
    throw new java.sql.SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Driver does not support this function. setTime(int, Time, Calendar)",
        "IM001");
  }

  public void setTimestamp(int index, Timestamp timestamp, Calendar calendar)
      throws java.sql.SQLException {
    throw new java.sql.SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Driver does not support this function. setTimestamp(int, Timestamp, Calendar)",
        "IM001");
  }

  public void setNull(int index, int sqlType, String typeName)
      throws java.sql.SQLException {
    throw new java.sql.SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: Driver does not support this function. setNull(int, int, String)",
        "IM001");
  }

  public void setURL(int index, URL url)
      throws SQLException {
    throw new SQLException(
        "[JTurbo 3.0 JDBC 3.0 Driver]: setURL(int, URL) not supported", "IM001");
  }

  public ParameterMetaData getParameterMetaData()
      throws SQLException {
    if (useRawValues) { // this is a CallableStatement
      throw new SQLException(
          "[JTurbo 3.0 JDBC 3.0 Driver]: getParameterMetaData() is not supported for CallableStatements",
          "IM001");
    }
    if (parameterMetaData != null) {
      return parameterMetaData;
    }
    // Modify the sql to return the meta data of the parameters
    String metasql = buildParameterMetaQuery(sql.trim(), paramCount);
    // Execute the statement to get the meta data
    JTurboStatement st = (JTurboStatement) connection.createStatement();
    CursorResultSet rsi = (CursorResultSet) st.executeQuery(metasql);
    ResultSetMetaData rsmd = rsi.getMetaData();
    parameterMetaData = new ParameterMetaDataImpl(rsmd);
    rsi.close();
    st.close();
    return parameterMetaData;
  }

  // -------------------------- JDBC 4 ----------------------------

  public void setRowId(int index, java.sql.RowId x) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setNString(int index, String value) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setNCharacterStream(int index, Reader value, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setNClob(int index, java.sql.NClob value) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setClob(int index, Reader reader, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setBlob(int index, InputStream stream, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setNClob(int index, Reader reader, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setSQLXML(int index, java.sql.SQLXML xmlObject) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setAsciiStream(int index, InputStream stream, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setBinaryStream(int index, InputStream stream, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setCharacterStream(int index, Reader reader, long length) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setAsciiStream(int index, InputStream stream) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setBinaryStream(int index, InputStream stream) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setCharacterStream(int index, Reader reader) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setNCharacterStream(int index, Reader value) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setClob(int index, Reader reader) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setBlob(int index, InputStream stream) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
  public void setNClob(int index, Reader reader) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
}

package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetInternal;
import javax.sql.RowSetListener;
import javax.sql.RowSetMetaData;
import javax.sql.RowSetReader;
import javax.sql.RowSetWriter;

/**
 * The disconnected RowSet that caches its data in memory.
 */
public class BaseCachedRowSet implements RowSet, RowSetInternal, Serializable, Cloneable {

	private String	 username,
			 		 password;
  
	// RowSet properties
	private String   url               = null,
				     dataSourceName    = null,
				     command           = null;
	
	private Vector   inputParams       = new Vector();
	
	/**
	 * Isolation and read-only are applied to each connection that connect() opens. rsConcur and
	 * rsType are only stored and reported.
	 */
	private int      transactionIsolationLevel  = Connection.TRANSACTION_READ_COMMITTED,
				     rsConcur          = java.sql.ResultSet.CONCUR_UPDATABLE,
				     rsType            = ResultSet.TYPE_SCROLL_INSENSITIVE,
				     queryTimeout      = 0,
					 maxFieldSize = 0,
					 maxRows       = 0;
	
	private boolean  isEscapeProcessing= true,
					 isReadOnly = false;

	// omitted from serialization
	private transient Connection connection = null;

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public BaseCachedRowSet() throws SQLException {
	}

	public ResultSet getOriginal() throws SQLException {
		BaseCachedRowSet crs = new BaseCachedRowSet();
		crs.inputParams = this.inputParams;
		crs.command          = this.command;
		crs.rsConcur           = this.rsConcur;
		crs.rsType             = this.rsType;
		crs.maxFieldSize = this.maxFieldSize;
		crs.maxRows       = this.maxRows;
		crs.transactionIsolationLevel   = this.transactionIsolationLevel;
		crs.isReadOnly       = this.isReadOnly;
		crs.url                = this.url;
		crs.dataSourceName     = this.dataSourceName;
		crs.connection         = this.connection;
		crs.isEscapeProcessing = this.isEscapeProcessing;

		// The copy starts before its first row and holds each row's original values. Settings,
		// reader, writer, metadata, connection and the parameter Vector are shared by reference.
		// Username, password, queryTimeout, tableName and listeners keep their defaults.
		crs.currentRow         = -1;
		crs.rowCount           = this.getRowCount();
		crs.reader             = this.reader;
		crs.writer             = this.writer;
		crs.metaData           = this.metaData;
		int columnCount    = metaData.getColumnCount();
		for(int i = 0; i < this.getRowCount();i++) {
			Row row = new Row(columnCount, ((Row)rows.elementAt(i)).getOriginalRow());
			crs.rows.addElement(row);
		}
		return crs;
  
	}

	public ResultSet getOriginalRow() throws SQLException {
		BaseCachedRowSet crs = new BaseCachedRowSet();
		crs.inputParams = this.inputParams;
		crs.command          = this.command;
		crs.rsConcur           = this.rsConcur;
		crs.rsType             = this.rsType;
		crs.maxFieldSize = this.maxFieldSize;
		crs.maxRows       = this.maxRows;
		crs.transactionIsolationLevel   = this.transactionIsolationLevel;
		crs.isReadOnly       = this.isReadOnly;
		crs.url                = this.url;
		crs.dataSourceName     = this.dataSourceName;
		crs.connection         = this.connection;
		crs.isEscapeProcessing = this.isEscapeProcessing;

		crs.currentRow         = -1;
		crs.rowCount           = this.getRowCount();
		crs.reader             = this.reader;
		crs.writer             = this.writer;
		crs.metaData           = this.metaData;
		
		int columnCount = metaData.getColumnCount();
		// getCurrentRow throws when the cursor is not on a row. On the insert row, the insert
		// row's values are used.
		Row row = new Row(columnCount, getCurrentRow().getOriginalRow());
		crs.rows.addElement(row);
		return crs;
	}

	public Object[] getParams() throws SQLException {
		Object[] params = new Object[inputParams.size()];
		// The caller gets a new array, so changing it leaves inputParams alone. The nested Object
		// arrays are shared.
		inputParams.copyInto(params);
		return params;
	}

	public void setMetaData(RowSetMetaData metaData) throws SQLException {
		this.metaData = metaData;
	}

	private Vector listeners = new Vector();
	/**
	 * One event object, with this rowset as its source, is shared by all notifications.
	 */
	private RowSetEvent event = new RowSetEvent(this);

	/**
	 * The cached rows
	 */
	protected Vector rows			 = new Vector();

	/**
	 * currentRow is zero-based: -1 is before the first row and rowCount is after the last.
	 * rowCount must match rows.size(), because the positioning methods go by rowCount while
	 * getCurrentRow checks rows.size().
	 */
	protected int	 currentRow      = -1,
					 rowCount		 = 0;

	private boolean	lastGetWasNull = false;

	//boolean whether this resultSet is on insert Or update row
	protected  boolean isUpdate     = true;

	// Inserted Row
	private InsertRow  insertRow    = null;

	//RowSetReader instance to populate this RowSet
	protected RowSetReader reader;

	//RowSetWriter instance to write the transaction of this RowSet
	protected RowSetWriter writer;

	private String tableName;

	protected RowSetMetaData metaData = new RowSetMetaDataImpl();

	public void addRowSetListener(RowSetListener listener) {
		listeners.addElement(listener);
	}

	public void removeRowSetListener(RowSetListener listener) {
		listeners.removeElement(listener);
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String name) throws SQLException {
		dataSourceName = name;
	}

	public String getUrl() throws SQLException {
		return url;
	}

	public void setUrl(String url) throws SQLException {
		this.url = url;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String pwd) throws SQLException {
		password = pwd;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String name) throws SQLException {
		username = name;
	}

	public int getTransactionIsolation() {
		return transactionIsolationLevel;
	}

	public void setTransactionIsolation(int level) throws SQLException {
		transactionIsolationLevel = level;
	}

	public java.util.Map getTypeMap() throws SQLException {
		return null;
	}

	public void setTypeMap(java.util.Map map) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: setTypeMap()");
	}


	public void execute() throws SQLException {
		// The reader fills this rowset, and listeners hear rowSetChanged only after the reader
		// returns.
		reader.readData(this);
		rowSetChangedEvent();
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String cmd) throws SQLException {
		command = cmd;
	}

	public int getMaxFieldSize() throws SQLException {
		return maxFieldSize;
	}

	public void setMaxFieldSize(int max) throws SQLException {
		maxFieldSize = max;
	}

	public int getMaxRows() throws SQLException {
		return maxRows;
	}
  
	public void setMaxRows(int num) throws SQLException {
		maxRows = num;
	}

	public boolean getEscapeProcessing() throws SQLException {
		return isEscapeProcessing;
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		isEscapeProcessing = enable;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean value) throws SQLException {
		isReadOnly = value;
	}



	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		queryTimeout = seconds;
	}


	public void setConcurrency(int concurrencyOption) throws SQLException {
		rsConcur = concurrencyOption;
	}

	public void setType(int typeOption) throws SQLException {
		rsType = typeOption;
	}

	public void clearParameters() throws SQLException {
		inputParams.removeAllElements();
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// Parameters that carry more than a value are stored as Object arrays. The forms are
		// {null, sqlType}, {null, sqlType, typeName}, {value, Calendar}, {stream, length, kind},
		// {reader, length}, {value, targetSqlType} and {value, targetSqlType, scale}. Whatever
		// reads inputParams must tell them apart by length and element types.
		Object[] values = new Object[2];
		values[0] = null;
		values[1] = new Integer(sqlType);
		// Vector.add inserts rather than replaces, so parameters have to be set in index order
		// from 1 with no gaps. An index beyond the current size throws
		// ArrayIndexOutOfBoundsException. Setting an earlier index again shifts the later ones up
		// by one.
		inputParams.add(parameterIndex - 1, values);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		Object[] values = new Object[3];
		values[0] = null;
		values[1] = new Integer(sqlType);
		values[2] = typeName;
		inputParams.add(parameterIndex - 1, values);
	}

	public void setBoolean(int parameterIndex, boolean value) throws SQLException {
		inputParams.add(parameterIndex - 1, new Boolean(value));
	}

	public void setByte(int parameterIndex, byte value) throws SQLException {
		inputParams.add(parameterIndex - 1, new Byte(value));
	}

	public void setShort(int parameterIndex, short value) throws SQLException {
		inputParams.add(parameterIndex - 1, new Short(value));
	}

	public void setInt(int parameterIndex, int value) throws SQLException {
		inputParams.add(parameterIndex - 1, new Integer(value));
	}

	public void setLong(int parameterIndex, long value) throws SQLException {
		inputParams.add(parameterIndex - 1, new Long(value));
	}

	public void setFloat(int parameterIndex, float value) throws SQLException {
		inputParams.add(parameterIndex - 1, new Float(value));
	}

	public void setDouble(int parameterIndex, double value) throws SQLException {
		inputParams.add(parameterIndex - 1, new Double(value));
	}

	public void setBigDecimal(int parameterIndex, BigDecimal value) throws SQLException {
		inputParams.add(parameterIndex - 1, value);
	}

	public void setString(int parameterIndex, String value) throws SQLException {
		inputParams.add(parameterIndex - 1, value);
	}

	public void setBytes(int parameterIndex, byte[] value) throws SQLException {
		inputParams.add(parameterIndex - 1, value);
	}

	public void setDate(int parameterIndex, java.sql.Date value) throws SQLException {
		inputParams.add(parameterIndex - 1, value);
	}

	public void setDate(int parameterIndex, java.sql.Date date, Calendar cal) throws SQLException {
		Object[] values = new Object[2];
		values[0] = date;
		values[1] = cal;
		inputParams.add(parameterIndex - 1, values);
	}

	public void setTime(int parameterIndex, java.sql.Time value) throws SQLException {
		inputParams.add(parameterIndex - 1, value);
	}

	public void setTime(int parameterIndex, java.sql.Time value, Calendar cal) throws SQLException {
		Object[] values = new Object[2];
		values[0] = value;
		values[1] = cal;
		inputParams.add(parameterIndex - 1, values);
	}

	public void setTimestamp(int parameterIndex, java.sql.Timestamp value) throws SQLException {
		inputParams.add(parameterIndex - 1, value);
	}

	public void setTimestamp(int parameterIndex, java.sql.Timestamp value, Calendar cal) throws SQLException {
		Object[] values = new Object[2];
		values[0] = value;
		values[1] = cal;
		inputParams.add(parameterIndex - 1, values);
	}

	public void setAsciiStream(int parameterIndex, java.io.InputStream inputStream, int length) throws SQLException {
		Object[] values = new Object[3];
		values[0] = inputStream;
		values[1] = new Integer(length);
		// stream kind flag: 0 = ascii
		values[2] = new Integer(0);
		inputParams.add(parameterIndex - 1, values);
	}

	public void setBinaryStream(int parameterIndex, java.io.InputStream inputStream, int length) throws SQLException {
		Object[] values = new Object[3];
		values[0] = inputStream;
		values[1] = new Integer(length);
		// stream kind flag: 1 = binary
		values[2] = new Integer(1);
		inputParams.add(parameterIndex - 1, values);
	}

	public void setArray(int parameterIndex, Array value) throws SQLException {
		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: setArray() not supported");
	}

	public void setBlob(int parameterIndex, Blob value) throws SQLException {
		inputParams.add(parameterIndex - 1, value);
	}

	public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
		Object[] values = new Object[2];
		values[0] = reader;
		values[1] = new Integer(length);
		inputParams.add(parameterIndex - 1, values);
	}

	public void setClob(int parameterIndex, Clob value) throws SQLException {
		inputParams.add(parameterIndex - 1, value);
	}

	public void setRef(int parameterIndex, Ref value) throws SQLException {
		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: setRef() not supported");
	}

	public void setObject(int parameterIndex, Object value) throws SQLException {
		inputParams.add(parameterIndex - 1, value);
	}

	public void setObject(int parameterIndex, Object value, int targetSqlType) throws SQLException {
		Object[] values = new Object[2];
		values[0] = value;
		values[1] = new Integer(targetSqlType);
		inputParams.add(parameterIndex - 1, values);
	}

	public void setObject(int parameterIndex, Object value, int targetSqlType, int scale) throws SQLException {
		Object[] values = new Object[3];
		values[0] = value;
		values[1] = new Integer(targetSqlType);
		values[2] = new Integer(scale);
		inputParams.add(parameterIndex - 1, values);
	}


	/**
	 * Get the index of the column name
	 */
	public int findColumn(String columnName) throws SQLException {
		int		colCount = metaData.getColumnCount();

		for (int j = 1; j <= colCount; j++) {
			String colName = metaData.getColumnName(j);
			// Matching ignores case, the first match wins, and columns without a name are skipped.
			// The result is 1-based.
			if ((colName != null) && columnName.equalsIgnoreCase(colName)) {
				return j;
			}
		}

		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Column name not found");
	}


	public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			// Strings are encoded with the platform default charset. Any other non-null value,
			// byte[] included, gives null.
			return new java.io.ByteArrayInputStream(((String) value).getBytes());
		}
		return null;
	}

	public java.io.InputStream getAsciiStream(String columnName) throws SQLException {
		return getAsciiStream(findColumn(columnName));
	}

	/**
	 * A column value can be retrieved as a BigDecimal object
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		Object tmp = getObject(columnIndex);
		BigDecimal result = null;
		if (tmp == null) {
			result = null;
        } else if (tmp instanceof Double) {
 			// new BigDecimal(double) keeps the exact binary value. The rounding to scale is what
 			// turns 0.1 into 0.10 for scale 2 instead of a long expansion.
 			result = new BigDecimal(((Double) tmp).doubleValue());
            result = result.setScale(scale, BigDecimal.ROUND_HALF_UP);
        } else if (tmp instanceof Float) {
			result = new BigDecimal(((Float) tmp).doubleValue());
            result = result.setScale(scale, BigDecimal.ROUND_HALF_UP);
        } else if (tmp instanceof BigDecimal) {
			// BigDecimal and String values come back at their own scale, because the scale
			// argument is not applied to them. Any other type gives null.
			result = (BigDecimal) tmp;
        } else if (tmp instanceof Number) {
        	// A Number that is not a Double, Float or BigDecimal is taken as the unscaled value,
        	// with scale digits after the point: 12345 with scale 2 gives 123.45. With scale 0,
        	// which the one-argument forms pass, the integer is kept as is.
        	result = BigDecimal.valueOf(((Number)tmp).longValue(), scale);
		} else if (tmp instanceof String) {
			try {
				result = new BigDecimal((String) tmp);
			} catch (NumberFormatException e) {
				throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.getMessage());
			}
        }
        return result;
	}

	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnName), scale);
	}

	/**
	 * A column value can be retrieved as a BigDecimal object
	 */
	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		return getBigDecimal(findColumn(columnName), 0);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return getBigDecimal(columnIndex, 0);
	}

	public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return new java.io.ByteArrayInputStream(((String) value).getBytes());
		}
		// Any non-null value that is not a String must be a byte[], or the cast throws
		// ClassCastException.
		return new java.io.ByteArrayInputStream((byte[]) value);
	}

	public java.io.InputStream getBinaryStream(String columnName) throws SQLException {
		return getBinaryStream(findColumn(columnName));
	}

	/**
	 * A column value can also be retrieved as a boolean value
	 */
	public boolean getBoolean(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		boolean result;
		if (value == null) {
			result = false;
		} else {
			// The cast requires metaData to be a RowSetMetaDataImpl, as the default and
			// populateMetaData create. Any other class given to setMetaData makes this, getDouble
			// and getLong throw ClassCastException.
			int colType = ((RowSetMetaDataImpl)metaData).getColumnInternalType(columnIndex);
			switch (colType) {
				case Types.BIT:
					if (!(value instanceof Boolean)) {
						throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Invalid data type found");
					}
					result = ((Boolean) value).booleanValue();
					break;

				case Types.DECIMAL:
				case Types.NUMERIC:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					if (!(value instanceof Number)) {
						throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Invalid data type found");
					}
					// intValue() drops the fraction before the test, so 0.5 reads as false and 2.7
					// as true.
					result = (((Number) value).intValue() != 0);
					break;

				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					if (!(value instanceof String)) {
						throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Invalid data type found");
					}
					// Appending a character makes an empty string read as 'n' and so false,
					// instead of failing on charAt(0). Only the first character counts: "yes" and
					// "True" give true, "1" gives false.
					char ch = (value + "n").charAt(0);

					result = (ch == 'Y' || ch == 'y' || ch == 't' || ch == 'T');
					break;
				default:
					throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unable to convert column to boolean");
			}
		}
		return result;
	}
									  

	public boolean getBoolean(String columnName) throws SQLException {
		return getBoolean(findColumn(columnName));
	}


	/**
	 * A column value can also be retrieved as a byte value
	 */
	public byte getByte(int columnIndex) throws SQLException {
		// The cast keeps only the low 8 bits: 300 reads as 44, 200 as -56. getShort and getInt
		// narrow the same way from the long.
		return (byte) getLong(columnIndex);
	}

	public byte getByte(String columnName) throws SQLException {
		return getByte(findColumn(columnName));
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		try {
			byte[]	result;
			Object tmp = getObject(columnIndex);

			if (tmp == null) {
				result = null;
        	} else if (tmp instanceof byte[]) {
				result = (byte[]) tmp;
        	} else {
        		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unable to convert column " +columnIndex+ " from " + tmp.getClass().getName() + " to byte[]");
			}
        	return result;
		} catch (Exception e) {
        	// This also catches the SQLException thrown above and rethrows it with the prefix
        	// added again.
        	throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.getMessage());
      	}
	}

	public byte[] getBytes(String columnName) throws SQLException {
		return getBytes(findColumn(columnName));
	}

	public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
		String str = getString(columnIndex);
		if (str == null) {
			return null;
		}
		return new java.io.StringReader(str);
	}

	public java.io.Reader getCharacterStream(String columnName) throws SQLException {
		return getCharacterStream(findColumn(columnName));
	}

	public String getCursorName() throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getCursorName()");
	}

	public java.sql.Date getDate(int columnIndex) throws SQLException {
		Timestamp ts = getTimestamp(columnIndex);
		if (ts != null) {
			// The Timestamp's milliseconds are kept whole, so the Date still carries the time of
			// day.
			return new java.sql.Date(ts.getTime());
		}
		return null;
	}

	public java.sql.Date getDate(String columnName) throws SQLException {
		return getDate(findColumn(columnName));
	}

	public double getDouble(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		double result;
		if (value == null) {
			result = (double) 0;
        } else {
        	try {
				switch (((RowSetMetaDataImpl)metaData).getColumnInternalType(columnIndex)) {
					case Types.BIT:
					case Types.TINYINT:
					case Types.INTEGER:
					case Types.SMALLINT:
						// Each type expects one wrapper class, and here BIT and TINYINT must be
						// Integer. A mismatch throws ClassCastException, which the catch below
						// turns into an SQLException.
						result = new Double(((Integer) value).intValue()).doubleValue();
						break;

					case Types.BIGINT:
						result = new Double(((Long) value).longValue()).doubleValue();
						break;

					case Types.DECIMAL:
					case Types.NUMERIC:
						result = ((BigDecimal) value).doubleValue();
						break;

					case Types.REAL:
						result = new Double(((Float) value).floatValue()).doubleValue();
						break;

					case Types.FLOAT:
					case Types.DOUBLE:
						result = ((Double) value).doubleValue();
						break;

					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
						try {
							result = new Double(((String) value)).doubleValue();
						} catch (NumberFormatException e) {
							throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.getMessage());
						}
						break;
					default:
						throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unknown Data Type");
				}
			} catch (ClassCastException e) {
				throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.getMessage());
        	}
		}
		return result;
	}

	public double getDouble(String columnName) throws SQLException {
		return getDouble(findColumn(columnName));
	}

	public float getFloat(int columnIndex) throws SQLException {
		// Narrowing to float keeps only about seven significant digits.
		return (float) getDouble(columnIndex);
	}

	public float getFloat(String columnName) throws SQLException {
		return getFloat(findColumn(columnName));
	}

	/**
	 * A column value can also be retrieved as an int value
	 */
	public int getInt(int columnIndex) throws SQLException {
		return (int)getLong(columnIndex);
	}

	public int getInt(String columnName) throws SQLException {
		return getInt(findColumn(columnName));
	}

	/**
	 * A column value can also be retrieved as a long value
	 */
	public long getLong(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		long	   result;
		if (value == null) {
			return (long) 0;
		}
		int colType =((RowSetMetaDataImpl)metaData).getColumnInternalType(columnIndex);
		switch (colType) {
			case Types.BIT:
				// BIT values are expected as byte[] here, and only the first byte counts: zero
				// gives 0, anything else 1.
				byte[] tmp = (byte[]) value;
				result = ((tmp[0] == 0) ? 0l : 1l);
				break;
			case Types.TINYINT:
			case Types.INTEGER:
				// Each type expects one wrapper class: TINYINT and INTEGER an Integer, SMALLINT a
				// Short. A different class throws ClassCastException, which, unlike in getDouble,
				// is not turned into an SQLException.
				result = new Long(((Integer) value).longValue()).longValue();
				break;
			case Types.SMALLINT:
				result = new Long(((Short) value).longValue()).longValue();
				break;

			case Types.BIGINT:
				result = ((Long) value).longValue();
				break;


			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				try {
					// Surrounding blanks are trimmed, so " 42 " reads as 42.
					result = new Long(((String) value).trim()).longValue();
				} catch (NumberFormatException e) {
					throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.getMessage());
				}
				break;

			case Types.DECIMAL:
			case Types.NUMERIC:
				if (value instanceof Number) {
					// Fractions are truncated toward zero: 3.9 gives 3 and -3.9 gives -3. The
					// floating cases below do the same.
					return ((Number)value).longValue();
				}
				// A value that is not a Number must parse as a plain long. "12.5" throws
				// NumberFormatException, which reaches the caller unwrapped.
				return Long.parseLong(value.toString());

			case Types.FLOAT:
			case Types.REAL:
				if (value instanceof Double) {
					return ((Double)value).longValue();
				}
		    	return ((Float)value).longValue();

			case Types.DOUBLE:
				return ((Double)value).longValue();

			default:
				throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unknown Data Type");
		}
	  return result;
	}

	public long getLong(String columnName) throws SQLException  {
						return getLong(findColumn(columnName));
	}

	/**
	 * A column value can also be retrieved as a ResultSetMetaData
	 * object.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return metaData;
	}

	/**
	 * Get this column as an Object in the Java programming language.
	 */

	public Object getObject(int columnIndex) throws SQLException {
		BaseRow row    = getCurrentRow();
		Object result = row.getColumnObject(columnIndex);
		// Every typed getter goes through getObject, so wasNull() reports on the last read of any
		// kind. That includes the reads made for getDate and getTime through getTimestamp.
		lastGetWasNull = (result == null);
		return result;
	}

	public Object getObject(String columnName) throws SQLException {
		return getObject(findColumn(columnName));
	}

	public short getShort(int columnIndex) throws SQLException {
		return (short)getLong(columnIndex);
	}

	public short getShort(String columnName) throws SQLException {
		return getShort(findColumn(columnName));
	}

	// 0 - 15
	private static final byte[] asciiArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	// convert binary to hex ascii
	private static String bytesToString(byte[] bytes) {
		StringBuffer stringbuffer = new StringBuffer(2 * bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			// Each byte becomes two hex digits, high nibble first, so 0x3C gives "3C" and the text
			// is twice as long as the array. The low digit is looked up before the shift.
			char c = (char) asciiArray[b & 0xf];
			// The shift sign-extends a negative byte, but the mask below keeps only the four bits
			// wanted: -128 (0x80) becomes 0xF8 after the shift and 8 after the mask, giving "80".
			b >>>= 4;
			stringbuffer.append((char) asciiArray[b & 0xf]);
			stringbuffer.append(c);
		}
		return new String(stringbuffer);
	}

	private static String convertToString(Object tmp) throws SQLException {
		if (tmp == null) {
			return null;
		} else if (tmp instanceof String) {
			return (String) tmp;
		} else if (tmp instanceof byte[]) {
			// byte[] becomes uppercase hex, two digits per byte, and Boolean becomes "1" or "0".
			return bytesToString((byte[])tmp);
		} else if (tmp instanceof Boolean) {
			return (((Boolean) tmp).booleanValue() ? "1" : "0");
		}		
		else if (tmp.toString().equals(" ")) {
			// a single blank is returned as an empty string
			return "";
		}
		else {
			return tmp.toString();
		}
	}


	public String getString(int columnIndex) throws SQLException {
		return convertToString(getObject(columnIndex));
	}

	public String getString(String columnName) throws SQLException {
		return getString(findColumn(columnName));
	}

	public java.sql.Time getTime(int columnIndex) throws SQLException {
		Timestamp ts = getTimestamp(columnIndex);
		if (ts != null) {
			return new java.sql.Time(ts.getTime());
		}
		return null;
	}

	public java.sql.Time getTime(String columnName) throws SQLException {
		return getTime(findColumn(columnName));
	}

	/**
	 * A column value can also be retrieved as a Timestamp value
	 */
	public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
		try {
			Object tmp = getObject(columnIndex);
			java.sql.Timestamp result;
			if (tmp == null) {
				return null;
			}
			if (!(tmp instanceof Timestamp)) {
				throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unable to convert column to Timestamp ");
			}
			result = (Timestamp) tmp;
			return result;
		} catch (Exception e) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.getMessage());
		}
	  }

	public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
		return getTimestamp(findColumn(columnName));
	}


	/**
	 * ****************************************
	 * Deprecated methods in ResultSet interface
	 * ****************************************
	 */
	public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
		String str = getString(columnIndex);
		if (str == null) {
			return null;
		}
		int len = str.length();
		byte[] b = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			// Each char becomes two bytes, high byte first: 'A' (0x0041) gives 0x00 0x41, so the
			// stream is twice the string length.
			b[2 * i] = (byte) (ch >> 8);
			b[2 * i + 1] = (byte) ch;
		}
		return new java.io.ByteArrayInputStream(b);
    }

	public java.io.InputStream getUnicodeStream(String columnName) throws SQLException {
		int columnIndex = findColumn(columnName);
		return getUnicodeStream(columnIndex);
    	}



	public SQLWarning getWarnings() throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getWarnings()");
	}
  
	public void clearWarnings() {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: clearWarnings()");
	}

	public void close() throws SQLException {
	}

    public int getType() throws SQLException {
		return rsType;
    }
    
    public int getConcurrency() throws SQLException {
		return rsConcur;
    	}

    /**
	 * ****************************************
     * Methods in Java 2 JDBC 2.0 ResultSet interface
	 * ****************************************
	 */

    public int getFetchSize() throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getFetchSize()");
    	}
    public int getFetchDirection() throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getFetchDirection()");
    	}

    public void setFetchDirection(int direction) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: setFetchDirection()");
    }
    public Statement getStatement()  throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getStatement()");
    	}
    public void setFetchSize(int rows)  throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: setFetchSize()");
    	}
    /**
	 * ***********************************************************
	 * ResultSet cursor positioning methods
     * ***********************************************************
	 */
    /**
	 * Move the cursor  to the next row.
	 */
	public boolean next() throws SQLException {
		boolean moved = true;
		// On the last row this returns false and leaves the cursor there rather than moving it
		// after the last row. Listeners are notified only when the cursor moves.
		if (currentRow >= (rowCount - 1)) {
			moved = false;
		} else {
			currentRow++;
			cursorMovedEvent();
		}
		return (moved);
	}

	public boolean previous() throws SQLException {
		boolean moved = false;
		// From the first row or before it, the cursor stays where it is and listeners are not
		// notified.
		if (currentRow <= 0) {
			moved = false;
		} else {
			moved = true;
			currentRow--;
			cursorMovedEvent();
		}
		return (moved);
    	}

	public boolean last() throws SQLException {
		if(rowCount <= 0) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Rowcount is less than 1. Cannot perform last() operation");
		}
		currentRow = rowCount - 1;
		cursorMovedEvent();
		return (rowCount > 0);
	}

    public boolean first() throws SQLException {
    	if(rowCount <= 0) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Rowcount is less than 1. Cannot perform first() operation");
    	}
		currentRow = 0;
		cursorMovedEvent();
		return (rowCount > 0);
    	}

    public boolean absolute(int row) throws SQLException {
		boolean moved;
		if (row == 0) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Invalid operation: absolute.");
		}
		if (row > 0) {
			if(row > rowCount){
				afterLast();
				moved =false;
			} else {
				// Positive rows are 1-based, so absolute(1) is index 0 and absolute(rowCount) the
				// last row.
				currentRow = row-1;
				moved =true;
			}

      } else {
			// Negative rows count from the end. With five rows, -1 gives index 4 and -5 index 0,
			// while -6 goes before the first row.
			if (rowCount + row < 0) {
				beforeFirst();
				moved = false;

			} else {
				currentRow = rowCount + row ;
				moved = true;
			}
		}
		// After afterLast() or beforeFirst() above, listeners get cursorMoved a second time here.
		cursorMovedEvent();
		return ( moved && (!isAfterLast()) && (!isBeforeFirst()) );
    	}

    public boolean relative(int rows) throws SQLException {
		boolean moved;
		// relative needs a current row. On an empty rowset, or before the first or after the last
		// row, it throws.
		if ((rowCount > 0) && !isBeforeFirst() && !isAfterLast()) {

			// A zero move returns true without notifying listeners.
			if (rows == 0) {
				return true;
			}
			if (rows > 0) {
				// Landing exactly on rowCount is the after-last position. With five rows, index 3
				// plus 2 gives 5, and the return is false.
				if(currentRow + rows > rowCount){
					afterLast();
					moved = false;
				} else {
					currentRow = currentRow + rows ;
					moved = true;
				}

			} else {
				if (currentRow + rows < 0 ) {
					beforeFirst();
					moved = false;
				} else {
					currentRow = currentRow + rows ;
					moved = true;
				}
			}
		} else {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Invalid operation: relative");
		}
		cursorMovedEvent();
		return (moved && (!isAfterLast()) && (!isBeforeFirst()) );
    	}


    	/**
	 * Move the cursor to the beginning of the result set, just before
	 * the first row.
	 */
	public void beforeFirst() throws SQLException {
		currentRow = -1;
		cursorMovedEvent();
    }

    public void afterLast() throws SQLException{
		currentRow = rowCount;
		cursorMovedEvent();
    	}

    public int getRowCount() throws SQLException {
		return rowCount;
    	}
		    	
    public int getRow(){
		// Zero-based: -1 before the first row and rowCount after the last.
		return currentRow;
    	}
    private BaseRow getCurrentRow() throws SQLException {
    	BaseRow row;
		if (!isUpdate) {
			// On the insert row this returns insertRow, which is still null if moveToInsertRow
			// found no columns.
			row = insertRow;
        } else {
			// -1 (before first) and rowCount (after last) both throw here.
			if (currentRow >= 0 && currentRow < rows.size()) {
				row = (Row) rows.elementAt(currentRow);
			} else {
				throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Not on a valid row - " + currentRow);
				}
			}
		return row;
	}
        /**
	 * ***********************************************************
	 * Cursor position state methods
         * ***********************************************************
	 */
    public boolean isBeforeFirst() throws SQLException {
		boolean beforeFirst = true;
		if (currentRow != -1) {
			beforeFirst = false;
        }
		return beforeFirst;
    	}

    public boolean isAfterLast() throws SQLException {
		boolean afterLast = true;
		if (currentRow != rowCount) {
			afterLast = false;
        }
		return afterLast;
    	}

    public boolean isFirst() throws SQLException {
		boolean first = true;
		if (currentRow != 0) {
			first = false;
        }
		return first;
    	}

    public boolean isLast() throws SQLException {
		boolean last = true;
		if (currentRow != (rowCount - 1)) {
			last = false;
        }
		return last;
    }

    /*****************************************
     * Methods in Java 2 JDBC 2.0 ResultSet interface
	 * *****************************************/

    /**
	 * InsertRow becomes current row
	 */
	public void moveToInsertRow() throws SQLException {
		//create a insertRow
		if (insertRow == null) {
			int columnCount = metaData.getColumnCount();
			if (columnCount > 0) {
				// The insert row is made once and reused on later visits, so values set on it
				// remain until overwritten.
				insertRow = new InsertRow(columnCount);
			}
		}
		// The cursor position is kept while on the insert row, and moveToCurrentRow returns to it.
		isUpdate = false;
	}

	/**
	 * Leaves the insert row and returns to the current row
	 */
	public void moveToCurrentRow() throws SQLException {
		isUpdate = true;
	}

	public void refreshRow() throws SQLException {
		Row row = (Row) getCurrentRow();
		row.clearUpdated();
	}

	/**
	 * The insertRow method must be called when the cursor
	 * is on the insertRow.
	 */

	public void insertRow() throws SQLException {
		if(isUpdate) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Must call moveToInsertRow() before calling insertRow()");
		}
		// The insert row is checked against the metadata before a Row is built from its values.
		if (!insertRow.isOkayToInsert(metaData)) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Insert row failed");
		}
				
		Row	row = new Row(metaData.getColumnCount(), insertRow.getOriginalRow());
		row.setInserted();

		// The new row goes in at the cursor, ahead of the current row. When the cursor is before
		// the first or after the last row, it goes at the end. With three rows and the cursor at
		// index 1, the new row takes index 1 and the old one moves to 2. The cursor stays at 1, so
		// it now names the new row.
		int index = ((currentRow < rowCount) && (currentRow >=0)) ? currentRow : rowCount;
		rows.add(index, row);
		rowCount++;
		rowChangedEvent();
	}

        /**
	 * The updateRow methods are called to update the current row
	 * in the ResultSet object.
	 */
	public void updateRow() throws SQLException {
		if(!isUpdate) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: UpdateRow called while on insert row, call moveToCurrentRow() first");
		}
		Row row = (Row)getCurrentRow();
		// Column values were already written by the update methods; this only flags the row and
		// notifies listeners.
		row.setUpdated();
		rowChangedEvent();
	}

	public void cancelRowUpdates() throws SQLException {
		Row row =(Row)getCurrentRow();
		row.clearUpdated();
	}

	public void clearRowUpdated() throws SQLException {
		BaseRow row = getCurrentRow();
		((Row)row).clearUpdated();
	}

	public boolean rowUpdated() throws SQLException {
		if(!isUpdate) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Invalid Operation on insert row");
		}
		BaseRow row = getCurrentRow();
		return ((Row)row).getUpdated();
	}

	public boolean rowInserted() throws SQLException {
		if(!isUpdate) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Invalid Operation on insert row");
		}
		BaseRow row = getCurrentRow();
		return ((Row)row).getInserted();
	}

	public boolean rowDeleted() throws SQLException {
		if(!isUpdate) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Invalid Operation on insert row");
		}
		Row row = (Row)getCurrentRow();
		return row.getDeleted();
	}


	/**
	 * The deleteRow method must be called when the cursor is positioned
	 * on the row to be deleted.
	 */
	public void deleteRow() throws SQLException {
		((Row)getCurrentRow()).setDeleted();
		// The row is only flagged. It stays in rows and rowCount is unchanged, so no positions
		// shift.
		rowChangedEvent();
	}

	public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
		 BaseRow row = getCurrentRow();
		 // isUpdate tells the row whether the cursor is on a current row (true) or on the insert
		 // row (false).
		 row.setColumnObject(columnIndex, x, isUpdate);
	}

	public void updateAsciiStream(String columnName, java.io.InputStream x, int length) throws SQLException {
		updateAsciiStream(findColumn(columnName), x, length);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		 BaseRow in = getCurrentRow();
		 in.setColumnObject(columnIndex, x, isUpdate);
	}
  
	public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
		updateBigDecimal(findColumn(columnName), x);
	}

	public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
	}

	public void updateBinaryStream(String columnName, java.io.InputStream x, int length) throws SQLException {
		updateBinaryStream(findColumn(columnName), x, length);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, new Boolean(x), isUpdate);
	}

	public void updateBoolean(String columnName, boolean x) throws SQLException {
		updateBoolean(findColumn(columnName), x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, new Byte(x), isUpdate);
	}

	public void updateByte(String columnName, byte x) throws SQLException {
		updateByte(findColumn(columnName), x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, x, isUpdate);
	}

	public void updateBytes(String columnName, byte[] x) throws SQLException {
		updateBytes(findColumn(columnName), x);
	}

	public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
	}

	public void updateCharacterStream(String columnName, java.io.Reader reader, int length) throws SQLException {
		updateCharacterStream(findColumn(columnName), reader, length);
	}

	public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, x, isUpdate);
	}

	public void updateDate(String columnName, java.sql.Date x) throws SQLException {
		updateDate(findColumn(columnName), x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, new Double(x), isUpdate);
	}

	public void updateDouble(String columnName, double x) throws SQLException {
		updateDouble(findColumn(columnName), x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, new Float(x), isUpdate);
	}

	public void updateFloat(String columnName, float x) throws SQLException {
		updateFloat(findColumn(columnName), x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, new Integer(x), isUpdate);
	}

	public void updateInt(String columnName, int x) throws SQLException {
		updateInt(findColumn(columnName), x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, new Long(x), isUpdate);
	}

	public void updateLong(String columnName, long x) throws SQLException {
		updateLong(findColumn(columnName), x);
	}

	public void updateNull(int columnIndex) throws SQLException {
	}

	public void updateNull(String columnName) throws SQLException {
		 updateNull(findColumn(columnName));
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
	    	BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, x, isUpdate);
    	}

	public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
		updateObject(columnIndex, x);
	}

	public void updateObject(String columnName, Object x) throws SQLException {
		 updateObject(findColumn(columnName), x);
	}

	public void updateObject(String columnName, Object x, int scale) throws SQLException {
		updateObject(findColumn(columnName), x, scale);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, new Short(x), isUpdate);
	}

	public void updateShort(String columnName, short x) throws SQLException {
		updateShort(findColumn(columnName), x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, x, isUpdate);
	}

	public void updateString(String columnName, String x) throws SQLException {
		updateString(findColumn(columnName), x);
	}

	public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, x, isUpdate);
	}

	public void updateTime(String columnName, java.sql.Time x) throws SQLException {
		updateTime(findColumn(columnName), x);
	}

	public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
		BaseRow in = getCurrentRow();
		in.setColumnObject(columnIndex, x, isUpdate);
	}

	public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException {
		updateTimestamp(findColumn(columnName), x);
	}

	public boolean wasNull() throws SQLException {
		return (lastGetWasNull);
	}


	public Array getArray(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getArray()");
	}
    
	public Array getArray(String columnName) throws SQLException {
		return (getArray(findColumn(columnName)));
	}


	public Blob getBlob(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getBlob()");
	}

	public Blob getBlob(String columnName) throws SQLException {
		return (getBlob(findColumn(columnName)));
	}
    
	public Clob getClob(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getClob()");
	}
	public Clob getClob(String columnName) throws SQLException {
		return (getClob(findColumn(columnName)));
	}

	public Object getObject(int columnIndex, java.util.Map map) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getObject(int i, Map map)");
	}
	public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getDate(int i, Calendar cal)");
	}

	public java.sql.Date getDate(String columnName, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getDate(String columnName, Calendar cal)");
	}
	
	public java.sql.Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getTime(int i, Calendar cal)");
	}

	public java.sql.Time getTime(String columnName, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getTime(String columnName, Calendar cal)");
	}
   
	public java.sql.Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getTimestamp(int i, Calendar cal)");
	}
    
	public java.sql.Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getTimestamp(String columnName, Calendar cal)");
	}

	public Object getObject(String columnName, Map map) throws SQLException {
		return (getObject(findColumn(columnName),map));
	}

	public Ref getRef(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getRef()");
	}

	public Ref getRef(String columnName) throws SQLException {
		return (getRef(findColumn(columnName)));
	}

    	public void updateRef(int columnIndex, Ref ref) throws SQLException {
    		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: updateRef() not supported");
    	}

    	public void updateRef(String columnName, Ref ref) throws SQLException {
    		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: updateRef() not supported");
    	}

    	public void updateClob(int columnIndex, Clob clob) throws SQLException {
    		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: updateClob() not supported");
    	}

    	public void updateClob(String columnName, Clob clob) throws SQLException {
    		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: updateClob() not supported");
    	}

    	public void updateBlob(int columnIndex, Blob blob) throws SQLException {
    		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: updateBlob() not supported");
    	}

    	public void updateBlob(String columnName, Blob blob) throws SQLException {
    		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: updateBlob() not supported");
    	}

    	public void updateArray(int columnIndex, Array array) throws SQLException {
    		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: updateArray() not supported");
    	}

    	public void updateArray(String columnName, Array array) throws SQLException {
    		throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: updateArray() not supported");
    	}

	public java.net.URL getURL(int columnIndex) throws SQLException {
	    	throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getURL() not supported");
	}
	public java.net.URL getURL(String columnName) throws SQLException {
	    	throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getURL() not supported");
		}


	/**
     * ****************************************
	 * Make a JDBC connection to the data source
     * ****************************************
	 */
	public Connection connect() throws SQLException {
		Connection con = null;

		if (connection != null) {
			// An existing connection is returned as it is, without the isolation and read-only
			// settings applied below.
			return connection;
		}


		if (username == null) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Please set a user name");
		}

		if (password == null) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Please set a password");
		}

		// url wins when both url and dataSourceName are set. Username and password are required on
		// either path.
		if (url != null) {
			// If url is specified, we don't need to use the DataSource object
			con = DriverManager.getConnection(url, username, password);


		} else if (dataSourceName != null) {
			try {
				InitialContext initialcontext = new InitialContext();
				DataSource ds = (DataSource) initialcontext.lookup(dataSourceName);
				con = ds.getConnection(username, password);

			} catch (NamingException ne) {
				throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unable to connect. " + ne.getMessage());
			}

		} else {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Please set a URL or Data Source Name");
		}

		// set default rowset properties
		con.setTransactionIsolation(transactionIsolationLevel);
		con.setReadOnly(isReadOnly);
		// The new connection is returned but not stored in connection. Each call therefore opens
		// another one, and the caller owns closing it.
		return con;
	}

  	public void acceptChanges() throws SQLException {
  		int i = currentRow;
  		 boolean failure;

		if (!isUpdate) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Cannot perform this operation while on insert row, call moveToCurrentRow() first");
		}
  		 // A true result from the writer is treated as failure here.
  		 failure = writer.writeData(this);
		// The writer may move the cursor while writing. The cursor is put back before the failure
		// check, so the position is restored on both outcomes.
		currentRow = i;
		if (failure) {
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Cannot perform AcceptChanges");
		}
	}


	public void setTableName(String tabName){
		tableName = tabName;
	}

	public String getTableName(){
		return tableName;
	}	

	/**
	 * This method populate the rows contained in the RowSet 
	 * from the ResultSet passed
	 */
	public void populate(ResultSet rs) throws SQLException {
		// Old rows are dropped and the cursor is set before the first row before reading starts.
		// An exception while reading leaves the rowset partly filled, with metaData still
		// describing the previous content.
		rows.removeAllElements();
		currentRow = -1;
		ResultSetMetaData rsmd = rs.getMetaData();
		int colCount = rsmd.getColumnCount();

		rowCount = 0;

		while (rs.next()) {
			rowCount++;
			Row row = new Row(colCount);
			for (int i = 0; i < colCount; i++) {
				Object value = rs.getObject(i + 1);
				row.setColumnObject(i + 1, value, false);
			}
			rows.addElement(row);
		}
		//prepare metadata to be set in RowSet
		populateMetaData(rsmd, colCount);
		// Listeners are told only after both the rows and the metadata have been replaced.
		rowSetChangedEvent();
		}


	/**
	 * This method fills the metadata object from the given ResultSetMetaData
	 * and set metadata in this rowset
	 */
	protected void populateMetaData(ResultSetMetaData rsmd, int colCount) throws SQLException {
		metaData = new RowSetMetaDataImpl();

		// Copy the column attributes from the metadata
		metaData.setColumnCount(colCount);
		for (int j = 1; j <= colCount; j++) {
			metaData.setCatalogName(j, rsmd.getCatalogName(j));
			metaData.setSchemaName(j, rsmd.getSchemaName(j));
			metaData.setTableName(j, rsmd.getTableName(j));
			
			metaData.setColumnName(j, rsmd.getColumnName(j));
			if (rsmd instanceof JTResultSetMetaData) {
				metaData.setColumnType(j, ((JTResultSetMetaData) rsmd).getColumnInternalType(j));
			} else {
				// Metadata of any class other than these two throws ClassCastException here, so
				// populate accepts only result sets whose metadata is one of these two types.
				metaData.setColumnType(j, ((com.seldabex.jturbo.driver.ResultSetMetaData) rsmd).getColumnInternalType(j));
			}
			metaData.setColumnTypeName(j, rsmd.getColumnTypeName(j));
			metaData.setColumnDisplaySize(j, rsmd.getColumnDisplaySize(j));
			metaData.setColumnLabel(j, rsmd.getColumnLabel(j));
			metaData.setAutoIncrement(j, rsmd.isAutoIncrement(j));
			metaData.setCaseSensitive(j, rsmd.isCaseSensitive(j));
			metaData.setCurrency(j, rsmd.isCurrency(j));
			metaData.setNullable(j, rsmd.isNullable(j));
			metaData.setSigned(j, rsmd.isSigned(j));
			metaData.setSearchable(j, rsmd.isSearchable(j));
			metaData.setPrecision(j, rsmd.getPrecision(j));
			metaData.setScale(j, rsmd.getScale(j));
		}
	}

	/**
	 * Calls the cursorMoved method on every registered event listener.
	 */
	private void cursorMovedEvent() {
		// Listeners are called in the order they were added, on the calling thread. An exception
		// from one skips the rest and reaches the caller.
		for (int i = 0; i < listeners.size(); i++) {
			((RowSetListener) listeners.elementAt(i)).cursorMoved(event);
		}

	}

	/**
	 * Calls the rowChanged method on every registered event listener
	 * and notifies that a row has changed in the rowset.
	 */
	private void rowChangedEvent() {
		for (int i = 0; i < listeners.size(); i++) {
			((RowSetListener) listeners.elementAt(i)).rowChanged(event);
		}

	}

	/**
	 * Calls the rowSetChanged method on every registered event listener
	 * and notifies that the rowSet has changed.
	 */
	protected void rowSetChangedEvent() {
		for (int i = 0; i < listeners.size(); i++) {
			((RowSetListener) listeners.elementAt(i)).rowSetChanged(event);
		}

	}

}

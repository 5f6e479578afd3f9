package com.seldabex.jturbo.rowset;

import com.seldabex.jturbo.driver.ColumnMetaData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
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

public class BaseCachedRowSet implements RowSet, RowSetInternal, Serializable, Cloneable {
	private String username;
	private String password;
	private String url = null;
	private String dataSourceName = null;
	private String command = null;   //  getCommand, setCommand
	/**
	 * An entry holds either the bare value or an Object[] whose layout depends on the setter.
	 * setNull gives {null, sqlType[, typeName]}. The Calendar variants give {value, cal}.
	 * setObject with a type gives {x, type[, scale]}. The streams give {stream, length[, 0 ascii /
	 * 1 binary]}.
	 */
	private Vector inputParams = new Vector();
	private int transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
	private boolean isReadOnly = false;
	private int rsConcur = ResultSet.CONCUR_UPDATABLE;
	private int rsType = ResultSet.TYPE_SCROLL_SENSITIVE;
	private boolean isEscapeProcessing = true;
	private int queryTimeout = 0;
	private int maxFieldSize = 0;
	private int maxRows = 0;
	/**
	 * Not serialized, so a deserialized copy has no connection until one is set or opened.
	 */
	private transient Connection connection = null;
	private Vector listeners = new Vector();
	/**
	 * One event object, with this row set as its source, is reused for every notification.
	 */
	private RowSetEvent event = new RowSetEvent(this);	
	protected Vector rows = new Vector();
	protected int currentRow = -1;
	protected int rowCount = 0;
	private boolean lastGetWasNull = false;
	protected boolean isUpdate = true; // false if on Insert Row
	private InsertRow insertRow = null;
	private String tableName;
	protected RowSetReader reader;
	protected RowSetWriter writer;
	protected RowSetMetaData metaData = new RowSetMetaDataImpl();
	private static final byte[] asciiArray = 
			{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

	public BaseCachedRowSet() throws SQLException {
	}

	/////////////////////////////////////////////////////////
	// Miscellaneous Methods
	public Connection getConnection() throws SQLException {
		return this.connection;
	}

	public ResultSet getOriginal() throws SQLException {
		BaseCachedRowSet brs =  new BaseCachedRowSet();

		// The copy shares inputParams, reader, writer, metaData and connection with this row set
		// by reference. Only the rows are rebuilt, from their original values.
		brs.inputParams = this.inputParams;
		brs.command = this.command;
		brs.rsConcur = this.rsConcur;
		brs.rsType = this.rsType;
		brs.maxFieldSize = this.maxFieldSize;
		brs.maxRows = this.maxRows;
		brs.transactionIsolationLevel = this.transactionIsolationLevel;
		brs.isReadOnly = this.isReadOnly;
		brs.url = this.url;
		brs.dataSourceName = this.dataSourceName;
		brs.connection = this.connection;
		brs.isEscapeProcessing = this.isEscapeProcessing;
		// The copy starts before its first row.
		brs.currentRow = -1;
		brs.rowCount = this.getRowCount();
		brs.reader = this.reader;
		brs.writer = this.writer;
		brs.metaData = this.metaData;
		int cols = metaData.getColumnCount();
		int i;
		for (i = 0; i < this.getRowCount(); i++) {
			Row r = new Row(cols, ((Row)rows.elementAt(i)).getOriginalRow());
			brs.rows.addElement(r);
		}
		return (ResultSet)brs;
	}

	// ResultSet-like methods are below Config methods
	/////////////////////////////////////////////////////////

	public ResultSet getOriginalRow() throws SQLException {
		BaseCachedRowSet brs =  new BaseCachedRowSet();

		brs.inputParams = this.inputParams;
		brs.command = this.command;
		brs.rsConcur = this.rsConcur;
		brs.rsType = this.rsType;
		brs.maxFieldSize = this.maxFieldSize;
		brs.maxRows = this.maxRows;
		brs.transactionIsolationLevel = this.transactionIsolationLevel;
		brs.isReadOnly = this.isReadOnly;
		brs.url = this.url;
		brs.dataSourceName = this.dataSourceName;
		brs.connection = this.connection;
		brs.isEscapeProcessing = this.isEscapeProcessing;
		brs.currentRow = -1;
		// the copy holds only the current row
		brs.rowCount = 1;
		brs.reader = this.reader;
		brs.writer = this.writer;
		brs.metaData = this.metaData;
		int cols = metaData.getColumnCount();
			// Needs a valid current row, or the insert row; otherwise getCurrentRow throws.
			Row r = new Row(cols, this.getCurrentRow().getOriginalRow());
			brs.rows.addElement(r);
		return (ResultSet)brs;
	}

	public Object[] getParams() throws SQLException {
		// The array is a fresh copy of the list, but the value objects and Object[] entries in it
		// are the same ones held in the list.
		Object o[] = new Object[inputParams.size()];
		inputParams.copyInto(o);
		return o;
	}

	public void setMetaData(RowSetMetaData md) throws SQLException {
		metaData = md;
	}

	/////////////////////////////////////////////////////////
	// RowSetListenter Methods
	public void addRowSetListener(RowSetListener listener) {
		// The same listener can be added twice and is then notified twice. removeElement drops
		// only one occurrence.
		listeners.addElement(listener);
	}

	public void removeRowSetListener(RowSetListener listener) {
		listeners.removeElement(listener);
	}

	/////////////////////////////////////////////////////////
	// Config Methods

	/*** getDataSourceName ***/
	public String getDataSourceName() {
		return dataSourceName;
	}

	/*** setDataSourceName **/
	public void setDataSourceName(String str) throws SQLException {
		dataSourceName = str;
	}

	public String getUrl() throws SQLException {
		return url;
	}

	public void setUrl(String str) throws SQLException {
		url = str;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String str) throws SQLException {
		password = str;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String str) throws SQLException {
		username = str;
	}

	/*** getTransactionIsolation ***/
	public int getTransactionIsolation() {
		return this.transactionIsolationLevel;
	}

	/*** setTransactionIsolation ***/
	public void setTransactionIsolation(int isolationLevel) throws SQLException {
		this.transactionIsolationLevel = isolationLevel;
	}

	/*** getTypeMap ***/
	public java.util.Map getTypeMap() throws SQLException {
		// Each call returns a new, empty map.
		return new java.util.Hashtable();
	}

	/*** setTypeMap ***/
	public void setTypeMap(java.util.Map map) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setTypeMap()");
	}

	/** configuration parameters **/
	/*** execute ***/
	public void execute() throws SQLException {
		// Requires a reader to be set. Listeners are notified only after readData returns.
		reader.readData(this);
		rowSetChangedEvent();
	}

	/*** getCommand ***/
	public String getCommand() {
		return (this.command);
	}

	/*** setCommand ***/
	public void setCommand(String command) throws SQLException {
		this.command = command;
	}

	/*** getMaxFieldSize ***/
	public int getMaxFieldSize() throws SQLException {
		return this.maxFieldSize;
	}

	/*** setMaxFieldSize ***/
	public void setMaxFieldSize(int max) throws SQLException {
		this.maxFieldSize = max;
	}

	/*** getMaxRows ***/
	public int getMaxRows() throws SQLException {
		return this.maxRows;
	}

	/*** setMaxRows ***/
	public void setMaxRows(int maxRows) throws SQLException {
		this.maxRows = maxRows;
	}

	/*** getEscapeProcessing ***/
	public boolean getEscapeProcessing() throws SQLException {
		return isEscapeProcessing;
	}

	/*** setEscapeProcessing ***/
	public void setEscapeProcessing(boolean enable) throws SQLException {
		isEscapeProcessing = (enable);
	}

	/*** isReadOnly ***/
	public boolean isReadOnly() {
		return isReadOnly;
	}

	/*** setReadOnly ***/
	public void setReadOnly(boolean value) throws SQLException {
		isReadOnly = value;
	}

	/*** getQueryTimeout ***/
	public int getQueryTimeout() throws SQLException {
		return this.queryTimeout;
	}

	/*** setQueryTimeout ***/
	public void setQueryTimeout(int seconds) throws SQLException {
		this.queryTimeout = seconds;
	}

	/*** setConcurrency ***/
	public void setConcurrency(int concurrency) throws SQLException {
		this.rsConcur = concurrency;
	}

	/*** setType ***/
	public void setType(int type) throws SQLException {
		this.rsType = type;
	}


	/*** clearParameters ***/
	public void clearParameters() throws SQLException {
		inputParams.removeAllElements();
	}

	/*** setNull ***/
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		Object[] oa = new Object[2];
		oa[0] = null;
		oa[1] = new Integer(sqlType);
		// Parameter indexes are 1-based. Every setter inserts at the index with Vector.add, which
		// shifts later entries and throws if the index is past the current size. Parameters must
		// therefore be set in order 1, 2, 3, and setting one index twice adds a second entry
		// instead of replacing the first. Call clearParameters() before rebinding.
		inputParams.add(parameterIndex-1, oa);
	}

	/*** setNull w/ typeName ***/
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		Object[] oa = new Object[3];
		oa[0] = null;
		oa[1] = new Integer(sqlType);
		oa[2] = typeName;
		inputParams.add(parameterIndex-1, oa);
	}

	/*** setBoolean ***/
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		inputParams.add(parameterIndex-1, new Boolean(x));
	}

	/*** setByte ***/
	public void setByte(int parameterIndex, byte x) throws SQLException {
		inputParams.add(parameterIndex-1, new Byte(x));
	}

	/*** setShort ***/
	public void setShort(int parameterIndex, short x) throws SQLException {
		inputParams.add(parameterIndex-1, new Short(x));
	}

	/*** setInt ***/
	public void setInt(int parameterIndex, int x) throws SQLException {
		inputParams.add(parameterIndex-1, new Integer(x));
	}

	/*** setLong ***/
	public void setLong(int parameterIndex, long x) throws SQLException {
		inputParams.add(parameterIndex-1, new Long(x));
	}

	/*** setFloat ***/
	public void setFloat(int parameterIndex, float x) throws SQLException {
		inputParams.add(parameterIndex-1, new Float(x));
	}

	/*** setDouble ***/
	public void setDouble(int parameterIndex, double x) throws SQLException {
		inputParams.add(parameterIndex-1, new Double(x));
	}

	/*** setBigDecimal ***/
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		inputParams.add(parameterIndex-1, x);
	}

	/*** setString ***/
	public void setString(int parameterIndex, String x) throws SQLException {
		inputParams.add(parameterIndex-1, x);
	}

	/*** setBytes ***/
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		inputParams.add(parameterIndex-1, x);
	}

	/*** setDate ***/
	public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
		inputParams.add(parameterIndex-1, x);
	}

	/*** setDate w/ Calendar ***/
	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
		Object[] oa = new Object[2];
		oa[0] = x;
		oa[1] = cal;
		inputParams.add(parameterIndex-1, oa);
	}

	/*** setTime ***/
	public void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
		inputParams.add(parameterIndex-1, x);
	}

	/*** setTime w/ Calendar ***/
	public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException {
		Object[] oa = new Object[2];
		oa[0] = x;
		oa[1] = cal;
		inputParams.add(parameterIndex-1, oa);
	}

	/*** setTimestamp ***/
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException {
		inputParams.add(parameterIndex-1, x);
	}

	/*** setTimestamp w/ Calendar ***/
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException {
		Object[] oa = new Object[2];
		oa[0] = x;
		oa[1] = cal;
		inputParams.add(parameterIndex-1, oa);
	}

	/*** setAsciiStream ***/
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		Object[] oa = new Object[3];
		oa[0] = x;
		oa[1] = new Integer(length);
		oa[2] = new Integer(0);
		inputParams.add(parameterIndex-1, oa);
	}

	/*** setBinaryStream ***/
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		Object[] oa = new Object[3];
		oa[0] = x;
		oa[1] = new Integer(length);
		oa[2] = new Integer(1);
		inputParams.add(parameterIndex-1, oa);
	}

	/*** setArray ***/
	public void setArray(int parameterIndex, Array a) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setArray() not supported");
	}

	/*** setBlob ***/
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		inputParams.add(parameterIndex-1, x);
	}

	/*** setCharacterStream ***/
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
		Object[] oa = new Object[2];
		oa[0] = reader;
		oa[1] = new Integer(length);
		inputParams.add(parameterIndex-1, oa);
	}

	/*** setClob ***/
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		inputParams.add(parameterIndex-1, x);
	}

	/*** setRef ***/
	public void setRef(int parameterIndex, Ref ref) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setRef() not supported");
	}

	/*** setObject ***/
	public void setObject(int parameterIndex, Object x) throws SQLException {
		inputParams.add(parameterIndex-1, x);
	}

	/*** setObject w/ targetSqlType ***/
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		Object[] oa = new Object[2];
		oa[0] = x;
		oa[1] = new Integer(targetSqlType);
		inputParams.add(parameterIndex-1, oa);
	}

	/*** setObject w/ targetSqlType and scale ***/
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		Object[] oa = new Object[3];
		oa[0] = x;
		oa[1] = new Integer(targetSqlType);
		oa[2] = new Integer(scale);
		inputParams.add(parameterIndex-1, oa);
	}

	/////////////////////////////////////////////////////////////
	// ResultSet-like Methods
	/*** findColumn ***/
	public int findColumn(String columnName) throws SQLException {
		int colCount = metaData.getColumnCount();
		for (int i = 1; i <= colCount; i++) {
			String name = metaData.getColumnName(i);
			// Matching ignores case, and the first matching column wins. Columns with a null name
			// are skipped.
			if (name != null && columnName.equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Column name not found");
	}

	/*** getAsciiStream ***/
	public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null) {
			return null;
		} else if (o instanceof String) {
			// The bytes use the platform default charset. Values that are neither null nor a
			// String give a null stream.
			return new ByteArrayInputStream(((String)o).getBytes());
		}
		return null;
	}

	/*** getAsciiStream w/ columnName ***/
	public java.io.InputStream getAsciiStream(String columnName) throws SQLException {
		return getAsciiStream(findColumn(columnName));
	}

	/*** getBigDecimal w/ scale ***/
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		Object o = getObject(columnIndex);
		double d;
		BigDecimal bd = null;
		if (o == null) {
			bd = null;
		} else if (o instanceof Double) {
			d = ((Double)o).doubleValue();
			// The BigDecimal is built from the exact binary value of the double before rounding.
			// The literal 2.675 is stored slightly below 2.675, so at scale 2 it rounds HALF_UP to
			// 2.67.
			bd = new BigDecimal(d);
			bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
		} else if (o instanceof Float) {
			d = ((Float)o).doubleValue();
			bd = new BigDecimal(d);
			bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
		} else if (o instanceof BigDecimal) {
			// BigDecimal and String values are returned at their own scale, and the scale argument
			// is not applied. Any other type falls through and returns null.
			bd = (BigDecimal)o;
		} else if (o instanceof Number) {
			// valueOf treats the long as an unscaled value, so scale moves the decimal point. An
			// Integer 12345 with scale 2 gives 123.45, and with scale 0 it is unchanged.
			bd = BigDecimal.valueOf(((Number)o).longValue(), scale);
		} else if (o instanceof String) {
			try {
				bd = new BigDecimal((String)o);
			} catch (NumberFormatException nfe) {
				throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + nfe.getMessage());
			}
		}
		return bd;
	}

	/*** getBigDecimal w/ columnName ***/
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnName), scale);
	}

	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		return getBigDecimal(findColumn(columnName), 0);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return getBigDecimal(columnIndex, 0);
	}

	/*** getBinaryStream ***/
	public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		if (o == null) {
			return null;
		} else if (o instanceof String) {
			return new ByteArrayInputStream(((String)o).getBytes());
		}
		// Any value that is neither a String nor a byte[] fails this cast with ClassCastException.
		return new ByteArrayInputStream((byte[])o);
	}

	/*** getBinaryStream w/ columnName ***/
	public java.io.InputStream getBinaryStream(String columnName) throws SQLException {
		return getBinaryStream(findColumn(columnName));
	}

	/*** getBoolean ***/
	public boolean getBoolean(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		boolean b;
		String s;
		char c;
		if (o == null) {
			b = false;
		} else {
			switch (
					((RowSetMetaDataImpl)metaData).getColumnInternalType(columnIndex)) {
				case Types.BIT:
					if (!(o instanceof Boolean)) {
						throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid data type found");
					}
					b = ((Boolean)o).booleanValue();
					break;
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					if (!(o instanceof String)) {
						throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid data type found");
					}
					// The extra "n" means an empty string reads as false instead of making
					// charAt(0) throw. Only the first character counts: "yes" and "True" give
					// true, while "1" and "" give false.
					s = ((String)o)+"n";
					c = s.charAt(0);
					b = (c == 'Y' || c == 'y' || c == 't' || c == 'T');
					break;
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.DECIMAL:
				case Types.REAL:
				case Types.NUMERIC:
				case Types.FLOAT:
				case Types.DOUBLE:
				case Types.TINYINT:
				case Types.BIGINT:
					if (!(o instanceof Number)) {
						throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid data type found");
					}
					// Goes through intValue, so a fraction below one counts as zero: 0.5 gives
					// false.
					b = ((Number)o).intValue() != 0;
					break;
				default:
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unable to convert column to boolean");
			}
		}
		return b;
	}

	/*** getBoolean w/ columnName ***/
	public boolean getBoolean(String columnName) throws SQLException {
		return getBoolean(findColumn(columnName));
	}

	/*** getByte ***/
	public byte getByte(int columnIndex) throws SQLException {
		// Narrowing keeps only the low bits, so a column holding 300 reads as 44. getShort on
		// 70000 likewise gives 4464.
		return (byte)getLong(columnIndex);
	}

	public byte getByte(String columnName) throws SQLException {
		return getByte(findColumn(columnName));
	}

	/*** getBytes ***/
	public byte[] getBytes(int columnIndex) throws SQLException {
		byte[] retVal;
		try {
			Object o = getObject(columnIndex);
			if (o == null) {
				retVal = null;
			} else {
				if (!(o instanceof byte[])) {
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unable to convert column " + columnIndex + " from " + o.getClass().getName() + " to byte[]");
				}
				retVal = (byte[])o;
			}
		} catch (Exception e) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + e.getMessage());
		}
		return retVal;
	}

	/*** getBytes w/ columnName ***/
	public byte[] getBytes(String columnName) throws SQLException {
		return getBytes(findColumn(columnName));
	}

	/*** getCharacterStream ***/
	public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
		String s = getString(columnIndex);
		if (s == null) {
			return null;
		}
		return new StringReader(s);
	}

	/*** getCharacterStream w/ columnName ***/
	public java.io.Reader getCharacterStream(String columnName) throws SQLException {
		return getCharacterStream(findColumn(columnName));
	}

	/*** getCursorName ***/
	public String getCursorName() throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getCursorName()");
	}

	/*** getDate ***/
	public java.sql.Date getDate(int columnIndex) throws SQLException {
		Timestamp ts = getTimestamp(columnIndex);
		if (ts != null) {
			// The Date keeps the full millisecond value of the timestamp, including the time of
			// day.
			return new java.sql.Date(ts.getTime());
		} else {
			return null;
		}
	}

	/*** getDate w/ columnName ***/
	public java.sql.Date getDate(String columnName) throws SQLException {
		return getDate(findColumn(columnName));
	}

	public double getDouble(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		double d;
		if (o == null) {
			d = 0;
		} else {
			try {
				switch (((RowSetMetaDataImpl)metaData).getColumnInternalType(columnIndex)) {
					case Types.INTEGER:
					case Types.TINYINT:
					case Types.BIT:
					case Types.SMALLINT:
						d = ((Integer)o).doubleValue();
						break;
					case Types.BIGINT:
						d = ((Long)o).doubleValue();
						break;
					case Types.DOUBLE:
					case Types.FLOAT:
						d = ((Double)o).doubleValue();
						break;
					case Types.REAL:
						d = ((Float)o).doubleValue();
						break;
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
						try {
							d = (Double)(new Double((String)o));
						} catch (NumberFormatException nfe) {
							throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + nfe.getMessage());
						}
						break;
					case Types.DECIMAL:
					case Types.NUMERIC:
						d = ((BigDecimal)o).doubleValue();
						break;
					default:
						throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unknown Data Type");
				}
			} catch (ClassCastException cce) {
				throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + cce.getMessage());
			}
		}
		return d;
	}

	public double getDouble(String columnName) throws SQLException {
		return getDouble(findColumn(columnName));
	}

	public float getFloat(int columnIndex) throws SQLException {
		return (float)getDouble(columnIndex);
	}

	public float getFloat(String columnName) throws SQLException {
		return getFloat(findColumn(columnName));
	}

	public int getInt(int columnIndex) throws SQLException {
		return (int)getLong(columnIndex);
	}

	public int getInt(String columnName) throws SQLException {
		return getInt(findColumn(columnName));
	}

	public long getLong(int columnIndex) throws SQLException {
		Object o = getObject(columnIndex);
		long l;
		if (o == null) {
			return 0;
		}
		switch (((RowSetMetaDataImpl)metaData).getColumnInternalType(columnIndex)) {
			case Types.BIGINT:
				// The stored object's class must match the column's internal type. A mismatch
				// raises ClassCastException, which this method does not wrap.
				l = (Long)o;
				break;

			case Types.REAL:
			case Types.FLOAT:
				if (o instanceof Double) {
					// Fractions are truncated toward zero: 2.9 gives 2, and -2.9 gives -2.
					l = ((Double)o).longValue();
				} else {
					l = ((Float)o).longValue();
				}
				break;
			case Types.DOUBLE:
				l = ((Double)o).longValue();
				break;
			case Types.INTEGER:
			case Types.TINYINT:
				l = ((Integer)o).intValue();
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				if (o instanceof Number) {
					l = ((Number)o).longValue();
				} else {
					String s = o.toString();
					l = Long.parseLong(s);
				}
				break;
			case Types.SMALLINT:
				l = ((Short)o).shortValue();
				break;
			case Types.CHAR:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				try {
					// Surrounding whitespace is trimmed before parsing, so " 42 " gives 42.
					l = (Long)(new Long(((String)o).trim()));
				} catch (NumberFormatException nfe) {
					throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + nfe.getMessage());
				}
				break;
			case Types.BIT:
				// For BIT, this method expects a byte[] and looks only at its first byte.
				// getDouble expects an Integer for the same type.
				byte[] ba = (byte[])o;
				l = (ba[0] != 0 ? 1 : 0);
				break;
			default:
				throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unknown Data Type");
		}
		return l;
	}

	public long getLong(String columnName) throws SQLException {
		return getLong(findColumn(columnName));
	}

	public java.sql.ResultSetMetaData getMetaData() throws SQLException {
		return (java.sql.ResultSetMetaData)metaData;
	}

	public Object getObject(int columnIndex) throws SQLException {
		Object o;
		o = getCurrentRow().getColumnObject(columnIndex);

		// Every typed getter reads through here, so wasNull() reflects the most recent getter of
		// any kind. Primitive getters return 0 or false for null.
		lastGetWasNull = (o == null);
		return o;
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

	/**
	 * Writes each byte as two uppercase hex digits, high nibble first, so the result is twice the
	 * array length; {0x0A, (byte)0xFF} gives "0AFF". An empty array gives "".
	 */
	private static String bytesToString(byte[] bA) {
		StringBuffer sB = new StringBuffer(bA.length * 2);

		for (int i=0; i < bA.length; i++) {
			byte b = bA[i];
			char ch = (char)asciiArray[b & 0xf];

			// The byte is widened to a signed int before the shift, so the final & 0xf is what
			// keeps the digit in 0..15. For 0xFF the shifted value narrows back to -1, and -1 &
			// 0xf is 15, giving 'F'.
			sB.append((char)asciiArray[(byte)(b >>> 4) & 0xf]);
			sB.append(ch);
		}
		return new String(sB);
	}

	private static String convertToString(Object o) throws SQLException {
		if (o == null) {
			return null;
		} else if (o instanceof String) {
			return (String)o;
		} else if (o instanceof byte[]) {
			return bytesToString((byte[])o);
		} else if (o instanceof Boolean) {
			// Booleans are rendered as "1" and "0" rather than "true" and "false".
			if (((Boolean)o).booleanValue()) {
				return "1";
			} else {
				return "0";
			}
		} else if (o.toString().equals(" ")) {
			return "";
		} else {
			return o.toString();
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
			return new Time(ts.getTime());
		} else {
			return null;
		}
	}

	public Time getTime(String columnName) throws SQLException {
		return getTime(findColumn(columnName));
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		try {
			Object o = getObject(columnIndex);
			// A null value fails the instanceof test and is reported as an SQLException. getDate
			// and getTime inherit this because they read through this method.
			if ( !(o instanceof Timestamp)) {
				throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unable to convert column to Timestamp ");
			}
			return (Timestamp)o;
		} catch (Exception e) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: " + e.getMessage());
		}
	}

	public Timestamp getTimestamp(String columnName) throws SQLException {
		return getTimestamp(findColumn(columnName));
	}

	/*** getUnicodeStream() ***/
	public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
		String s = getString(columnIndex);

		if (s == null) {
			return null;
		}

		int j = s.length();
		byte[] bytes = new byte[j*2];

		for (int i = 0; i < j; i++) {
			char c = s.charAt(i);
			// Each char becomes two bytes, high byte first, so the stream is twice the string
			// length. 'A' (0x0041) gives 0x00, 0x41.
			bytes[2 * i] = (byte)(c >> 8);
			bytes[2 * i + 1] = (byte)c;
		}
		return new ByteArrayInputStream(bytes);
	}

	public java.io.InputStream getUnicodeStream(String columnName) throws SQLException {
		return getUnicodeStream(findColumn(columnName));
	}

	public SQLWarning getWarnings() throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getWarnings()");
	}

	public void clearWarnings() {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: clearWarnings()");
	}

	public void close() throws SQLException {
	}

	/*** getType ***/
	public int getType() throws SQLException {
		return rsType;
	}

	/*** getConcurrency ***/
	public int getConcurrency() throws SQLException {
		return rsConcur;
	}

	/*** getFetchSize ***/
	public int getFetchSize() throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getFetchSize()");
	}

	/*** getFetchDirection ***/
	public int getFetchDirection() throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getFetchDirection()");
	}

	/*** setFetchDirection ***/
	public void setFetchDirection(int direction) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setFetchDirection()");
	}

	/*** getStatement ***/
	public Statement getStatement() throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getStatement()");
	}

	/*** setFetchSize ***/
	public void setFetchSize(int rows) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setFetchSize()");
	}

	/*** next ***/
	public boolean next() throws SQLException {
		// From the last row, next() returns false and leaves the cursor on that row rather than
		// moving it to after-last. The same holds for previous() from index 0.
		if (currentRow >= rowCount-1) {
			return false;
		}
		currentRow++;
		cursorMovedEvent();
		return true;
	}

	/*** previous ***/
	public boolean previous() throws SQLException {
		if (currentRow <= 0) {
			return false;
		}
		currentRow--;
		cursorMovedEvent();
		return true;
	}

	/*** last ***/
	public boolean last() throws SQLException {
		if (rowCount <= 0) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Rowcount is less than 1. Cannot perform last() operation");
		}
		currentRow = rowCount - 1;
		cursorMovedEvent();
		// An empty row set throws above, so on return this is always true.
		return rowCount > 0;
	}

	/*** first ***/
	public boolean first() throws SQLException {
		if (rowCount <= 0) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Rowcount is less than 1. Cannot perform first() operation");
		}
		currentRow = 0;
		cursorMovedEvent();
		return rowCount > 0;
	}

	/*** absolute ***/
	public boolean absolute(int row) throws SQLException {
		if (row == 0) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid operation: absolute.");
		} else if (row > 0) {
			if (row > rowCount) {
				afterLast();
			} else {
				// Positions are 1-based, and the internal index is one less. With 5 rows,
				// absolute(5) gives index 4 and absolute(6) goes after the last row.
				currentRow = row-1;
			}
		} else {
			if (rowCount + row < 0) {
				beforeFirst();
			} else {
				// Negative positions count back from the end. With 5 rows, -1 gives index 4, -5
				// gives index 0, and -6 falls before the first row.
				currentRow = rowCount + row;
			}
		}
		cursorMovedEvent();
		// Returns true only when the cursor ended on a real row.
		return !isAfterLast() && !isBeforeFirst();
	}

	/*** relative ***/
	public boolean relative(int row) throws SQLException {
		if (rowCount <= 0 || isBeforeFirst() || isAfterLast()) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid operation: relative");
		} else if (row == 0) {
			return true;
		} else if (row > 0) {
			// Landing exactly on rowCount is also the after-last position. With 5 rows and the
			// cursor at index 2, relative(3) gives 5 and returns false.
			if (currentRow + row > rowCount) {
				afterLast();
			} else {
				currentRow += row;
			}
		} else {
			if (currentRow + row < 0) {
				beforeFirst();
			} else {
				currentRow += row;
			}
		}
		cursorMovedEvent();
		return !isAfterLast() && !isBeforeFirst();
	}

	/*** beforeFirst ***/
	public void beforeFirst() throws SQLException {
		currentRow = -1;
		cursorMovedEvent();
	}

	/*** afterLast ***/
	public void afterLast() throws SQLException {
		// Both afterLast() and beforeFirst() notify listeners on their own, so absolute and
		// relative fire a second cursorMoved after calling them.
		currentRow = rowCount;
		cursorMovedEvent();
	}

	public int getRowCount() throws SQLException {
		return rowCount;
	}

	/**
	 * This returns the internal zero-based index, which is -1 before the first row.
	 */
	public int getRow() {
		return currentRow;
	}

	private BaseRow getCurrentRow() throws SQLException {
		if (!isUpdate) {
			// On the insert row this returns insertRow. That field stays null if moveToInsertRow
			// ran while the metadata had no columns.
			return insertRow;
		} else if (0 <= currentRow && currentRow < rows.size()) {
			return (Row)rows.elementAt(currentRow);
		}else {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Not on a valid row - " + currentRow);
		}
	}

	/*** isBeforeFirst ***/
	public boolean isBeforeFirst() throws SQLException {
		return currentRow == -1;
	}

	/*** isAfterLast ***/
	public boolean isAfterLast() throws SQLException {
		return currentRow == rowCount;
	}

	/*** isFirst ***/
	public boolean isFirst() throws SQLException {
		return currentRow == 0;
	}

	/*** isLast ***/
	public boolean isLast() throws SQLException {
		return currentRow == rowCount -1;
	}

	/*** moveToInsertRow ***/
	public void moveToInsertRow() throws SQLException {
		// The insert row is created once, on first use, and reused afterwards. It is created only
		// when the metadata reports at least one column.
		if (insertRow==null) {
			int cols = metaData.getColumnCount();
			if (cols > 0) {
				insertRow = new InsertRow(cols);
			}
		}
		isUpdate = false;
	}

	/*** moveToCurrentRow ***/
	public void moveToCurrentRow() throws SQLException {
		isUpdate = true;
	}

	/*** refreshRow ***/
	public void refreshRow() throws SQLException {
		((Row)getCurrentRow()).clearUpdated();
	}

	/*** insertRow ***/
	public void insertRow() throws SQLException {
		if (isUpdate) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Must call moveToInsertRow() before calling insertRow()");
		}
		if (!insertRow.isOkayToInsert(metaData)) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Insert row failed");
		}
		// Only the insert row's original values are copied into a new Row, and the same InsertRow
		// object is kept for the next insert.
		Row newRow = new Row(metaData.getColumnCount(), insertRow.getOriginalRow());
		newRow.setInserted();
		int rowIndex;
		if (currentRow < rowCount && currentRow >= 0) {
			rowIndex = currentRow;
		} else {
			rowIndex = rowCount;
		}
		// Adding at the cursor's index puts the new row in front of the current row and pushes
		// that row down by one. currentRow is left as it was, so the cursor now sits on the
		// inserted row. From before-first or after-last, the new row is appended at the end.
		rows.add(rowIndex, newRow);
		rowCount++;
		rowChangedEvent();
	}

	/*** updateRow ***/
	public void updateRow() throws SQLException {
		if (!isUpdate) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: UpdateRow called while on insert row, call moveToCurrentRow() first");
		}
		((Row)getCurrentRow()).setUpdated();
		rowChangedEvent();
	}

	public void cancelRowUpdates() throws SQLException {
		((Row)getCurrentRow()).clearUpdated();
	}

	public void clearRowUpdated() throws SQLException {
		((Row)getCurrentRow()).clearUpdated();
	}

	/*** rowUpdated ***/
	public boolean rowUpdated() throws SQLException {
		if (!isUpdate) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid Operation on insert row");
		}
		return ((Row)getCurrentRow()).getUpdated();
	}

	/*** rowInserted ***/
	public boolean rowInserted() throws SQLException {
		if (!isUpdate) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid Operation on insert row");
		}
		return ((Row)getCurrentRow()).getInserted();
	}

	public boolean rowDeleted() throws SQLException {
		if (!isUpdate) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Invalid Operation on insert row");
		}
		return ((Row)getCurrentRow()).getDeleted();
	}

	/*** deleteRow ***/
	public void deleteRow() throws SQLException {
		((Row)getCurrentRow()).setDeleted();
		// The row was only marked deleted. It stays in rows and rowCount is unchanged, so cursor
		// moves still reach it.
		rowChangedEvent();
	}

	/*** updateAsciiStream ***/
	public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, x, isUpdate);
	}

	/*** updateAsciiStream w/ columnName ***/
	public void updateAsciiStream(String columnName, java.io.InputStream x, int length) throws SQLException {
		updateAsciiStream(findColumn(columnName), x, length);
	}

	/*** updateBigDecimal ***/
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, x, isUpdate);
	}

	/*** updateBigDecimal w/ columnName ***/
	public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
		updateBigDecimal(findColumn(columnName), x);
	}

	/*** updateBinaryStream ***/
	public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
	}

	/*** updateBinaryStream w/ columnName ***/
	public void updateBinaryStream(String columnName, java.io.InputStream x, int length) throws SQLException {
		updateBinaryStream(findColumn(columnName), x, length);
	}

	/*** updateBoolean ***/
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, new Boolean(x), isUpdate);
	}

	/*** updateBoolean w/ columnName ***/
	public void updateBoolean(String columnName, boolean x) throws SQLException {
		updateBoolean(findColumn(columnName), x);
	}

	/*** updateByte ***/
	public void updateByte(int columnIndex, byte x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, new Byte(x), isUpdate);
	}

	/*** updateByte w/ columnName ***/
	public void updateByte(String columnName, byte x) throws SQLException {
		updateByte(findColumn(columnName), x);
	}

	/*** updateBytes ***/
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, x, isUpdate);
	}

	/*** updateBytes w/ columnName ***/
	public void updateBytes(String columnName, byte[] x) throws SQLException {
		updateBytes(findColumn(columnName), x);
	}

	/*** updateCharacterStream ***/
	public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
	}

	/*** updateCharacterStream w/ columnName ***/
	public void updateCharacterStream(String columnName, java.io.Reader x, int length) throws SQLException {
		updateCharacterStream(findColumn(columnName), x, length);
	}

	/*** updateDate ***/
	public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, x, isUpdate);
	}

	/*** updateDate w/ columnName ***/
	public void updateDate(String columnName, java.sql.Date x) throws SQLException {
		updateDate(findColumn(columnName), x);
	}

	/*** updateDouble ***/
	public void updateDouble(int columnIndex, double x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, new Double(x), isUpdate);
	}

	/*** updateDouble w/ columnName ***/
	public void updateDouble(String columnName, double x) throws SQLException {
		updateDouble(findColumn(columnName), x);
	}

	/*** updateFloat ***/
	public void updateFloat(int columnIndex, float x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, new Float(x), isUpdate);
	}

	/*** updateFloat w/ columnName ***/
	public void updateFloat(String columnName, float x) throws SQLException {
		updateFloat(findColumn(columnName), x);
	}

	/*** updateInt ***/
	public void updateInt(int columnIndex, int x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, new Integer(x), isUpdate);
	}

	/*** updateInt w/ columnName ***/
	public void updateInt(String columnName, int x) throws SQLException {
		updateInt(findColumn(columnName), x);
	}

	/*** updateLong ***/
	public void updateLong(int columnIndex, long x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, new Long(x), isUpdate);
	}

	/*** updateLong w/ columnName ***/
	public void updateLong(String columnName, long x) throws SQLException {
		updateLong(findColumn(columnName), x);
	}

	/*** updateNull ***/
	public void updateNull(int columnIndex) throws SQLException {
	}

	/*** updateNull w/ columnName ***/
	public void updateNull(String columnName) throws SQLException {
		updateNull(findColumn(columnName));
	}

	/*** updateObject ***/
	public void updateObject(int columnIndex, Object x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, x, isUpdate);
	}

	/*** updateObject w/ scale ***/
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		// The scale or length argument is not used.
		updateObject(columnIndex, x);
	}

	/*** updateObject w/ columnName ***/
	public void updateObject(String columnName, Object x) throws SQLException {
		updateObject(findColumn(columnName), x);
	}

	/*** updateObject w/ scaleOrLength and columnName ***/
	public void updateObject(String columnName, Object x, int scaleOrLength) throws SQLException {
		updateObject(findColumn(columnName), x, scaleOrLength);
	}

	/*** updateShort ***/
	public void updateShort(int columnIndex, short x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, new Short(x), isUpdate);
	}

	/*** updateShort w/ columnName ***/
	public void updateShort(String columnName, short x) throws SQLException {
		updateShort(findColumn(columnName), x);
	}

	/*** updateString ***/
	public void updateString(int columnIndex, String x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, x, isUpdate);
	}

	/*** updateString w/ columnName ***/
	public void updateString(String columnName, String x) throws SQLException {
	}

	/*** updateTime ***/
	public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, x, isUpdate);
	}

	/*** updateTime w/ columnName ***/
	public void updateTime(String columnName, java.sql.Time x) throws SQLException {
		updateTime(findColumn(columnName), x);
	}

	/*** updateTimestamp ***/
	public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
		getCurrentRow().setColumnObject(columnIndex, x, isUpdate);
	}

	/*** updateTimestamp w/ columnName ***/
	public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException {
		updateTimestamp(findColumn(columnName), x);
	}

	public boolean wasNull() throws SQLException {
		return (lastGetWasNull);
	}

	public Array getArray(int i) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getArray()");
	}

	public Array getArray(String colName) throws SQLException {
		return getArray(findColumn(colName));
	}

	public Blob getBlob(int i) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getBlob()");
	}

	public Blob getBlob(String colName) throws SQLException {
		return getBlob(findColumn(colName));
	}

	public Clob getClob(int i) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getClob()");
	}

	public Clob getClob(String colName) throws SQLException {
		return getClob(findColumn(colName));
	}

	public Object getObject(int i, java.util.Map map) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getObject(int i, Map map)");
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getDate(int i, Calendar cal)");
	}

	public Date getDate(String columnName, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getDate(String columnName, Calendar cal)");
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getTime(int i, Calendar cal)");
	}

	public Time getTime(String columnName, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getTime(String columnName, Calendar cal)");
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getTimestamp(int i, Calendar cal)");
	}

	public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getTimestamp(String columnName, Calendar cal)");
	}

	public Object getObject(String colName, java.util.Map map) throws SQLException {
		return getObject(findColumn(colName), map);
	}

	public Ref getRef(int i) throws SQLException {
		throw new UnsupportedOperationException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getRef()");
	}

	public Ref getRef(String colName) throws SQLException {
		return getRef(findColumn(colName));
	}

	public void updateRef(int columnIndex, Ref ref) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: updateRef() not supported");
	}

	public void updateRef(String columnName, Ref ref) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: updateRef() not supported");
	}

	public void updateClob(int columnIndex, Clob c) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: updateClob() not supported");
	}

	public void updateClob(String columnName, Clob c) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: updateClob() not supported");
	}

	public void updateBlob(int columnIndex, Blob b) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: updateBlob() not supported");
	}

	public void updateBlob(String columnName, Blob b) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: updateBlob() not supported");
	}

	public void updateArray(int columnIndex, Array a) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: updateArray() not supported");
	}

	public void updateArray(String columnName, Array a) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: updateArray() not supported");
	}

	public URL getURL(int columnIndex) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getURL() not supported");
	}

	public URL getURL(String columnName) throws SQLException {
		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getURL() not supported");
	}

	//
	// end of ResultSet-like methods
	//

	public Connection connect() throws SQLException {
		// A connection already held in the field is returned as is, without applying the isolation
		// level or read-only flag again.
		if (this.connection != null) {
			return this.connection;
		}
		Connection conn = null;
		// A user name and a password are both required, whether the URL or the data source path is
		// used.
		if (username == null) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Please set a user name");
		}
		if (password == null) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Please set a password");
		}
		// When both are set, the URL takes precedence over the data source name.
		if (url != null) {
			conn = DriverManager.getConnection(url, username, password);
		} else if (dataSourceName != null) {
			try {
				InitialContext ctx = new InitialContext();
				DataSource dataSource = (DataSource)ctx.lookup(dataSourceName);
				conn = dataSource.getConnection(username, password);
			} catch (NamingException e) {
				throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unable to connect. " + e.getMessage());
			}
		} else {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Please set a URL or Data Source Name");
		}
		// The new connection is handed to the caller and not stored in the field, so closing it is
		// the caller's job.
		conn.setTransactionIsolation(transactionIsolationLevel);
		conn.setReadOnly(isReadOnly);
		return conn;
	}

	/*** acceptChanges () ***/
	public void acceptChanges() throws SQLException {
		int c = currentRow;
		if (!isUpdate) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Cannot perform this operation while on insert row, call moveToCurrentRow() first");
		}
		boolean errors = writer.writeData(this);
		// The writer may move the cursor, so its position is put back afterwards. This happens
		// only when writeData returns normally; if it throws, the cursor is left where the writer
		// put it.
		currentRow = c;
		if (errors) {
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Cannot perform AcceptChanges");
		}
	}

	/*** setTableName ***/
	public void setTableName(String table) {
		tableName = table;
	}

	/*** getTableName ***/
	public String getTableName() {
		return tableName;
	}

	/* populate
		sets rowset contents from a ResultSet.
	 */
	public void populate(ResultSet rs) throws SQLException {
		// Old rows are dropped and the cursor reset before reading. An empty ResultSet leaves zero
		// rows with the cursor before the first.
		rows.removeAllElements();
		currentRow = -1;
		ResultSetMetaData md = rs.getMetaData();
		int columnCount = md.getColumnCount();
		rowCount = 0;

		while (rs.next()) {
			rowCount++;
			Row row = new Row(columnCount);
			for (int i = 0; i < columnCount; i++) {
				row.setColumnObject(i+1, rs.getObject(i+1), false);
			}
			rows.addElement(row);
		}
		// The metadata is replaced only after all rows are read. Listeners get a single
		// rowSetChanged once both steps are done.
		populateMetaData(md, columnCount);
		rowSetChangedEvent();
	}

	/* populateMetaData
		sets the rowset metadata from a ResultSetMetaData.
	 */
	protected void populateMetaData(ResultSetMetaData rsmd, int columnCount) throws SQLException {
		metaData = new RowSetMetaDataImpl();
		metaData.setColumnCount(columnCount);
		for (int i = 1; i <= columnCount; ++i) {
			metaData.setCatalogName(i, rsmd.getCatalogName(i));
			metaData.setSchemaName(i, rsmd.getSchemaName(i));
			metaData.setTableName(i, rsmd.getTableName(i));
			metaData.setColumnName(i, rsmd.getColumnName(i));
			// The internal type must come from one of these two classes. Any other
			// ResultSetMetaData fails the cast on the else branch.
			if (rsmd instanceof JTResultSetMetaData) {
				metaData.setColumnType(i, ((JTResultSetMetaData)rsmd).getColumnInternalType(i));
			} else {
				metaData.setColumnType(i, ((ColumnMetaData)rsmd).getColumnInternalType(i));
			}
			metaData.setColumnTypeName(i, rsmd.getColumnTypeName(i));
			metaData.setColumnDisplaySize(i, rsmd.getColumnDisplaySize(i));
			metaData.setColumnLabel(i, rsmd.getColumnLabel(i));
			metaData.setAutoIncrement(i, rsmd.isAutoIncrement(i));
			metaData.setCaseSensitive(i, rsmd.isCaseSensitive(i));
			metaData.setCurrency(i, rsmd.isCurrency(i));
			metaData.setNullable(i, rsmd.isNullable(i));
			metaData.setSigned(i, rsmd.isSigned(i));
			metaData.setSearchable(i, rsmd.isSearchable(i));
			metaData.setPrecision(i, rsmd.getPrecision(i));
			metaData.setScale(i, rsmd.getScale(i));
		}
   }
           
	//
	// Private methods
	//
	private void cursorMovedEvent() {
		// size() is read on every pass, so a listener added during notification is also called in
		// the same pass.
		for (int i = 0; i < listeners.size(); i++) {
			((RowSetListener)listeners.elementAt(i)).cursorMoved(event);
		}
	}
	private void rowChangedEvent() {
		for (int i = 0; i < listeners.size(); i++) {
			((RowSetListener)listeners.elementAt(i)).rowChanged(event);
		}
	}
	protected void rowSetChangedEvent() {
		for (int i = 0; i < listeners.size(); i++) {
			((RowSetListener)listeners.elementAt(i)).rowSetChanged(event);
		}
	}
}

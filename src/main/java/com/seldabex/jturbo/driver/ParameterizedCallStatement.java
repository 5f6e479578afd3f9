/*
 * Implements a JDBC CallableStatement on top of the prepared-statement base class. It strips a
 * leading "? =" return-value marker from the call text, declares output parameters with server
 * type names, runs the call as an RPC, and decodes each output parameter's raw bytes into Java
 * objects. Named parameters are turned into positions by querying the procedure's parameter list
 * once and caching the name-to-index map; one statement may use names or indexes but not both,
 * which the shared namedParamsUsed and indexedParamsUsed flags enforce. The supported typed
 * getters all go through getObject and decodeValue, which also records whether the last value read
 * was null for wasNull. Batches replay saved parameter sets through the same run path as execute;
 * Calendar arguments are ignored, and the typeName, Map, URL and JDBC 4 forms throw.
 */
package com.seldabex.jturbo.driver;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import com.seldabex.jturbo.tds.TdsConnection;
import java.sql.NClob;
import java.io.Reader;
import java.sql.RowId;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;

public class ParameterizedCallStatement
	extends JturboPreparedStatement
	implements CallableStatement
{
	/**
	 * Set by the constructor when the call text begins with "?". It makes parameter 1 the return
	 * value in declareParameter and shifts the name-to-index numbering in loadParamNames.
	 */
	private boolean hasReturnValue = false;
	/**
	 * Written by every decodeValue call and read by wasNull, so it describes only the most
	 * recently decoded parameter.
	 */
	private boolean lastValueNull = false;
	/**
	 * Lazily built map from parameter name to its 1-based position; it stays null until the first
	 * name lookup.
	 */
	private Hashtable paramIndexes = null;


	public ParameterizedCallStatement( Connection connection, TdsConnection tdsConnection, String sql ) throws SQLException
	{
		super( connection, tdsConnection, sql );

		// Only a call that starts with "?" after trimming is treated as returning a value; any
		// other text is kept unchanged.
		if( sql.trim().startsWith( "?" ) )
		{
			hasReturnValue = true;
			int i;
			// Skips every leading space, '?' and '=' and stops at the first other character. For
			// example, "? = myproc ?, ?" stops at 'm', leaving "myproc ?, ?".
			for( i=0; sql.charAt( i ) == ' ' || sql.charAt( i ) == '?' || sql.charAt( i ) == '=' ; i++ );
			// Replaces the text the base constructor stored, so the RPC and the procedure-name
			// lookup see only the procedure part.
			this.sql = sql.substring( i );
		}
	}


	public BigDecimal getBigDecimal( int paramIndex, int scale ) throws SQLException
	{
		// Scale-taking variant; the rounding or rescaling is left to CursorResultSet.toBigDecimal.
		return CursorResultSet.toBigDecimal( getObject( paramIndex ), scale );
	}


	public boolean getBoolean( int paramIndex ) throws SQLException
	{
		Object o = getObject( paramIndex );
		// A SQL NULL reads as false; wasNull is the only way to tell it apart from a real false.
		if( o == null )
			return false;
		else
			return CursorResultSet.toBoolean( o, columns[paramIndex-1].sqlType );
	}


	public byte getByte( int paramIndex ) throws SQLException
	{
		// Narrowing cast of the long value with no range check: 300 (0x12C) keeps its low byte
		// 0x2C and becomes 44.
		return (byte)getLong( paramIndex );
	}


	public byte[] getBytes( int paramIndex ) throws SQLException
	{
		try 
		{
			byte[] ba = null;
			Object o = getObject( paramIndex );
			// Only parameters that decode to byte[] (the binary types) succeed; null stays null
			// and every other type is rejected.
			if( o == null )
				ba = null;
			else if( o instanceof byte[] )
				ba = (byte[])o;
			else
				throw new SQLException( new StringBuffer().append( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Cannot convert " ).append( o.getClass().getName() ).append( " to byte[]" ).toString() );

			return ba;
		}
		catch( Exception e )
		{
			// Every failure, including the conversion SQLException above, is rewrapped, so only
			// its message survives.
			throw new SQLException( e.getMessage() );
		}
	}


	/**
	 * Reads through getTimestamp, so any value CursorResultSet.toTimestamp accepts can be read as a
	 * date.
	 */
	public Date getDate( int paramIndex ) throws SQLException
	{	
		Date date = null;
		// A value that decodes to null yields a null Date rather than an exception.
		Timestamp ts = getTimestamp( paramIndex );

		if( ts != null )
			date = new Date( ts.getTime() );

		return date;
	}


	public double getDouble( int paramIndex ) throws SQLException
	{	
		Object o = getObject( paramIndex );
		// SQL NULL reads as 0; the column's declared sqlType guides the conversion of non-null
		// values.
		if( o == null )
			return 0;
		else
			return CursorResultSet.toDouble( o, columns[paramIndex-1].sqlType );
	}


	public float getFloat( int paramIndex ) throws SQLException
	{
		// Narrowed from the double path, so values beyond float range become infinity and extra
		// precision is lost.
		return (float)getDouble( paramIndex );
	}


	public int getInt( int paramIndex ) throws SQLException
	{
		return (int)getLong( paramIndex );
	}


	public long getLong( int paramIndex ) throws SQLException
	{
		Object o = getObject( paramIndex );
		if( o == null )
			return 0;
		else
			return CursorResultSet.toLong( o, columns[paramIndex-1].sqlType );
	}


	public Object getObject( int paramIndex ) throws SQLException
	{
		// Decodes using the parameter's declared sqlType, which declareParameter may have
		// rewritten, for example CHAR to NVARCHAR.
		return decodeValue( paramIndex, columns[paramIndex-1].sqlType );
	}


	/*
	 *  Decodes the raw value of a parameter according to its SQL type.
	 */
	private Object decodeValue( int paramIndex, int type ) throws SQLException
	{	
		Object ret = null;

		try
		{
			// Each branch casts the stored value to byte[]; if it holds anything else, the
			// ClassCastException is turned into a SQLException by the handler below.
			switch( type )
			{
				case Types.BIT:
					byte[] byteVal1 = (byte[])columns[paramIndex-1].value;
					// A missing or zero-length buffer means SQL NULL. Otherwise only the first
					// byte counts: 0 is false and any other value is true.
					if( byteVal1 == null || byteVal1.length < 1)
						ret = null;
					else
						if( byteVal1[0] == 0 )
							ret = new Boolean( false );
						else
							ret = new Boolean( true );
					break;

				case Types.TINYINT:
					byte[] byteVal2 = (byte[])columns[paramIndex-1].value;
					// Masking with 0xFF reads the byte as unsigned, so a stored 0xFF becomes 255
					// rather than -1.
					if( byteVal2 == null || byteVal2.length < 1 )
						ret = null;
					else
						ret = new Integer( byteVal2[0] & 0xFF );
					break;

				case Types.SMALLINT:
					byte[] byteVal3 = (byte[])columns[paramIndex-1].value;
					// Low byte first: bytes {0x34, 0x12} combine to 0x1234, which is 4660.
					if( byteVal3 == null || byteVal3.length < 1 )
						ret = null;
					else
						ret = new Short( (short)( byteVal3[0] & 0xFF | ( byteVal3[1] & 0xFF ) << 8 ) );
					break;

				case Types.INTEGER:
					byte[] byteVal4 = (byte[])columns[paramIndex-1].value;
					int intVal = 0;
					if( byteVal4 == null || byteVal4.length < 1 )
						ret = null;
					else
					{
						// The buffer length picks the width. One byte is sign-extended, two bytes
						// are read unsigned, and four bytes are read low byte first; any other
						// length leaves the value at 0.
						if( byteVal4.length == 1 )
							intVal = byteVal4[0];
						else if( byteVal4.length == 2 )
							intVal = byteVal4[0] & 0xFF | ( byteVal4[1] & 0xFF ) << 8;
						else if( byteVal4.length == 4 )
							intVal = ( byteVal4[0] & 0xFF
								| ( byteVal4[1] & 0xFF ) << 8
								| ( byteVal4[2] & 0xFF ) << 16
								| ( byteVal4[3] & 0xFF ) << 24 );
						ret = new Integer( intVal );
					}
					break;

				case Types.BIGINT:
					byte[] byteVal5 = (byte[])columns[paramIndex-1].value;
					if( byteVal5 == null || byteVal5.length < 1 )
						ret = null;
					else
					{
						// BIGINT arrives as decimal text, and each byte maps to the char of the
						// same code, so the bytes of "42" parse to 42L.
						String longStr = new String( byteVal5, 0 );
						ret = new Long( longStr );
					}
					break;

				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					byte[] byteVal6 = (byte[])columns[paramIndex-1].value;
					if( byteVal6 == null || byteVal6.length < 1 )
						ret = null;
					else
					{
						int dataLength = byteVal6.length;

						// The byte count decides the precision: four bytes hold float bits, eight
						// hold double bits, and any other length is rejected.
						switch( dataLength )
						{
							case 4:	// Float stored
								int floatBits = readInt( byteVal6, 0 );
								ret = new Float( Float.intBitsToFloat( floatBits ));
								break;

							case 8: // Double stored
								long doubleBits = readLong( byteVal6 );
								ret = new Double( Double.longBitsToDouble( doubleBits ));
								break;

							default:
								throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unexpected data received from database." );
						}
					}
					break;

				case Types.DECIMAL:
				case Types.NUMERIC:
					byte[] decBuffer = (byte[])columns[paramIndex-1].value;
					
					if( decBuffer == null || decBuffer.length < 1 ) 
					{
						ret = null;
					} 
					else 
					{
						// Also carried as text: the bytes of "123.45" give BigDecimal 123.45, and
						// text that does not parse becomes a SQLException through the generic
						// handler.
						String bdString = new String( decBuffer, 0 );
						ret = new BigDecimal( bdString );
					}
					break;		

				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:			
					byte[] ba = (byte[])columns[paramIndex-1].value;
					// A zero-length binary value is reported as null, the same as a missing one.
					if( (ba == null) || (ba.length < 1) ) 
					{
						ret = null;
					} 
					else 
					{
						ret = ba;
					}
					break;
		
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					byte[] byteVal8 = (byte[])columns[paramIndex-1].value;
					if( byteVal8 == null || byteVal8.length < 1 )
						ret = null;
					else 
					{
						// Uses the connection's charset when it is enabled; otherwise each byte
						// becomes the char with the same code (0 to 255).
						if( connection2.useCharset == true )
							ret = new String( byteVal8, connection2.charset );
						else
							ret = new String( byteVal8, 0 );
					}
					break;
					
				// Unicode character types, decoded as UTF-16LE
				case -10:
				case Types.NVARCHAR:
				case -8:
					byte[] byteVal8b = (byte[])columns[paramIndex-1].value;
					if( byteVal8b == null || byteVal8b.length < 1 ) {
						ret = null;
					} else {
						// The NVARCHAR case is also where CHAR, VARCHAR and LONGVARCHAR outputs
						// end up when declareParameter rewrote their type.
						ret = decodeUtf16( byteVal8b );
					}
					break;
		
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP: 
				{

					// Converted to local time
					Timestamp ts = null;
					// The JVM default zone is used for every conversion, so results depend on the
					// host's zone settings.
					TimeZone tz = TimeZone.getDefault();
					int dPart;	// days since Jan 1, 1900
					int tPart;	// 1/300 sec ticks (8 bytes) or minutes (4 bytes) after midnight
		
					byte[] dtbuffer = (byte[])columns[paramIndex-1].value; // Datetime buffer

					if( dtbuffer == null || dtbuffer.length < 1)
					{
						ret = null;
					}
					else
					{
						int dtLength = dtbuffer.length;

						switch( dtLength )
						{
							case 8: // DateTime stored in 8 response byte buffer
								dPart = readInt( dtbuffer, 0 );
								tPart = readInt( dtbuffer, 4 );
								// parse data into the date/time fields
								long millis = dPart - 25567L; // days since 1/1/1970
								millis = millis * 86400000;  // days since 1/1/1970 X milliseconds per day

								// 10/3 is because there are 300 ticks per second
								long timeMillis = tPart * 10;
								// Ticks are 1/300 second, so 300 ticks become 300 * 10 / 3 = 1000
								// ms. Integer division drops fractions, so 1 tick becomes 3 ms.
								timeMillis = timeMillis / 3; // milliseconds since midnight

								// Subtracting the raw offset makes the Timestamp show the stored
								// wall-clock time in the local zone. For example, in UTC+1, day
								// 25568 with 300 ticks gives 86400000 - 3600000 + 1000 ms, which
								// reads locally as 1970-01-02 00:00:01.
								long zoneOffset = -tz.getRawOffset(); // Millisecond offset for time zone
								millis = millis + zoneOffset + timeMillis; // millis now has the milliseconds since 1/1/1970 UCT

								ts = new Timestamp( millis );
								// When the default zone is in daylight time at that instant, one
								// more hour (3600000 ms) is subtracted.
								if( tz.inDaylightTime( ts ) )
									ts.setTime( millis - 3600000 );
								break;

							case 4: // DateTime stored in response 4 byte buffer

								// The four-byte form holds two shorts, a day count and minutes
								// after midnight, so it has no seconds.
								dPart = readShort( dtbuffer, 0 );
								tPart = readShort( dtbuffer, 2 );

								long ms = dPart - 25567L; // days since 1/1/1970
								ms = ms * 86400000;     // days since 1/1/1970 X milliseconds per day

								// Minutes are scaled to milliseconds: 90 minutes gives 5400000 ms,
								// which is 01:30.
								long minuteMillis = tPart * 60000L; // minutes since midnight times milliseconds per minute
								long offset = -tz.getRawOffset(); // Millisecond offset for time zone
								ms = ms + offset + minuteMillis; // ms now has the milliseconds since 1/1/1970 UCT
								
								ts = new Timestamp( ms );
								if( tz.inDaylightTime( ts ) )
									ts.setTime( ms - 3600000 );
								break;
							default:
								throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Unexpected data received from database." );
						}

						// TIME keeps only the local hours, minutes and seconds, DATE keeps only
						// the local year, month and day, and TIMESTAMP returns the full value.
						if( type == Types.TIME )
							ret = new java.sql.Time( ts.getHours(), ts.getMinutes(), ts.getSeconds() );
						else if( type == Types.DATE )
							ret = new Date( ts.getYear(), ts.getMonth(), ts.getDate() );
						else
							ret = ts;		// TIMESTAMP						
					}
					break;
				}
		
				case Types.NULL:
				case Types.OTHER:
					// NULL and OTHER are rejected here, as in declareParameter, so they cannot be
					// read back either.
					throw new SQLException( new StringBuffer().append( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Not implemented (type is " ).append( type ).append( ")" ).toString() );
		
				default:
					throw new SQLException( new StringBuffer().append( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Internal error.  Unrecognized type " ).append( type ).toString() );
			}
		}
		catch( SQLException ex )
		{
			// Driver errors pass through unchanged so their own messages are kept.
			throw ex;
		}
		catch( Exception e )
		{
			// Runtime failures such as bad casts, short buffers or unparsable numbers are reported
			// as SQLException carrying the original exception's text.
			throw new SQLException( e.toString() );
		}

		// Only reached on success; a thrown exception leaves the previous null flag in place.
		if( ret == null )
			lastValueNull = true;
		else
			lastValueNull = false;

		return ret;
	}

	private String decodeUtf16( byte[] buffer )
	{
		// Two bytes per char, low byte first; an odd-length buffer reads past the end, and
		// decodeValue turns that into a SQLException.
		StringBuffer sb = new StringBuffer( buffer.length / 2 );
		for ( int i = 0; i < buffer.length; )
		{	
			sb.append( (char)(0xFF & buffer[i++] | (0xFF & buffer[i++]) << 8) );
		}
		return sb.toString();
	}


	public short getShort( int paramIndex ) throws SQLException
	{
		// Same unchecked narrowing as getByte: 70000 keeps its low 16 bits and becomes 4464.
		return (short)getLong( paramIndex );
	}


	public String getString( int paramIndex ) throws SQLException
	{
		Object o = getObject( paramIndex );
		return CursorResultSet.toText( o );
	}


	public java.sql.Time getTime( int paramIndex ) throws SQLException
	{
		java.sql.Time time = null;
		// Reads through getTimestamp, so DATE outputs give 00:00:00 and four-byte datetimes give
		// zero seconds.
		java.util.Date date = getTimestamp( paramIndex );

		if( date != null )
			time = new java.sql.Time( date.getHours(),
				date.getMinutes(), date.getSeconds() );

		return time;
	}


	public Timestamp getTimestamp( int paramIndex ) throws SQLException
	{
		Object o = getObject( paramIndex );
		// Outputs registered as DATE or TIME decode to java.sql.Date or Time, which toTimestamp
		// takes only as a Timestamp.
		if( o instanceof java.util.Date && !( o instanceof Timestamp ) )
			o = new Timestamp( ( (java.util.Date)o ).getTime() );
		return CursorResultSet.toTimestamp( o );
	}


	public void registerOutParameter( int paramIndex, int sqlType ) throws SQLException
	{
		// Once a name-based call has been made, indexed calls are refused, and the named methods
		// refuse in the other direction.
		if( namedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		indexedParamsUsed = true;
		// A scale of 0 only affects DECIMAL and NUMERIC, which become numeric(p, 0).
		declareParameter( paramIndex, null, sqlType, 0 );
	}


	public void registerOutParameter( int paramIndex, int sqlType, int scale ) throws SQLException
	{
		if( namedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		indexedParamsUsed = true;
		declareParameter( paramIndex, null, sqlType, scale );
	}


	private void declareParameter( int paramIndex, String paramName, int sqlType, int scale ) throws SQLException
	{
		String paramType = "";

		// Maps the JDBC type to the server type text used in the parameter declaration; sqlType
		// itself may be rewritten for character types.
		switch( sqlType )
		{
			case Types.BIT:
				paramType = "bit";
				break;

			case Types.TINYINT:
				paramType = "tinyint";
				break;

			case Types.SMALLINT:
				paramType = "smallint";
				break;

			case Types.INTEGER:
				paramType = "integer";
				break;

			case Types.BIGINT:
				paramType = "bigint";
				break;

			case Types.REAL:
				paramType = "real";
				break;
			
			case Types.FLOAT:
			case Types.DOUBLE:
				paramType =  "float";
				break;
			
			case Types.DECIMAL:
			case Types.NUMERIC:
				// Precision depends on the server version: below 8 it is 28, otherwise 38. Scale 2
				// on a newer server gives "numeric(38, 2)".
				if( connection2.serverVersion < 8 ) 
					paramType = new StringBuffer().append( "numeric(28, " ).append( scale ).append( ")" ).toString();
				else 
					paramType = new StringBuffer().append( "numeric(38, " ).append( scale ).append( ")" ).toString();
				break;		
			
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:			
				// On servers flagged sql70 all binary outputs are declared varbinary(8000);
				// otherwise varbinary(255), so longer values cannot fit.
				if( connection2.sql70 ) 
					paramType = "varbinary(8000)";					// Sql7+
				else 
					paramType =  "varbinary(255)";  				// up to 255 bytes
				break;
			
			case Types.CHAR:
			case Types.VARCHAR:
				if( connection2.sql70 ) 
				{
					paramType = "nvarchar(4000)";
					// The stored type becomes NVARCHAR so decodeValue reads the result through
					// decodeUtf16 instead of the byte-charset path.
					sqlType = Types.NVARCHAR;
		
				} 
				else 
				{
					paramType = "varchar(255)";
				}
				break;
				
			case Types.LONGVARCHAR:
				if( connection2.sql70 ) 
				{
					paramType = "ntext";
					// This value is one of the codes decodeValue sends to decodeUtf16, so ntext
					// results are read as UTF-16.
					sqlType = -10;	// Unicode long character type
				} 
				else 
				{
					paramType = "text";
				}
				break;
		
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP: 
				paramType = "datetime";
				break;
		
			case Types.NULL:
			case Types.OTHER:
				throw new SQLException( new StringBuffer().append( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Not supported (type is " ).append( sqlType ).append( ")" ).toString() );
		
			case Types.BOOLEAN:
			case Types.BLOB:
			default:
				// BOOLEAN and BLOB are listed but fall into the default, so they are rejected like
				// any unmapped type.
				throw new SQLException( new StringBuffer().append( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Not a recognized type " ).append( sqlType ).toString() );
		}

		// The boolean passed on is true only for parameter 1 of a call that starts with "? ="; the
		// name-based path also records paramName.
		if( hasReturnValue && paramIndex == 1 )
		{
			if( paramName == null )
				declareParameter( paramIndex, sqlType, paramType, true, scale );
			else
				setParameterMeta( paramIndex, paramName, sqlType, paramType, true, scale );
		}
		else
		{
			if( paramName == null )
				declareParameter( paramIndex, sqlType, paramType, false, scale );
			else
				setParameterMeta( paramIndex, paramName, sqlType, paramType, false, scale );
		}
	}


	public boolean wasNull() throws SQLException
	{
		// Reflects only the last decodeValue call, so it must be checked right after the getter it
		// refers to.
		return lastValueNull;
	}


	public boolean execute( String sql ) throws SQLException
	{
		// The SQL is fixed at construction, so this and the other string-taking execute methods
		// always refuse.
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: execute( String sql ) cannot be called from a CallableStatement Object" );
	}


	public ResultSet executeQuery( String sql ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: executeQuery( String sql ) cannot be called from a CallableStatement Object" );
	}


	public int executeUpdate( String sql ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: executeUpdate( String sql ) cannot be called from a CallableStatement Object" );
	}


	public boolean execute() throws SQLException
	{
		if( closed )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: CallableStatement is closed" );

		// Cleared before running so a failure does not leave the previous call's count visible.
		lastUpdateCount = -1;
		
		// Pending results from an earlier run are closed first so the new call's results are not
		// mixed with old ones.
		closePendingResults();
		
		return runStatement( columns );
	}


	private boolean runStatement( ColumnBuffer[] params ) throws SQLException
	{
		try
		{
			// Parameters are bound before the RPC is sent; a binding error skips the RPC and goes
			// to the cleanup below.
			ParameterBinder.bind( params );
			executeRpc( sql, params );
		}
		catch( SQLException e )
		{
			// On failure, anything the partial run left pending is closed before the error is
			// rethrown.
			closePendingResults();
			throw e;
		}
		columnCursor = 0;
		// True when the call produced a result set, which is the execute() contract; output
		// parameters are read through the getters.
		return getResultSet() != null;
	}


	private int getParamIndex( String paramName ) throws SQLException
	{
		// Builds the name map on first use; later lookups use the cached map without querying
		// again.
		loadParamNames();

		Integer foundIndex = (Integer)paramIndexes.get( paramName );
		if( foundIndex != null )
		{
			return foundIndex.intValue();
		}
		else
		{
			// Unknown names, including those that differ only in case, are rejected because the
			// map lookup is exact.
			throw new SQLException( new StringBuffer().append( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: This is not a valid parameter name: " ).append( paramName ).toString() );
		}
	}


	private void loadParamNames() throws SQLException
	{
	
		Statement stmt = null;
		ResultSet rset = null;
	
		try
		{
			if( paramIndexes == null )
			{
				paramIndexes = new Hashtable();
				// Rows map to parameter numbers in the order sp_sproc_columns returns them. Its first
				// row is the return value, which is parameter 1 only when the call has "? =".
				int index = hasReturnValue ? 1 : 0;
				String procname = sql.trim();
				// The procedure name is the text before the first space: "myproc ?, ?" gives
				// "myproc".
				procname = procname.substring( 0, procname.indexOf( ' ' ) );
	
				stmt = connection2.createStatement();
				// Both the procedure name and the catalog are escaped before being placed inside
				// quoted literals of the catalog procedure call.
				rset = stmt.executeQuery( new StringBuffer()
					.append( "exec sp_sproc_columns @ODBCVer=3, @procedure_name = '" )
					.append( escapeLiteral( procname ) ).append( "', @procedure_qualifier ='" )
					.append( escapeLiteral( connection2.catalog ) ).append( "'" ).toString() );
	
				while( rset.next() )
				{
					// The fourth column holds the parameter name; if a name repeats, the later
					// row's index replaces the earlier one.
					paramIndexes.put( rset.getString( 4 ), new Integer( index++ ) );
				}
			}
		}
		catch( Throwable e )
		{
			// Any failure, including errors thrown by the query, is reported as a SQLException.
			throw new SQLException( e.toString() );
		}
		finally
		{
			// Close failures are swallowed so they cannot hide the original error or the loaded
			// map.
			if( rset != null ) try { rset.close(); } catch( Throwable e2 ) {}
			if( stmt != null ) try { stmt.close(); } catch( Throwable e2 ) {}
		}
	}


	private static String escapeLiteral( String value )
	{
		// Null passes through, and StringBuffer.append then writes the text "null" into the query.
		if( value == null )
			return null;
		StringBuffer sb = new StringBuffer( value.length() + 8 );
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			sb.append( c );
			// Each single quote is doubled so it stays inside the literal: o'brien becomes
			// o''brien.
			if( c == '\'' )
				sb.append( '\'' );
		}
		return sb.toString();
	}


	public void addBatch( String sql ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: batch can only be used to associate multiple sets of input parameter values with a single CallableStatement Object" );
	}


	public int[] executeBatch() throws SQLException
	{
		// Counts the parameter sets that finished before the current one, so the catch can return
		// only their update counts.
		int completedRows = 0;
		
		if( closed )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: CallableStatement is closed" );
		// An empty batch returns an empty array without touching the server.
		if( batches.size() <= 0 )
			return new int[ 0 ];

		int[] updateCounts = new int[ batches.size() ];
		
		try
		{
			for( int i = 0; i < batches.size(); i++ )
			{
				completedRows = i;
				lastUpdateCount = -1;
				
				closePendingResults();
				
				if( runStatement( (ColumnBuffer[])batches.elementAt(i) ) )
				{
					// A call that returns rows is not allowed in a batch. This exception is caught
					// below and rethrown with the counts of the earlier sets.
					throw new java.sql.BatchUpdateException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: BatchUpdate cannot process Select statement", new int[ i ] );
				}
				else
				{
					updateCounts[i] = getUpdateCount();
				}
			}
			
			return updateCounts;
		}
		catch( Exception e )
		{
			// If the third of three sets fails, completedRows is 2 and the exception carries the
			// first two counts.
			int[] partialCounts = new int[ completedRows ];
			for( int j = 0; j < partialCounts.length; j++ )
				partialCounts[ j ] = updateCounts[ j ];
			throw new BatchUpdateException( e.getMessage(), partialCounts );
		}
		finally 
		{
			// The batch is cleared whether it succeeded or failed, so a failed batch cannot be
			// re-run as it was.
			clearBatch();
		}	
	}


	public java.math.BigDecimal getBigDecimal( int paramIndex ) throws SQLException
	{
		// No-scale variant; scale handling is left to CursorResultSet.toBigDecimal.
		return CursorResultSet.toBigDecimal( getObject( paramIndex ) );
	}


	public Object getObject( int parameterIndex, Map map ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getObject(int i, Map map) not supported" );
	}


	public Ref getRef( int i ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getRef() not supported" );
	}


	public Blob getBlob( int i ) throws SQLException
	{
		// Only binary parameters can be read as a Blob, because getBytes rejects every other
		// decoded type.
		byte[] bytes = getBytes( i );
		if( bytes == null )
			return null;
		else
			return new Lob( bytes );
	}


	public Clob getClob( int i ) throws SQLException
	{
		// Also built from getBytes, so a character output cannot be read as a Clob; it fails with
		// the byte[] conversion error.
		byte[] bytes = getBytes( i );
		if( bytes == null )
			return null;
		else
			return new Lob( bytes );
	}


	public Array getArray( int i ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getArray() not supported" );
	}


	public Date getDate( int parameterIndex, Calendar cal ) throws SQLException
	{
		// The Calendar is ignored and the default-zone conversion from decodeValue is used.
		return getDate( parameterIndex );
	}


	public java.sql.Time getTime( int parameterIndex, Calendar cal ) throws SQLException
	{
		return getTime( parameterIndex );
	}


	public Timestamp getTimestamp( int parameterIndex, Calendar cal ) throws SQLException
	{
		return getTimestamp( parameterIndex );
	}


	public void registerOutParameter( int paramIndex, int sqlType, String typeName ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: registerOutParameter( int parameterIndex, int sqlType, String typeName ) is not supported" );
	}


	public void registerOutParameter( String parameterName, int sqlType ) throws SQLException
	{
		// Named registration is refused once any indexed parameter call has been made.
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// The name is resolved to a position first and then passed on, so declareParameter records
		// it through setParameterMeta.
		declareParameter( getParamIndex( parameterName ), parameterName, sqlType, 0 );
	}


	public void registerOutParameter( String parameterName, int sqlType, int scale ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		declareParameter( getParamIndex( parameterName ), parameterName, sqlType, scale );
	}


	public void registerOutParameter( String parameterName, int sqlType, String typeName ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: registerOutParameter( String parameterName, int sqlType, String typeName ) is not supported" );
	}


	public java.net.URL getURL( int parameterIndex ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getURL( int parameterIndex ) not supported" );
	}


	public void setURL( String parameterName, java.net.URL x ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setURL( String parameterName, java.net.URL x ) not supported" );
	}


	public void setNull( String parameterName, int sqlType ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// Stores a null value of the given type at the resolved position, tagged with the name.
		setValue( getParamIndex( parameterName ), parameterName, null, sqlType );
	}


	public void setBoolean( String parameterName, boolean x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// Booleans are sent as BIT; the other named setters likewise fix one SQL type per Java
		// type.
		setValue( getParamIndex( parameterName ), parameterName, new Boolean( x ), Types.BIT );
	}


	public void setByte( String parameterName, byte x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setValue( getParamIndex( parameterName ), parameterName, new Integer( x ), Types.TINYINT );
	}


	public void setShort( String parameterName, short x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setValue( getParamIndex( parameterName ), parameterName, new Short( x ), Types.SMALLINT );
	}


	public void setInt( String parameterName, int x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setValue( getParamIndex( parameterName ), parameterName, new Integer( x ), Types.INTEGER );
	}


	public void setLong( String parameterName, long x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setValue( getParamIndex( parameterName ), parameterName, new Long( x ), Types.BIGINT );
	}


	public void setFloat( String parameterName, float x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// Floats are sent as REAL and doubles as DOUBLE, matching how declareParameter declares
		// those types.
		setValue( getParamIndex( parameterName ), parameterName, new Float( x ), Types.REAL );
	}


	public void setDouble( String parameterName, double x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setValue( getParamIndex( parameterName ), parameterName, new Double( x ), Types.DOUBLE );
	}


	public void setBigDecimal( String parameterName, BigDecimal x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setValue( getParamIndex( parameterName ), parameterName, x, Types.NUMERIC );
	}


	public void setString( String parameterName, String x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// Strings take a separate path, setStringValue, instead of setValue with a fixed type.
		setStringValue( getParamIndex( parameterName ), parameterName, x );
	}


	public void setBytes( String parameterName, byte[] x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		int paramIndex = getParamIndex( parameterName );
		if( x == null )
		{
			setValue( paramIndex, parameterName, null, Types.VARBINARY );
		}
		else
		{
			// Arrays up to 255 bytes go as VARBINARY and longer ones as LONGVARBINARY: 300 bytes
			// choose LONGVARBINARY.
			if( x.length <= 255 )
				setValue( paramIndex, parameterName, x, Types.VARBINARY );
			else
				setValue( paramIndex, parameterName, x, Types.LONGVARBINARY );
		}
	}


	public void setDate( String parameterName, Date x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setValue( getParamIndex( parameterName ), parameterName, x, Types.DATE );
	}


	public void setTime( String parameterName, java.sql.Time x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		// Times are sent with the TIMESTAMP type, the same as setTimestamp.
		setValue( getParamIndex( parameterName ), parameterName, x, Types.TIMESTAMP );
	}


	public void setTimestamp( String parameterName, Timestamp x ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		setValue( getParamIndex( parameterName ), parameterName, x, Types.TIMESTAMP );
	}


	public void setAsciiStream( String parameterName, InputStream x, int length ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		int paramIndex = getParamIndex( parameterName );
		setStreamValue( paramIndex, x, length );
		// setStreamValue takes no name, so the name is written onto the column afterwards.
		columns[ paramIndex - 1 ].name = parameterName;
	}


	public void setBinaryStream( String parameterName, InputStream x, int length ) throws SQLException
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;

		int paramIndex = getParamIndex( parameterName );
		// The buffer is exactly length bytes; a stream that ends sooner makes readFully fail,
		// which is reported as a SQLException.
		byte[] ba = new byte[ length ];

		try
		{
			new java.io.DataInputStream( x ).readFully( ba );
		}
		catch( Exception e )
		{
			throw new SQLException( new StringBuffer().append( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Failed to read the InputStream. " ).append( e.getMessage() ).toString() );
		}

		setValue( paramIndex, parameterName, ba, Types.LONGVARBINARY );
	}


	public void setObject( String parameterName, Object x, int targetSqlType, int scale ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setObject( String parameterName, Object x, int targetSqlType, int scale ) not supported" );
	}


	public void setObject( String parameterName, Object x, int targetSqlType ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setObject( String parameterName, Object x, int targetSqlType ) not supported" );
	}


	public void setObject( String parameterName, Object x ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setObject( String parameterName, Object x ) not supported" );
	}


	public void setCharacterStream( String parameterName, java.io.Reader reader, int length ) throws SQLException 
	{
		if( indexedParamsUsed == true )
			throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
		namedParamsUsed = true;
		try
		{
			StringBuffer strBuf = new StringBuffer( length + 16 );
			// Reads exactly length chars one at a time and keeps no more than that.
			for( int index = 0; index < length; index++ )
			{
				char val = (char)reader.read();
				strBuf.append( val );
			}
			// Delegates to the named setString, which repeats the name-versus-index check and
			// resolves the position.
			setString( parameterName, new String( strBuf ) );
		}
		catch( Exception e )
		{
			throw new SQLException( e.getMessage() );
		}
	}


	public void setDate( String parameterName, Date x, Calendar cal ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setDate( String parameterName, java.sql.Date x, Calendar cal ) not supported" );
	}


	public void setTime( String parameterName, java.sql.Time x, Calendar cal ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setTime( String parameterName, java.sql.Time x, Calendar cal ) not supported" );
	}


	public void setTimestamp( String parameterName, Timestamp x, Calendar cal ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setTimestamp( String parameterName, java.sql.Timestamp x, Calendar cal ) not supported" );
	}


	public void setNull( String parameterName, int sqlType, String typeName ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: setNull( String parameterName, int sqlType, String typeName ) not supported" );
	}


	public String getString( String parameterName ) throws SQLException
	{
		// Each named getter resolves the position through the cached name map and delegates to the
		// indexed form, so wasNull works the same way.
		return getString( getParamIndex( parameterName ) );
	}


	public boolean getBoolean( String parameterName ) throws SQLException
	{
		return getBoolean( getParamIndex( parameterName ) );
	}


	public byte getByte( String parameterName ) throws SQLException
	{
		return getByte( getParamIndex( parameterName ) );
	}


	public short getShort( String parameterName ) throws SQLException
	{
		return getShort( getParamIndex( parameterName ) );
	}


	public int getInt( String parameterName ) throws SQLException
	{
		return getInt( getParamIndex( parameterName ) );
	}


	public long getLong( String parameterName ) throws SQLException
	{
		return getLong( getParamIndex( parameterName ) );
	}


	public float getFloat( String parameterName ) throws SQLException
	{
		return getFloat( getParamIndex( parameterName ) );
	}


	public double getDouble( String parameterName ) throws SQLException
	{
		return getDouble( getParamIndex( parameterName ) );
	}


	public byte[] getBytes( String parameterName ) throws SQLException
	{
		return getBytes( getParamIndex( parameterName ) );
	}


	public Date getDate( String parameterName ) throws SQLException
	{
		return getDate( getParamIndex( parameterName ) );
	}


	public java.sql.Time getTime( String parameterName ) throws SQLException
	{
		return getTime( getParamIndex( parameterName ) );
	}


	public Timestamp getTimestamp( String parameterName ) throws SQLException
	{
		return getTimestamp( getParamIndex( parameterName ) );
	}


	public Object getObject( String parameterName ) throws SQLException
	{
		return getObject( getParamIndex( parameterName ) );
	}


	public java.math.BigDecimal getBigDecimal( String parameterName ) throws SQLException
	{
		return getBigDecimal( getParamIndex( parameterName ) );
	}


	public Object getObject( String parameterName, Map map ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getObject() not supported" );
	}


	public Ref getRef( String parameterName ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getRef() not supported" );
	}


	public Blob getBlob( String parameterName ) throws SQLException
	{
		return getBlob( getParamIndex( parameterName ) );
	}


	public Clob getClob( String parameterName ) throws SQLException
	{
		return getClob( getParamIndex( parameterName ) );
	}


	public Array getArray( String parameterName ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getArray() not supported" );
	}


	public Date getDate( String parameterName, Calendar cal ) throws SQLException
	{
		// The Calendar is ignored here too, as in the indexed Calendar getters.
		return getDate( getParamIndex( parameterName ) );
	}


	public java.sql.Time getTime( String parameterName, Calendar cal ) throws SQLException
	{
		return getTime( getParamIndex( parameterName ) );
	}


	public Timestamp getTimestamp( String parameterName, Calendar cal ) throws SQLException
	{
		return getTimestamp( getParamIndex( parameterName ) );
	}


	public java.net.URL getURL( String parameterName ) throws SQLException
	{
		throw new SQLException( "[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getURL() not supported" );
	}

	// JDBC 4
	public <T> T getObject( int p1, Class<T> p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	/**
	 * These JDBC 4 methods all throw SQLFeatureNotSupportedException and change no state.
	 */
	public <T> T getObject( String p1, Class<T> p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setAsciiStream( String p1, InputStream p2, long p3 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setAsciiStream( String p1, InputStream p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBinaryStream( String p1, InputStream p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBinaryStream( String p1, InputStream p2, long p3 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCharacterStream( String p1, Reader p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setCharacterStream( String p1, Reader p2, long p3 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public RowId getRowId( int p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public RowId getRowId( String p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setRowId( String p1, RowId p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNString( String p1, String p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNCharacterStream( String p1, Reader p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNCharacterStream( String p1, Reader p2, long p3 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNClob( String p1, Reader p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNClob( String p1, NClob p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setNClob( String p1, Reader p2, long p3 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setClob( String p1, Reader p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setClob( String p1, Reader p2, long p3 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setClob( String p1, Clob p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBlob( String p1, InputStream p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBlob( String p1, InputStream p2, long p3 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setBlob( String p1, Blob p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public NClob getNClob( String p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public NClob getNClob( int p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public void setSQLXML( String p1, SQLXML p2 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLXML getSQLXML( String p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public SQLXML getSQLXML( int p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getNString( String p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public String getNString( int p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getNCharacterStream( int p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getNCharacterStream( String p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getCharacterStream( String p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
	public Reader getCharacterStream( int p1 ) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}

/*
 * Implements JDBC stored-procedure calls on top of the prepared-statement base class. The
 * constructor strips a leading "? =" return-value marker from the SQL, registerOutParameter picks
 * a server type declaration for each slot, and execute binds the shared columns array and sends it
 * through executeRpc. After execution, the supported getters all go through getObject and
 * getValue, which decode the raw bytes in columns[i - 1] by the stored sqlType and record nullness
 * for wasNull. Names become indexes through a table loaded once from sp_sproc_columns, and the
 * named setters and registerOutParameter variants refuse to mix names and indexes on one
 * statement. executeBatch replays each saved parameter set through the same executeWith path.
 */
package com.seldabex.jturbo.driver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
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
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

public class JTurboCallableStatement extends JturboPreparedStatement implements CallableStatement
{
   /**
    * Set only by the constructor. When true, registerParameter passes the return-value flag for
    * index 1 instead of treating it as an ordinary parameter.
    */
   private boolean hasReturnValue = false;
   /**
    * Written only at the end of a successful getValue, so a getter that throws leaves the previous
    * null state in place for wasNull.
    */
   private boolean lastWasNull = false;
   /**
    * Null until the first lookup by name, then maps each name read from sp_sproc_columns to its
    * 0-based row ordinal.
    */
   private Hashtable parameterIndexes = null;

   public JTurboCallableStatement( Connection connection, com.seldabex.jturbo.tds.TdsConnection tds, String sql )
      throws SQLException
   {
      super( connection, tds, sql );

      // The test uses the trimmed text, but the skip loop below scans the untrimmed text from
      // position 0.
      if( sql.trim().startsWith( "?" ) ) {
         hasReturnValue = true;

         // skip the leading "? =" of the return value
         for( int i = 0; ; i++ ) {
            // Every leading space, '?' and '=' is skipped, so "? = sp_x ?, ?" leaves "sp_x ?, ?"
            // in this.sql.
            if( sql.charAt( i ) != ' '
             && sql.charAt( i ) != '?'
             && sql.charAt( i ) != '=' ) {
               // super already received the full text. Only the sql field loses the prefix, and
               // executeWith and loadParameterNames read that field.
               this.sql = sql.substring( i );
               break;
            }
         }
      }
   }

   public BigDecimal getBigDecimal( int i, int scale ) throws SQLException
   {
      // Decodes the parameter first, then hands the object and the requested scale to
      // CursorResultSet.toBigDecimal. A null parameter reaches that call as null.
      return CursorResultSet.toBigDecimal( getObject( i ), scale );
   }

   public boolean getBoolean( int i ) throws SQLException
   {
      // A null parameter yields false, but getObject has already set lastWasNull, so callers tell
      // a real false from NULL through wasNull. The conversion is keyed on the type stored for the
      // parameter.
      Object o = getObject( i );
      if( o == null )
         return false;
      return CursorResultSet.toBoolean( o, columns[ i - 1 ].sqlType );
   }

   public byte getByte( int i ) throws SQLException
   {
      // Narrowing cast of the long result: a stored 300 becomes (byte)44, and NULL becomes 0.
      return (byte)getLong( i );
   }

   public byte [] getBytes( int i ) throws SQLException
   {
      // Every failure, including the conversion error thrown just below, is rethrown as a new
      // SQLException that carries only the message. A parameter that decodes to a String or
      // Integer therefore fails here.
      try {
         Object o = getObject( i );
         if( o == null ) return null;
         else if( o instanceof byte[] ) return (byte[])o;
         else throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Cannot convert " + o.getClass().getName() + " to byte[]" );
      }
      catch( Exception e ) { throw new SQLException( e.getMessage() ); }
   }

   public Date getDate( int i ) throws SQLException
   {
      // Built from the timestamp's milliseconds, so any time-of-day part of that instant carries
      // over into the Date.
      Timestamp ts = getTimestamp( i );
      if( ts != null )
         return new Date( ts.getTime() );
      else
         return null;
   }

   public double getDouble( int i ) throws SQLException
   {
      // NULL yields 0d. wasNull distinguishes it from a real zero.
      Object o = getObject( i );
      if( o == null )
         return 0d;
      return CursorResultSet.toDouble( o, columns[ i - 1 ].sqlType );
   }

   public float getFloat( int i ) throws SQLException
   {
      // Cast from the double result, so precision beyond float is dropped.
      return (float)getDouble( i );
   }

   public int getInt( int i ) throws SQLException
   {
      // Cast from the long result: 4294967297L becomes 1.
      return (int)getLong( i );
   }

   public long getLong( int i ) throws SQLException
   {
      // NULL yields 0L. Otherwise CursorResultSet.toLong converts the decoded object using the
      // parameter's stored sqlType.
      Object o = getObject( i );
      if( o == null )
         return 0L;
      return CursorResultSet.toLong( o, columns[ i - 1 ].sqlType );
   }

   public Object getObject( int i ) throws SQLException
   {
      // Indexes are 1-based. columns[i - 1].sqlType is read here, before getValue's exception wrapping begins.
      return getValue( i, columns[ i - 1 ].sqlType );
   }

   /**
    * Picks a decoding by type, which is the registered sqlType, possibly rewritten by
    * registerParameter, and reads columns[parameterIndex - 1].value as a byte array. In every
    * decoding branch, a null or zero-length array means SQL NULL. Each branch yields a different
    * boxed class: String, Integer, Short, Long, Boolean, BigDecimal, Float, Double, Timestamp or
    * byte[].
    */
   private Object getValue( int parameterIndex, int type )
      throws SQLException
   {
      Object value = null;

      // Cast, parse and index errors raised inside the switch are wrapped into SQLException below,
      // while the driver's own SQLExceptions pass through unchanged.
      try {
         switch( type ) {
            // registerParameter stores -9 (Types.NVARCHAR) for CHAR and VARCHAR, and -10 for
            // LONGVARCHAR, when connection2.sql70 is set. Those out parameters therefore land here and decode as
            // two-byte characters.
            case -10:
            case -9:
            case -8://Unicode character data (nvarchar, ntext)
            {
               // These three type codes are decoded the same way, as pairs of bytes.
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               // A four-byte value gives a two-character String.
               value = bytesToString( bytes );
               break;
            }

            case Types.TINYINT://-6 unsigned byte
            {
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               // Masked to 0..255, so a stored 0xFF gives 255, not -1.
               value = new Integer( bytes[ 0 ] & 0xff );
               break;
            }

            case Types.BIT://-7
            {
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               // Only the first byte counts: any nonzero value is true.
               value = ( bytes[ 0 ] != 0 ? new Boolean( true ) : new Boolean( false ) );
               break;
            }

            case Types.NUMERIC://2
            case Types.DECIMAL://3
            {
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               // The bytes hold the number as text, one char per byte, so the bytes of "123.45"
               // give BigDecimal 123.45. Text that does not parse throws NumberFormatException,
               // which the catch below turns into SQLException.
               String numStr = new String( bytes, 0 );
               value = new BigDecimal( numStr );
               break;
            }

            case Types.VARBINARY://-3
            case Types.LONGVARBINARY://-4
            case Types.BINARY://-2
            {
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               // The array is returned as is, with no copy made here.
               value = bytes;
               break;
            }

            case Types.CHAR://1
            case Types.LONGVARCHAR://-1
            case Types.VARCHAR://12
            {
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;
               // Without connection2.useCharset, each byte maps straight to one char from 0 to 255.
               if( bytes == null || bytes.length < 1 )
                  value = null;
               else if( connection2.useCharset )
                  value = new String( bytes, connection2.charset );
               else
                  value = new String( bytes, 0 ) ;
               break;
            }

            case Types.INTEGER://4
            {
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               // The width of the array selects the decoding. Lengths other than 1, 2 or 4 leave
               // intValue at 0.
               int intValue = 0;

               // A single byte is sign-extended: 0xFF gives -1.
               if( bytes.length == 1 )
                  intValue = bytes[ 0 ];

               // Two bytes are little-endian and unsigned: {0x34, 0x12} gives 4660, and {0xFF,
               // 0xFF} gives 65535.
               if( bytes.length == 2 )
                  intValue = ( bytes[ 0 ] & 0x00FF ) | ( ( bytes[ 1 ] & 0x00FF ) << 8 );

               // Four bytes are little-endian: {0x01, 0x02, 0x00, 0x00} gives 513, and {0xFF,
               // 0xFF, 0xFF, 0xFF} gives -1.
               if( bytes.length == 4 )
                  intValue = ( bytes[ 0 ] & 0x000000FF ) | ( ( bytes[ 1 ] & 0x000000FF ) << 8 )
                           | ( ( bytes[ 2 ] & 0x000000FF ) << 16 ) | ( ( bytes[ 3 ] & 0x000000FF ) << 24 );

               value =  new Integer( intValue );
               break;
            }

            case Types.SMALLINT://5
            {
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               int intValue = 0;
               // The first two bytes are combined little-endian, then cast to short: {0xFF, 0xFF}
               // gives 65535, then -1.
               intValue = ( bytes[ 0 ] & 0x00FF ) | ( ( bytes[ 1 ] & 0x00FF ) << 8 );
               value =  new Short( (short)intValue );
               break;
            }

            case Types.BIGINT://-5
            {
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               // Unlike INTEGER and SMALLINT, BIGINT arrives as decimal text and is parsed.
               // Non-numeric text throws and is wrapped by the catch below.
               value = new Long( new String( bytes, 0 ) );
               break;
            }

            case Types.FLOAT://6
            case Types.REAL://7
            case Types.DOUBLE://8
            {
               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               // The byte count, not the registered JDBC type, chooses Float or Double, so a REAL
               // slot that returns 8 bytes yields a Double.
               switch( bytes.length ) {
                  case 4: value = new Float( Float.intBitsToFloat( readInt( bytes, 0 ) ) ); break;
                  case 8: value = new Double( Double.longBitsToDouble( readLong( bytes ) ) ); break;
                  default: throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Unexpected data received from database." );
               }

               break;
            }

            case Types.DATE://91
            case Types.TIME://92
            case Types.TIMESTAMP://93
            {
               // The JVM's default zone is read on every call, so changing it changes the decoded
               // instants.
               TimeZone tz = TimeZone.getDefault();
               long millis;

               byte [] bytes = (byte[])columns[ parameterIndex - 1 ].value;

               if( bytes == null || bytes.length < 1 ) {
                  value = null;
                  break;
               }

               // Two layouts are accepted, a 4-byte pair of shorts and an 8-byte pair of ints. Any
               // other length throws.
               switch( bytes.length ) {//SQL Server date format
                  case 4:
                  {
                     // The first short is a day count, and the second short, read at offset 2, is
                     // minutes.
                     millis = readShort( bytes, 0 );
                     //  days from 1/1/70
                     millis = ( millis - 25567 ) * 24 * 3600 * 1000;
                     // Trace: a day count of 25568 gives (25568 - 25567) * 86,400,000 = 86,400,000
                     // ms, and 90 minutes add 5,400,000 for a total of 91,800,000.
                     millis += (long)readShort( bytes, 2 ) * (long)( 60 * 1000 ); // time
                     // The zone's raw offset is subtracted, so with a +3,600,000 offset,
                     // 91,800,000 becomes 88,200,000.
                     millis = -tz.getRawOffset() + millis;
                     value = new Timestamp( millis );

                     // If the resulting instant falls in daylight time, one more hour is removed.
                     // The check uses the instant before that hour is taken off.
                     if( tz.inDaylightTime( (Timestamp) value ) )
                        ((Timestamp) value).setTime( millis - 3600000L );
                     break;
                  }

                  case 8:
                  {
                     // The first int is the day count. The second int, at offset 4, is a count of
                     // time units scaled below.
                     millis = readInt( bytes, 0 );
                     //  days from 1/1/70
                     millis = ( millis - 25567 ) * 24 * 3600 * 1000;
                     // Units are converted as value * 10 / 3 with integer division: 300 gives 1000
                     // ms, and 1 gives 3.
                     millis += readInt( bytes, 4 ) * 10 / 3;
                     millis = -tz.getRawOffset() + millis;
                     value = new Timestamp( millis );

                     if( tz.inDaylightTime( (Timestamp) value ) )
                        ((Timestamp) value).setTime( millis - 3600000L );
                     break;
                  }

                  default: throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Unexpected data received from database." );
               }

               break;
            }

            case Types.NULL://0
            case Types.OTHER://1111
               // These two codes, and any code not listed, end in SQLException naming the type
               // number.
               throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Not implemented (type is " + type + ")" );

            default: throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Internal error.  Unrecognized type " + type );
         }
      }
      catch( SQLException se ) { throw se; }
      catch( Exception e ) { throw new SQLException( e.toString() ); }

      // Reached only after a successful decode, so getters that throw never touch this flag.
      lastWasNull = value == null;
      return value;
   }

   // decodes two-byte little-endian characters
   private String bytesToString( byte [] buffer )
   {
      // Each pair of bytes is read low byte first: {0x41, 0x00} gives 'A'.
      StringBuffer sb = new StringBuffer( buffer.length / 2 );

      for( int i = 0; i < buffer.length; ) {
         int b1 = buffer[ i++ ] & 0x00FF;
         int b2 = buffer[ i++ ];
         b2 <<= 8;
         char c = (char)( b1 | b2 );
         sb.append( c );
      }

      return sb.toString();
   }

   public short getShort( int i ) throws SQLException
   {
      // Cast from the long result: 70000 becomes 4464.
      return (short)getLong( i );
   }

   public String getString( int i ) throws SQLException
   {
      // Any decoded class, or null, is turned into text by CursorResultSet.toText.
      return CursorResultSet.toText( getObject( i ) );
   }

   public Time getTime( int i ) throws SQLException
   {
      Timestamp ts = getTimestamp( i );
      if( ts != null ) return new Time( ts.getTime() );
      else return null;
   }

   public Timestamp getTimestamp( int i ) throws SQLException
   {
      // All date-like getters funnel through this conversion of the decoded object.
      return CursorResultSet.toTimestamp( getObject( i ) );
   }

   public void registerOutParameter( int parameterIndex, int sqlType )
      throws SQLException
   {
      // Setting indexedParamsUsed here makes the by-name methods throw, and namedParamsUsed set by
      // those methods makes this one throw. So one statement uses only one addressing style.
      if( namedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      indexedParamsUsed = true;

      // Scale 0 is passed, so a DECIMAL out parameter registered here is declared "numeric(28,
      // 0)".
      registerParameter( parameterIndex, null, sqlType, 0 );
   }

   public void registerOutParameter( int paramIndex, int sqlType, int scale )
      throws SQLException
   {
      if( namedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      indexedParamsUsed = true;
      // The scale reaches the declaration only for DECIMAL and NUMERIC, for example scale 4 gives
      // "numeric(28, 4)".
      registerParameter( paramIndex, null, sqlType, scale );
   }

   private void registerParameter( int parameterIndex, String parameterName, int sqlType, int scale )
      throws SQLException
   {
      // Stays empty for NULL and OTHER, which the check after the switch rejects as not supported.
      String dataType = "";

      switch( sqlType ) {
         case Types.BIGINT:       dataType = "bigint";        break;
         // With connection2.sql70 set, binary types are declared as 8000 bytes; otherwise they are declared as
         // 255.
         case Types.BINARY:       dataType = connection2.sql70 ? "varbinary(8000)" : "varbinary(255)"; break;
         case Types.BIT:          dataType = "bit";           break;
         case Types.CHAR:
         case Types.VARCHAR:
         {
            // The rewritten sqlType is what gets stored, so getValue later decodes these values as
            // two-byte characters instead of by charset.
            if( connection2.sql70 ) {
               dataType = "nvarchar(4000)";
               sqlType = Types.NVARCHAR;
            } else {
               dataType = "varchar(255)";
            }
            break;
         }
         case Types.DATE:
         case Types.TIME:
         case Types.TIMESTAMP:    dataType = "datetime";      break;
         case Types.DECIMAL:
         case Types.NUMERIC:      dataType = "numeric(28, " + scale + ")"; break;
         // DOUBLE and FLOAT both map to "float", while REAL keeps its own name.
         case Types.DOUBLE:       dataType = "float";         break;
         case Types.FLOAT:        dataType = "float";         break;
         case Types.REAL:         dataType = "real";          break;
         case Types.INTEGER:      dataType = "integer";       break;
         // LONGVARBINARY uses the same bounded declaration as BINARY and VARBINARY.
         case Types.LONGVARBINARY:dataType = connection2.sql70 ? "varbinary(8000)" : "varbinary(255)"; break;
         case Types.LONGVARCHAR:
         {
            if( connection2.sql70 ) {
               dataType = "ntext";
               // Type -10 falls into getValue's two-byte branch.
               sqlType = -10; // ntext
            } else {
               dataType = "text";
            }
            break;
         }
         // NULL and OTHER leave dataType empty and fail with "Not supported". Unlisted codes fail
         // earlier with "Not a recognized type".
         case Types.NULL:         break;
         case Types.OTHER:        break;
         case Types.SMALLINT:     dataType = "smallint";      break;
         case Types.TINYINT:      dataType = "tinyint";       break;
         case Types.VARBINARY:    dataType = connection2.sql70 ? "varbinary(8000)" : "varbinary(255)"; break;
         default: throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Not a recognized type " + sqlType );
      }

      if( dataType.equals( "" ) )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Not supported (type is " + sqlType + ")" );

      // Only index 1, and only when the call text began with "?", is flagged as the return value.
      // A null name takes the index-only declareParameter path, and a name takes setParameterMeta
      // so the name is kept.
      if( hasReturnValue && parameterIndex == 1 ) {
         if( parameterName == null )
            declareParameter( parameterIndex, sqlType, dataType, true, scale );
         else
            setParameterMeta( parameterIndex, parameterName, sqlType, dataType, true, scale );
      } else {
         if( parameterName == null )
            declareParameter( parameterIndex, sqlType, dataType, false, scale );
         else
            setParameterMeta( parameterIndex, parameterName, sqlType, dataType, false, scale );
      }
   }

   public boolean wasNull() throws SQLException
   {
      // Reflects the most recent successful decode by any getter, indexed or named, since all of
      // them route through getObject.
      return lastWasNull;
   }

   // Methods in the Statement interface that cannot be called from
   // a CallableStatement Object

   public boolean execute( String sql ) throws SQLException
   {
      // The three statement-text variants throw: the call text is fixed at construction.
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: execute( String sql ) cannot be called from a CallableStatement Object" );
   }

   public ResultSet executeQuery( String sql ) throws SQLException
   {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: executeQuery( String sql ) cannot be called from a CallableStatement Object" );
   }

   public int executeUpdate( String sql ) throws SQLException
   {
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: executeUpdate( String sql ) cannot be called from a CallableStatement Object" );
   }

   public boolean execute() throws SQLException
   {
      // A closed statement is refused before any state is changed.
      if( closed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: CallableStatement is closed" );

      // The update count is reset and earlier results are closed before the new call, so stale
      // results from a previous run are not read.
      lastUpdateCount = -1;
      closePendingResults();

      return executeWith( columns );
   }

   // helper method shared by execute() and executeBatch()
   private boolean executeWith( ColumnBuffer [] params )
      throws SQLException
   {
      try {
         // Parameters must be bound before executeRpc sends the stripped call text with them.
         ParameterBinder.bind( params );

         executeRpc( sql, params );
      } catch( SQLException e ) {
         // On failure, closePendingResults() runs again before the exception is rethrown.
         closePendingResults();
         throw e;
      }

      // The getters' cursor is reset only after a successful call. The return value is true
      // exactly when the call produced a result set.
      columnCursor = 0;
      return getResultSet() != null;
   }

   private int parameterIndex( String parameterName )
      throws SQLException
   {
      // The first named access may run a server query to fill the table.
      loadParameterNames();

      Integer boxedIndex = (Integer)parameterIndexes.get( parameterName );

      // The stored value is the 0-based row ordinal from loadParameterNames. Unknown names, and
      // names differing only in case, throw below.
      if( boxedIndex != null ) return boxedIndex.intValue();

      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: This is not a valid parameter name: " + parameterName );
   }

   private void loadParameterNames()
      throws SQLException
   {
      // Once the table exists the query never runs again, even if an earlier load failed partway.
      if( parameterIndexes != null ) return;

      try {
         // Assigned before the query runs, so a failed load leaves a non-null, partly filled table
         // that later calls accept without retrying.
         parameterIndexes = new Hashtable();

         String trimmedSql = sql.trim();
         // The procedure name is the text of sql before its first space. Without a space, substring
         // throws, and the exception surfaces as an SQLException.
         String procName = trimmedSql.substring( 0, trimmedSql.indexOf( ' ' ) );

         Statement stmt = connection2.createStatement();
         // Single quotes in the name and catalog are doubled to stay inside the string literals,
         // so o'x becomes o''x. String.valueOf turns a null catalog into the text "null".
         ResultSet rs = stmt.executeQuery( "exec sp_sproc_columns @ODBCVer=3, @procedure_name = '" + procName.replace( "'", "''" )
               + "', @procedure_qualifier ='" + String.valueOf( connection2.catalog ).replace( "'", "''" ) + "'" );

         // Ordinals follow row order from 0, keyed by the result's fourth column. The first row
         // maps to 0 and the second to 1. A repeated name keeps the later ordinal.
         int ordinal = 0;

         while( rs.next() )
            parameterIndexes.put( rs.getString( 4 ), new Integer( ordinal++ ) );
      } catch( Throwable e ) {
         // Any failure, including the substring error for text without a space, is rethrown as
         // SQLException carrying e.toString().
         throw new SQLException( e.toString() );
      }
   }

   public void addBatch( String sql ) throws SQLException
   {
      // Only parameter sets are batched. Extra statement text is refused.
      throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: batch can only be used to associate multiple sets of input parameter values with a single CallableStatement Object" );
   }

   public int [] executeBatch() throws SQLException
   {
      if( closed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: CallableStatement is closed" );

      // An empty batch is an error, not a no-op returning an empty array.
      if( batches.size() <= 0 )
         throw new BatchUpdateException( "[JTurbo 3.0 JDBC 3.0 Driver]: the batch is empty", null );

      // One update count per saved parameter set, in the order they were added.
      int [] rows = new int[ batches.size() ];

      try {
         for( int i = 0; i < batches.size(); i++ ) {
            lastUpdateCount = -1;
            // Each entry gets the same reset as execute before it runs.
            closePendingResults();

            // An entry that returns a result set aborts the batch with an empty counts array,
            // after the earlier entries have already run on the server.
            if( executeWith( (ColumnBuffer[])batches.elementAt( i ) ) ) {
               throw new BatchUpdateException( "[JTurbo 3.0 JDBC 3.0 Driver]: BatchUpdate cannot process Select statement", new int[ 0 ] );
            }

            // The count comes from the state executeWith left after this entry's call.
            rows[ i ] = getUpdateCount();
         }
      } finally {
         // The batch is cleared whether every entry succeeded or one threw, so a failed batch
         // cannot be retried from here.
         clearBatch();
      }

      return rows;
   }

   public BigDecimal getBigDecimal( int i ) throws SQLException
   {
      // Delegates with scale 0.
      return getBigDecimal( i, 0 );
   }

   public Object getObject( int i, Map map ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getObject(int i, Map map) not supported" ); }
   public Ref getRef( int i ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getRef() not supported" ); }
   /**
    * Blob and Clob both wrap the getBytes result, so a parameter that decodes to a String fails
    * here with the byte[] conversion error.
    */
   public Blob getBlob( int i ) throws SQLException { return new Lob( getBytes( i ) ); }
   public Clob getClob( int i ) throws SQLException { return new Lob( getBytes( i ) ); }
   public Array getArray( int i ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getArray() not supported" ); }
   public Date getDate( int i, Calendar cal ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getDate(int i, Calendar cal) not supported" ); }
   public Time getTime( int i, Calendar cal ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getTime(int i, Calendar cal) not supported" ); }
   public Timestamp getTimestamp( int i, Calendar cal ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getTimestamp(int i, Calendar cal) not supported" ); }
   public void registerOutParameter( int paramIndex, int sqlType, String typeName ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: registerOutParameter( int parameterIndex, int sqlType, String typeName ) is not supported" ); }
   /**
    * The name is resolved, possibly by a server query on first use, and passed on so that
    * registerParameter takes the setParameterMeta path. The scale is 0.
    */
   public void registerOutParameter( String parameterName, int sqlType ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      registerParameter( parameterIndex( parameterName ), parameterName, sqlType, 0 );
   }

   /**
    * Same as the two-argument form, but the scale reaches the numeric(28, scale) declaration.
    */
   public void registerOutParameter( String parameterName, int sqlType, int scale ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      registerParameter( parameterIndex( parameterName ), parameterName, sqlType, scale );
   }
   public void registerOutParameter( String parameterName, int sqlType, String typeName ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: registerOutParameter( String parameterName, int sqlType, String typeName ) is not supported" ); }
   public URL getURL( int parameterIndex ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getURL( int parameterIndex ) not supported" ); }
   public void setURL( String parameterName, URL x ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setURL( String parameterName, java.net.URL x ) not supported" ); }
   /**
    * Sends null for the resolved slot with the caller's sqlType.
    */
   public void setNull( String parameterName, int sqlType ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      setValue( parameterIndex( parameterName ), parameterName, null, sqlType );
   }

   public void setBoolean( String parameterName, boolean x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      // Boxed as Boolean and tagged BIT.
      setValue( parameterIndex( parameterName ), parameterName, new Boolean( x ), Types.BIT );
   }

   public void setByte( String parameterName, byte x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      // The byte is widened with its sign, so -1 is stored as Integer -1 under TINYINT.
      setValue( parameterIndex( parameterName ), parameterName, new Integer( x ), Types.TINYINT );
   }

   public void setShort( String parameterName, short x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      setValue( parameterIndex( parameterName ), parameterName, new Short( x ), Types.SMALLINT );
   }

   public void setInt( String parameterName, int x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      setValue( parameterIndex( parameterName ), parameterName, new Integer( x ), Types.INTEGER );
   }

   public void setLong( String parameterName, long x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      setValue( parameterIndex( parameterName ), parameterName, new Long( x ), Types.BIGINT );
   }

   public void setFloat( String parameterName, float x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      // Float values are tagged REAL, while double values below use DOUBLE.
      setValue( parameterIndex( parameterName ), parameterName, new Float( x ), Types.REAL );
   }

   public void setDouble( String parameterName, double x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      setValue( parameterIndex( parameterName ), parameterName, new Double( x ), Types.DOUBLE );
   }

   public void setBigDecimal( String parameterName, BigDecimal x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      // Tagged NUMERIC. A null BigDecimal is passed on as null.
      setValue( parameterIndex( parameterName ), parameterName, x, Types.NUMERIC );
   }

   public void setString( String parameterName, String x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      // The indexed setString fills the slot first, then the name is written onto that columns
      // entry, so the order of these two steps matters.
      int parameterIndex = parameterIndex( parameterName );
      setString( parameterIndex, x );
      columns[ parameterIndex - 1 ].name = parameterName;
   }

   public void setBytes( String parameterName, byte[] x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      int parameterIndex = parameterIndex( parameterName );

      // Null goes out as a VARBINARY null. Up to 255 bytes are VARBINARY, and 256 or more are
      // LONGVARBINARY.
      if( x == null ) {
         setValue( parameterIndex, parameterName, null, Types.VARBINARY );
         return;
      }

      if( x.length <= 255 ) {
         setValue( parameterIndex, parameterName, x, Types.VARBINARY );
         return;
      }

      setValue( parameterIndex, parameterName, x, Types.LONGVARBINARY );
   }

   public void setDate( String parameterName, Date x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      // Date values keep the DATE tag.
      setValue( parameterIndex( parameterName ), parameterName, x, Types.DATE );
   }

   public void setTime( String parameterName, Time x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      // Time values are tagged TIMESTAMP, the same tag as setTimestamp.
      setValue( parameterIndex( parameterName ), parameterName, x, Types.TIMESTAMP );
   }

   public void setTimestamp( String parameterName, Timestamp x ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      setValue( parameterIndex( parameterName ), parameterName, x, Types.TIMESTAMP );
   }

   public void setAsciiStream( String parameterName, InputStream x, int length ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      int parameterIndex = parameterIndex( parameterName );
      // The index-based stream setter stores the value, then the name is attached to the same
      // slot.
      setStreamValue( parameterIndex, x, length );
      columns[ parameterIndex - 1 ].name = parameterName;
   }

   public void setBinaryStream( String parameterName, InputStream x, int length ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      int parameterIndex = parameterIndex( parameterName );

      // The array has the full declared length before reading. A negative length fails here,
      // outside the try.
      byte [] bytes = new byte[ length ];
      try {
         int read = 0;
         while( read < length ) {
            // Loops because a single read may return fewer bytes than requested.
            int n = x.read( bytes, read, length - read );
            // At end of stream the loop stops, and the unread tail stays zero. A length of 10 with
            // 6 bytes available sends 6 bytes plus 4 zeros.
            if( n < 0 ) break;
            read += n;
         }
      }
      catch( Exception e ) {
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: Failed to read the InputStream. " + e.getMessage() );
      }
      // Always LONGVARBINARY, whatever the size, unlike setBytes.
      setValue( parameterIndex, parameterName, bytes, Types.LONGVARBINARY );
   }

   /**
    * None of the named setObject forms are implemented.
    */
   public void setObject( String parameterName, Object x, int targetSqlType, int scale ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setObject( String parameterName, Object x, int targetSqlType, int scale ) not supported" ); }
   public void setObject( String parameterName, Object x, int targetSqlType ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setObject( String parameterName, Object x, int targetSqlType ) not supported" ); }
   public void setObject( String parameterName, Object x ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setObject( String parameterName, Object x ) not supported" ); }

   public void setCharacterStream( String parameterName, Reader reader, int length ) throws SQLException
   {
      if( indexedParamsUsed )
         throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: cannot set CallableStatement parameters using indexes and names" );
      namedParamsUsed = true;
      try {
         // Extra capacity leaves room for doubled quotes without an early resize.
         StringBuffer sb = new StringBuffer( length + 16 );
         char ch;

         for( int i = 0; i < length; i++ ) {
            // Exactly length chars are read, one call each.
            ch = (char)reader.read();
            sb.append( ch );
            // Every single quote is doubled, so it's becomes it''s before storage.
            if( ch == '\'' ) sb.append( '\'' );
         }

         // Passes through the named setString, which repeats the addressing checks and attaches
         // the name.
         setString( parameterName, new String( sb ) );
      } catch( Exception e ) {
         throw new SQLException( e.getMessage() );
      }
   }

   public void setDate( String parameterName, Date x, Calendar cal ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setDate( String parameterName, java.sql.Date x, Calendar cal ) not supported" ); }
   public void setTime( String parameterName, Time x, Calendar cal ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setTime( String parameterName, java.sql.Time x, Calendar cal ) not supported" ); }
   public void setTimestamp( String parameterName, Timestamp x, Calendar cal ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setTimestamp( String parameterName, java.sql.Timestamp x, Calendar cal ) not supported" ); }
   public void setNull( int paramIndex, int sqlType, String typeName ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setNull( int paramIndex, int sqlType, String typeName ) not supported" ); }
   public void setNull( String parameterName, int sqlType, String typeName ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: setNull( String parameterName, int sqlType, String typeName ) not supported" ); }
   /**
    * The named getters resolve the index and delegate. They neither check nor set the addressing
    * flags, so they work after indexed registration too.
    */
   public String getString( String parameterName ) throws SQLException { return getString( parameterIndex( parameterName ) ); }
   public boolean getBoolean( String parameterName ) throws SQLException { return getBoolean( parameterIndex( parameterName ) ); }
   public byte getByte( String parameterName ) throws SQLException { return getByte( parameterIndex( parameterName ) ); }
   public short getShort( String parameterName ) throws SQLException { return getShort( parameterIndex( parameterName ) ); }
   public int getInt( String parameterName ) throws SQLException { return getInt( parameterIndex( parameterName ) ); }
   public long getLong( String parameterName ) throws SQLException { return getLong( parameterIndex( parameterName ) ); }
   public float getFloat( String parameterName ) throws SQLException { return getFloat( parameterIndex( parameterName ) ); }
   public double getDouble( String parameterName ) throws SQLException { return getDouble( parameterIndex( parameterName ) ); }
   public byte[] getBytes( String parameterName ) throws SQLException { return getBytes( parameterIndex( parameterName ) ); }
   public Date getDate( String parameterName ) throws SQLException { return getDate( parameterIndex( parameterName ) ); }
   public Time getTime( String parameterName ) throws SQLException { return getTime( parameterIndex( parameterName ) ); }
   public Timestamp getTimestamp( String parameterName ) throws SQLException { return getTimestamp( parameterIndex( parameterName ) ); }
   public Object getObject( String parameterName ) throws SQLException { return getObject( parameterIndex( parameterName ) ); }
   public BigDecimal getBigDecimal( String parameterName ) throws SQLException { return getBigDecimal( parameterIndex( parameterName ) ); }
   public Object getObject( String parameterName, Map map ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getObject() not supported" ); }
   public Ref getRef( String parameterName ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getRef() not supported" ); }
   /**
    * The Blob and Clob lookups by name share the getBytes conversion.
    */
   public Blob getBlob( String parameterName ) throws SQLException { return getBlob( parameterIndex( parameterName ) ); }
   public Clob getClob( String parameterName ) throws SQLException { return getClob( parameterIndex( parameterName ) ); }
   public Array getArray( String parameterName ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getArray() not supported" ); }
   public Date getDate( String parameterName, Calendar cal ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getDate() not supported" ); }
   public Time getTime( String parameterName, Calendar cal ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getTime() not supported" ); }
   public Timestamp getTimestamp( String parameterName, Calendar cal ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getTimestamp() not supported" ); }
   public URL getURL( String parameterName ) throws SQLException { throw new SQLException( "[JTurbo 3.0 JDBC 3.0 Driver]: getURL() not supported" ); }

   // -------------------------- JDBC 4 ----------------------------

   public java.sql.RowId getRowId( int i ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   /**
    * The JDBC 4 additions throw SQLFeatureNotSupportedException, while the older unsupported
    * methods throw a plain SQLException with a message.
    */
   public java.sql.RowId getRowId( String parameterName ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setRowId( String parameterName, java.sql.RowId x ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setNString( String parameterName, String value ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setNCharacterStream( String parameterName, Reader value, long length ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setNClob( String parameterName, java.sql.NClob value ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setClob( String parameterName, Reader reader, long length ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setBlob( String parameterName, InputStream inputStream, long length ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setNClob( String parameterName, Reader reader, long length ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public java.sql.NClob getNClob( int i ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public java.sql.NClob getNClob( String parameterName ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setSQLXML( String parameterName, java.sql.SQLXML xmlObject ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public java.sql.SQLXML getSQLXML( int i ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public java.sql.SQLXML getSQLXML( String parameterName ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public String getNString( int i ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public String getNString( String parameterName ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public Reader getNCharacterStream( int i ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public Reader getNCharacterStream( String parameterName ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public Reader getCharacterStream( int i ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public Reader getCharacterStream( String parameterName ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setBlob( String parameterName, Blob x ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setClob( String parameterName, Clob x ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setAsciiStream( String parameterName, InputStream x, long length ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setBinaryStream( String parameterName, InputStream x, long length ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setCharacterStream( String parameterName, Reader reader, long length ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setAsciiStream( String parameterName, InputStream x ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setBinaryStream( String parameterName, InputStream x ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setCharacterStream( String parameterName, Reader reader ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setNCharacterStream( String parameterName, Reader value ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setClob( String parameterName, Reader reader ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setBlob( String parameterName, InputStream inputStream ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public void setNClob( String parameterName, Reader reader ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   /**
    * Typed getObject is unsupported for both index and name.
    */
   public <T> T getObject( int i, Class<T> type ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
   public <T> T getObject( String parameterName, Class<T> type ) throws SQLException { throw new java.sql.SQLFeatureNotSupportedException(); }
}

package com.seldabex.jturbo.rowset;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

import javax.sql.RowSetInternal;
import javax.sql.RowSetReader;

////////////////////////////////////////////////////////////////////////////////
// WebRowSetReaderImpl
//
// This class is a reference implementation of the RowSetReader interface. 
// A JTurbo disconnected rowset uses the reader to populate itself with
// data from servlet.
// 
////////////////////////////////////////////////////////////////////////////////

public class WebRowSetReaderImpl implements RowSetReader, Serializable
{
   /**
    * Replaces the rowset's contents from the servlet's reply. The current rowset is closed before
    * the required properties are checked, so a missing property still leaves it closed.
    */
   public void readData(RowSetInternal rsi) throws SQLException
   {
      WebRowSet rowset = (WebRowSet) rsi;

      // Close any currently opened rowset.
      rowset.close();

      // Go no further if any of these properties are not set.
      if (rowset.getCommand() == null) {
         throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: No command set. Please set a command using setCommand().");
      }
      if (rowset.getServletURL() == null) {
         throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: No servlet URL set. Please set a servlet URL using setServletURL().");
      }
      if (rowset.getUrl() == null) {
         throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: No URL set. Please set a URL using setUrl().");
      }
      if (rowset.getUsername() == null) {
         throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: No username set. Please set a username using setUsername().");
      }
      if (rowset.getPassword() == null) {
         throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: No password set. Please set a password using setPassword().");
      }

      try
      {
         // The command string must be the first element. Input parameters are appended after it,
         // in parameter order.
         Vector<Object> commands = new Vector<Object>();
         commands.addElement(rowset.getCommand());
         CommandXMLWriter cWriter = new CommandXMLWriter(commands);

         // Add any input parameters onto the command end of the vector.
         setInputParams(rsi.getParams(), commands);

         // Send the request to the servlet.
         String rsp = rowset.doIO(cWriter.writeToXMLString(), true);

         // Get the rowset data.
         ResultSetXMLReader xmlReader = new ResultSetXMLReader();
         if (xmlReader.readXMLString(rsp) <= 0)
            throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: The servlet's reply could not be read.");

         // Load the rowset with the resultset metadata and tabular data.
         rowset.populate(xmlReader.getJTMetaData(), xmlReader.getRowSet());
      }
      catch (SQLException sqlexception)
      {
         // SQLExceptions pass through unchanged. Only other exceptions are wrapped, with the
         // driver prefix added to their message.
         throw(sqlexception);
      }
      catch (Exception e)
      {
         // Log the error.
         e.printStackTrace();
         throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.toString());
      }
   }

   ////////////////////////////////////////////////////////////////////////////////
   // setInputParams
   //
   // This method adds the input parameters to the command vector.
   //
   ////////////////////////////////////////////////////////////////////////////////
   private void setInputParams(Object[] params, Vector<Object> commands) throws SQLException
   {
      // Parameter indexes sent to the servlet are 1-based, so element j becomes index j+1.
      for (int j=0; j<params.length; j++)
      {
         int arrayLen = 0;
         try {
            // Array.getLength throws IllegalArgumentException for a non-array. That is how plain
            // values are told apart from the typed arrays handled below.
            arrayLen = Array.getLength(params[j]);
         } catch (IllegalArgumentException e) {
            // Not an array: plain value without an explicit type (-99).
            Param p = new Param((j+1), -99, params[j]);
            commands.addElement(p);
            continue;
         }

         // byte[] is an array but not an Object[], so it must be caught here before the Object[]
         // cast below. Arrays of up to 255 bytes get type -3, and longer ones get -4.
         if (params[j] instanceof byte[])
         {
            Param p;
            if (((byte[])params[j]).length <= 255) {
               p = new Param((j+1), java.sql.Types.VARBINARY, params[j]);
            }
            else {
               p = new Param((j+1), java.sql.Types.LONGVARBINARY, params[j]);
            }
            commands.addElement(p);
         }
         else
         {
            Object[] elemArray = (Object[]) params[j];

            if (arrayLen == 2)
            {
               // The two-element form is {value, Integer type}. A null value is sent with its
               // declared type.
               if (elemArray[0] == null)
               {
                  Param p = new Param((j+1), ((Integer)elemArray[1]).intValue(), null);
                  commands.addElement(p);
               }
               else if (elemArray[0] instanceof Date ||
                   elemArray[0] instanceof Time ||
                   elemArray[0] instanceof Timestamp)
               {
                  if (elemArray[1] instanceof Calendar)
                  {
                     // The calendar is not applied, as in the driver's own setDate, setTime and
                     // setTimestamp with a Calendar.
                     Param p = new Param((j+1), -99, elemArray[0]);
                     commands.addElement(p);
                  }
                  else if (elemArray[1] instanceof Integer)
                  {
                     Param p = new Param((j+1), ((Integer)elemArray[1]).intValue(), elemArray[0]);
                     commands.addElement(p);
                  }
                  else
                  {
                     throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unknown data type");
                  }
               }
               else if (elemArray[0] instanceof Reader)
               {
                  // For a Reader, the second element is the character count to read. The chars are
                  // sent as one string with type -1. Reading stops at the count or at the stream's end,
                  // and a read failure is reported.
                  int length = ((Integer)elemArray[1]).intValue();
                  char[] c = new char[length];
                  Reader reader = (Reader) elemArray[0];
                  int n = 0, r;
                  try {
                     while (n < length && (r = reader.read(c, n, length - n)) > 0) n += r;
                  } catch (Exception e) {
                     throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.toString());
                  }
                  c = java.util.Arrays.copyOf(c, n);
                  Param p = new Param((j+1), java.sql.Types.LONGVARCHAR, new String(c));
                  commands.addElement(p);
               }
               else if (elemArray[1] instanceof Integer)
               {
                  Param p = new Param((j+1), ((Integer)elemArray[1]).intValue(), elemArray[0]);
                  commands.addElement(p);
               }
               else
               {
                  throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unknown data type");
               }
            }
            else if (arrayLen == 3)
            {
               // The three-element form is {value, Integer type, Integer kind}. For an
               // InputStream, the kind must be 0 or 1. Otherwise the parameter is rejected before
               // any type check.
               if (elemArray[0] instanceof InputStream)
               {
                  // Only stream kinds 0 and 1 are accepted.
                  switch (((Integer)elemArray[2]).intValue()) {
                     case 0:
                     case 1:
                        break;
                     default:
                        throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unknown data type");
                  }
                  // Here the second element is the stream's length. The stream is read up to it and
                  // sent as ASCII text with type -1 for kind 0, or as bytes with type -4 for kind 1.
                  byte[] b = new byte[((Integer)elemArray[1]).intValue()];
                  int n = 0, r;
                  try {
                     while (n < b.length && (r = ((InputStream)elemArray[0]).read(b, n, b.length - n)) > 0) n += r;
                  } catch (Exception e) {
                     throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.toString());
                  }
                  b = java.util.Arrays.copyOf(b, n);
                  if (((Integer)elemArray[2]).intValue() == 0)
                     commands.addElement(new Param((j+1), java.sql.Types.LONGVARCHAR, new String(b, java.nio.charset.StandardCharsets.US_ASCII)));
                  else
                     commands.addElement(new Param((j+1), java.sql.Types.LONGVARBINARY, b));
                  continue;
               }
               
               if (elemArray[1] instanceof Integer &&
                   elemArray[2] instanceof Integer)
               {
                  Param p = new Param((j+1), ((Integer)elemArray[1]).intValue(), elemArray[0]);
                  commands.addElement(p);
               }
               else
               {
                  throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unknown data type");
               }
            }
         }
      }
   }

}

package com.seldabex.jturbo.rowset;

import java.io.IOException;
import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.RowSetInternal;
import javax.sql.RowSetWriter;

////////////////////////////////////////////////////////////////////////////////
// WebRowSetWriterImpl
//
// This class is a reference implementation of the RowSetWriter interface. 
// A JTurbo disconnected rowset uses the writer to write data to a servlet.
// 
////////////////////////////////////////////////////////////////////////////////

public class WebRowSetWriterImpl implements RowSetWriter, Serializable
{
   private boolean firstTime = true;
   private String updString;
   private String delString;
   private String insString;
   private String selString;
   private Object[] params;
   private ResultSetMetaData metaData;
   private int columnCount;

   /**
    * Collects one command batch for every updated, deleted or inserted row, then sends it to the
    * servlet in a single request.
    */
   public boolean writeData(RowSetInternal rsi) throws SQLException
   {
      Vector<Object> commands = new Vector<Object>();
      boolean doRollback = false;
      WebRowSet rowset = (WebRowSet) rsi;

      // Perform initialization doings for the first time through.
      if (firstTime)
      {
         // The SQL templates are built once from the metadata seen on the first call. Later calls
         // reuse them.
         initialize(rowset);
         firstTime = false;
      }

      // With no columns, nothing is sent and true is returned.
      if (columnCount < 1) return true;

      rowset.beforeFirst();

      while (rowset.next())
      {
         // One row can add several commands, because the three flags are tested independently.
         if (rowset.rowUpdated()) {
            updateRow(rowset, commands);
         }

         if (rowset.rowDeleted()) {
            deleteRow(rowset, commands);
         }

         if (rowset.rowInserted())
         {
            // For inserts, the SQL string is added here. For updates and deletes, the helper
            // methods add it themselves. Either way, each SQL string precedes its Params.
            commands.addElement(insString);
            insertRow(rowset, commands);
         }
      }
      
      try
      {
         // Write the data to the servlet.
         CommandXMLWriter cWriter = new CommandXMLWriter(commands);
         rowset.doIO(cWriter.writeToXMLString(), false);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: " + e.toString());
      }

      // Only a write that the servlet took clears the flags; after a refused one the updates stay pending.
      // Clearing the updated flag stops the next writeData from sending the same update again.
      rowset.beforeFirst();
      while (rowset.next())
      {
         if (rowset.rowUpdated())
            rowset.clearRowUpdated();
      }

      return doRollback;

   }

   /**
    * The table name comes from the rowset if set. Otherwise it comes from column 1's metadata, so
    * all columns are assumed to belong to that table. Example: schema "HR" and table "EMP" give
    * "HR.EMP".
    */
   private void initialize(BaseCachedRowSet rowset) throws SQLException
   {
      metaData = rowset.getMetaData();
      columnCount = metaData.getColumnCount();

      if (columnCount < 1) return;

      // Try to get the table name from the RowSet.
      String tableName = rowset.getTableName();

      if (tableName == null)
      {
         // We do not know the table name, so
         // we need to do some JDBC metadata magic.
         String schemaName = metaData.getSchemaName(1);

         if (schemaName == null)
         {
            schemaName = "";
         }
         else if (schemaName.length() > 0)
         {
            // We know the schema name, prepend it to the table name.
            schemaName += ".";
         }

         tableName = metaData.getTableName(1);  // ResultSetMetaData columns are 1-based

         if (tableName == null || tableName.length() == 0)
         {
            throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: Unable to find the table name. Please set the table name on RowSet.");
         }

         tableName = schemaName + tableName;
      }

      metaData.getCatalogName(1);

      // For columns A and B this builds "UPDATE T SET A = ? , B = ? ".
      updString = "UPDATE " + tableName + " ";
      updString += "SET ";

      for(int j=1; j <= columnCount; j++) {
         updString += metaData.getColumnName(j) + " = ? ";

         if (j < metaData.getColumnCount()) {
            updString += ", ";
         }
      }

      delString = "DELETE FROM " + tableName + " ";
      // For columns A and B this builds "INSERT INTO T (A, B) VALUES (?, ?)".
      insString = "INSERT INTO " + tableName + " ";
      insString += "(";

      for(int j=1; j <= columnCount; j++) {
         insString += metaData.getColumnName(j);

         if (j < metaData.getColumnCount()) {
            insString += ", ";
         }
         else {
            insString += ") VALUES (";
         }
      }

      for(int k=1; k <= columnCount; k++) {
         insString += "?";

         if (k < columnCount) {
            insString += ", ";
         }
         else {
            insString += ")";
         }
      }

      selString = "SELECT ";

      for (int i=1; i <= columnCount; i++) {
         selString += metaData.getColumnName(i);

         if (i < metaData.getColumnCount()) {
            selString += ", ";
         }
         else {
            selString += " ";
         }
      }

      selString += "FROM " + tableName + " ";

      // One slot per column. createWhereClause fills it with the original row's values.
      params = new Object[columnCount];
   }

   private boolean updateRow(BaseCachedRowSet rowset, Vector<Object> commands) throws SQLException
   {
      boolean doRollback = false;
      // The original row is read through its own ResultSet, so next() is needed to move onto that
      // row.
      ResultSet origSet = rowset.getOriginalRow();
      origSet.next();

      try
      {
         // This must run before the Params are built, because it fills params with the original
         // values.
         String updateWhere = createWhereClause(origSet);
         String s = new String(updString);
         s += updateWhere;
         commands.addElement(s);

         int k;
         // Non-null values are sent with -99. Nulls carry the column's declared type instead.
         for (k=0; k<columnCount; k++) {
            Object paramValue = rowset.getObject(k+1);
            Param p = null;

            if (paramValue != null) {
               // we _know_ what the datatype is for this object
               p = new Param((k+1), -99, paramValue);
               commands.addElement(p);
            }
            else {
               // we do know the datatype.
               p = new Param((k+1), rowset.getMetaData().getColumnType(k+1), null);
               commands.addElement(p);
            }
         }

         // Parameters for the WHERE clause follow the SET parameters; a null column is matched
         // by IS NULL and takes none.
         int n = k;
         for (int j=k; j<(columnCount+k); j++)
         {
            Object paramValue = params[j-k];
            Param p = null;

            if (paramValue != null) {
               // we _know_ what the datatype is for this object
               p = new Param((++n), -99, paramValue);
               commands.addElement(p);
            }
         }
      } // try
      catch (SQLException sqlexception) { throw(sqlexception); }

      return doRollback;
   }

   private boolean deleteRow(BaseCachedRowSet rowset, Vector<Object> commands) throws SQLException
   {
      boolean doRollback = false;

      ResultSet resultset = rowset.getOriginalRow();
      resultset.next();
      String deleteWhere = createWhereClause(resultset);
      String s = delString + deleteWhere;
      commands.addElement(s);

      // There is one Param per non-null column, taken from the original row's values that
      // createWhereClause stored.
      int n = 0;
      for (int j=0; j<columnCount; j++) {
         if (params[j] == null) continue;
         Param p = new Param((++n), -99, params[j]);
         commands.addElement(p);
      }

      return doRollback;
   }

   private boolean insertRow(BaseCachedRowSet rowset, Vector<Object> commands) throws SQLException
   {
      boolean doRollback = false;

      try
      {
         for (int i=1; i <= rowset.getMetaData().getColumnCount(); i++) {
            Object value = rowset.getObject(i);

            if (value != null) {
               Param p = new Param(i, -99, value);
               commands.addElement(p);
            }
            else {
               Param p = new Param(i, rowset.getMetaData().getColumnType(i), null);
               commands.addElement(p);
            }
         }
      } // try
      catch (SQLException e) { }

      return doRollback;
   }

   /**
    * With the catalog at the start and separator ".", "CAT" and "T" give "CAT.T". Otherwise the
    * catalog goes after the table. An empty catalog name leaves just the table name.
    */
   private String createTableName(DatabaseMetaData dbmd, String catalogName, String tableName) throws SQLException
   {
      //
      // Attempt to build an absolute tableName from the catalog and table names,
      // placing the catalog where the DatabaseMetaData says it belongs.
      //
      String absoluteTableName = new String();

      if (dbmd.isCatalogAtStart())
      {
         if (catalogName.length() > 0)
         {
            absoluteTableName += catalogName + dbmd.getCatalogSeparator();
         }

         absoluteTableName += tableName;
      }
      else
      {
         absoluteTableName += tableName;

         if (catalogName.length() > 0)
         {
            absoluteTableName += dbmd.getCatalogSeparator() + catalogName;
         }
      }

      return absoluteTableName;

   }

   private String createWhereClause(ResultSet resultset) throws SQLException
   {
      if (columnCount <= 0) return "";

      StringBuffer whereClause = new StringBuffer();
      whereClause.append("WHERE ");

      for (int i=0; i<columnCount; i++)
      {
         if (i > 0)
         {
            whereClause.append("AND ");
         }

         whereClause.append(metaData.getColumnName(i+1));
         // wasNull refers to the last getObject, so it must be checked right after reading the
         // same column.
         params[i] = resultset.getObject(i+1);  // jdbc actually has 1 based column lists :-(

         if (resultset.wasNull()) {
            // A null column gets IS NULL with no placeholder. For columns A and B with B null, the
            // result is "WHERE A = ? AND B IS NULL ".
            whereClause.append(" IS NULL ");
         }
         else {
            whereClause.append(" = ? ");
         }
      }

      return whereClause.toString();
   }

}

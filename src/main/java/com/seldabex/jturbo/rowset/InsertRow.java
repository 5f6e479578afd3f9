package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

import javax.sql.RowSetMetaData;

/**
 * Values of a row being inserted. dirtySet marks the columns given a value on insert, and the
 * public methods take 1-based column numbers.
 */
class InsertRow implements BaseRow, Serializable, Cloneable
{
   public InsertRow(int columnCount)
   {
      this.virginData = new Object[columnCount];
      this.dirtySet = new BitSet(columnCount);

      this.columnCount = columnCount;
   }

   /**
    * An unassigned column throws. A column explicitly set to null returns null.
    */
   public Object getColumnObject(int columnIndex)
      throws SQLException
   {
      if (this.dirtySet.get(columnIndex - 1)) {
          return this.virginData[columnIndex - 1];
       } else {
          throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: No value found in this column");
       }
   }

   /**
    * Returns the internal array itself. Writes through it bypass dirty tracking.
    */
   public Object[] getOriginalRow() {
      return this.virginData;
   }

   /**
    * Only unassigned columns are checked against nullability, so an explicit null passes. Returns
    * true or throws, never false.
    */
   public boolean isOkayToInsert(RowSetMetaData meta)
      throws SQLException
   {
      boolean alternateFlow = BaseCachedRowSet.alternateFlow;
      boolean skipBoundCheck = alternateFlow;
      boolean rc = true;

      // with the shared flag set, the first pass skips the bound check and the loop never returns
      for (int loopcount = 0; ; ++loopcount)
      {
         boolean colDirty;
         if (!skipBoundCheck && loopcount >= this.columnCount) {
            colDirty = true;
            if (!alternateFlow) {
               return rc;
            }
         } else {
            colDirty = this.dirtySet.get(loopcount);
         }
         if (!colDirty && meta.isNullable(loopcount + 1) == RowSetMetaData.columnNoNulls) {
            throw new SQLException(new StringBuffer().append("[JTurbo 3.0 JDBC 3.0 Driver]: The column ").append(meta.getColumnName(loopcount + 1)).append(" cannot be assigned null").toString());
         }
         skipBoundCheck = false;
      }
   }

   /**
    * With original set the value is stored but not marked. The column still counts as unassigned for
    * getColumnObject and isOkayToInsert.
    */
   public void setColumnObject(int columnIndex, Object value, boolean original)
   {
      this.virginData[columnIndex - 1] = value;
      if (!original)
         this.dirtySet.set(columnIndex - 1);
   }

   private Object[] virginData;
   private BitSet dirtySet;
   private int columnCount;
}

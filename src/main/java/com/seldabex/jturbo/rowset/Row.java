package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

class Row implements BaseRow, Serializable, Cloneable
{
   public Row(int columnCount)
   {
      this.virginData = new Object[columnCount];
      this.dirtyData = new Object[columnCount];
      this.dirtySet = new BitSet(columnCount);
      this.dirty = false;
   }

   public Row(int columnCount, Object[] originalRow)
   {
      boolean alternateFlow = BaseCachedRowSet.alternateFlow;
      this.virginData = new Object[columnCount];

      // with the shared flag set, the first pass skips the bound check and the loop never returns
      boolean checkBound = !alternateFlow;
      for (int column = 0; ; ++column)
      {
         if (checkBound && column >= columnCount) {
            this.dirtyData = new Object[columnCount];
            this.dirtySet = new BitSet(columnCount);
            this.dirty = false;
            if (!alternateFlow) {
               return;
            }
         } else {
            this.virginData[column] = originalRow[column];
         }
         checkBound = true;
      }
   }

   public Object[] getOriginalRow()
   {
      return this.virginData;
   }

   public void clearDeleted()
   {
      this.deleted = false;
   }

   public void clearUpdated()
   {
      boolean alternateFlow = BaseCachedRowSet.alternateFlow;
      this.updated = false;
      boolean checkBound = !alternateFlow;
      for (int loopcount = 0; ; ++loopcount)
      {
         if (checkBound && loopcount >= this.dirtyData.length) {
            if (!alternateFlow) {
               return;
            }
         } else {
            this.dirtyData[loopcount] = null;
            this.dirtySet.clear(loopcount);
         }
         checkBound = true;
      }
   }

   private boolean isColumnDirty(int columnIndex)
   {
      return this.dirtySet.get(columnIndex - 1);
   }

   public Object getColumnObject(int columnIndex)
      throws SQLException
   {
      if (isColumnDirty(columnIndex)) {
         return this.dirtyData[(columnIndex - 1)];
      }
      return this.virginData[(columnIndex - 1)];
   }

   public boolean getDeleted()
   {
      return this.deleted;
   }

   public boolean getInserted()
   {
      return this.inserted;
   }

   public boolean getUpdated()
   {
      return this.updated;
   }

   private void setColumnDirty(int index)
   {
      this.dirtySet.set(index);
   }

   public void setColumnObject(int columnIndex, Object value, boolean isUpdate)
   {
      if (!isUpdate) {
         this.virginData[(columnIndex - 1)] = value;
         if (!BaseCachedRowSet.alternateFlow) {
            return;
         }
      }
      this.dirtyData[(columnIndex - 1)] = value;
      setColumnDirty(columnIndex - 1);
   }

   public void setDeleted()
   {
      this.deleted = true;
      this.dirty = true;
   }

   public void setInserted()
   {
      this.inserted = true;
      this.dirty = true;
   }

   public void setUpdated()
   {
      boolean alternateFlow = BaseCachedRowSet.alternateFlow;

      boolean checkBound = !alternateFlow;
      for (int loopcount = 1; ; ++loopcount)
      {
         if (checkBound && loopcount > this.virginData.length) {
            if (!alternateFlow) {
               return;
            }
         } else if (isColumnDirty(loopcount)) {
            this.updated = true;
            this.dirty = true;
            return;
         }
         checkBound = true;
      }
   }

   private boolean deleted;
   private boolean dirty;
   private boolean inserted;
   private boolean updated;
   private Object[] virginData;
   private Object[] dirtyData;
   private BitSet dirtySet;
}

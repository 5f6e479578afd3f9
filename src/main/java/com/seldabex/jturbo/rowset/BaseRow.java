package com.seldabex.jturbo.rowset;

import java.sql.SQLException;

/**
 * A cached row as BaseCachedRowSet reads and writes it: Row for a fetched row, InsertRow for the
 * insert row. Column numbers are 1-based; isUpdate is the row set's flag, true on a fetched row.
 */
interface BaseRow
{
   Object getColumnObject(int columnIndex) throws SQLException;

   void setColumnObject(int columnIndex, Object value, boolean isUpdate);

   Object[] getOriginalRow();
}

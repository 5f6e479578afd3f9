package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

import javax.sql.RowSetMetaData;

/**
 * Values of a row being inserted. dirtySet marks the columns given a value on insert, and the
 * public methods take 1-based column numbers.
 */
class InsertRow implements BaseRow,Serializable,Cloneable
{
  private Object[] virginData;
  private BitSet dirtySet;
  private int columnCount;

  public InsertRow(int colCount)
  {
    virginData = new Object[colCount];
    dirtySet = new BitSet(colCount);
    columnCount = colCount;
  }

  /**
   * An unassigned column throws. A column explicitly set to null returns null.
   */
  public Object getColumnObject(int columnIndex) throws SQLException
  {
    if (!dirtySet.get(columnIndex-1))
    {
      throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: No value found in this column");
    }

    return virginData[columnIndex-1];
  }

  /**
   * Returns the internal array itself. Writes through it bypass dirty tracking.
   */
  public Object[] getOriginalRow()
  {
    return virginData;
  }

  /**
   * Only unassigned columns are checked against nullability, so an explicit null passes. Returns
   * true or throws, never false.
   */
  public boolean isOkayToInsert(RowSetMetaData metaData) throws SQLException
  {
    for (int i=0;i<columnCount;i++)
    {
      if (!dirtySet.get(i)) // inserted value is null
      { // insert row is not OK if non-nullable column is left null
        if (metaData.isNullable(i+1)==RowSetMetaData.columnNoNulls)
        {
          throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: The column " + metaData.getColumnName(i+1) + " cannot be assigned null");
        }
      }
    }

    return true;
  }

  /**
   * With isUpdate the value is stored but not marked. The column still counts as unassigned for
   * getColumnObject and isOkayToInsert.
   */
  public void setColumnObject(int columnIndex, Object obj, boolean isUpdate)
  {
    virginData[columnIndex-1] = obj;
    if (!isUpdate) // only set dirty bit if doing an insert
    {
      dirtySet.set(columnIndex-1);
    }
  }

}

package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.BitSet;

import javax.sql.RowSetMetaData;

class InsertRow implements BaseRow, Serializable, Cloneable
{
	private Object[] virginData;
	private BitSet dirtySet;
	private int columnCount;

	public InsertRow(int columnCount)
	{
		this.virginData = new Object[columnCount];
		this.dirtySet = new BitSet(columnCount);
		this.columnCount = columnCount;
	}

	public Object getColumnObject(int columnIndex)
		throws SQLException
	{
		if ( !this.dirtySet.get(columnIndex - 1) )
			throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: No value found in this column");
		
		return this.virginData[columnIndex - 1];
	}

	public Object[] getOriginalRow()
	{
		return this.virginData;
	}

	public boolean isOkayToInsert(RowSetMetaData md)
		throws SQLException
	{
		for ( int i = 0; i < this.columnCount; i++ ) {
			if (!this.dirtySet.get(i) && md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls)
				throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The column " + md.getColumnName(i + 1) + " cannot be assigned null");
		}

		return true;
	}
	
	public void setColumnObject(int columnIndex, Object newVal, boolean flush)
	{
		virginData[columnIndex - 1] = newVal;
		
		if ( !flush )
			dirtySet.set(columnIndex - 1);
	}
}

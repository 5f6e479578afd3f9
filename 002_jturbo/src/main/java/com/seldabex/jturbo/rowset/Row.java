package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

class Row implements BaseRow, Serializable, Cloneable
{
	private Object[] virginData;
	private Object[] dirtyData;
	private BitSet dirtySet;

	private boolean dirty;
	private boolean deleted;
	private boolean inserted;
	private boolean updated;

	public Row(int columnCount)
	{
		virginData = new Object[columnCount];
		dirtyData = new Object[columnCount];
		dirtySet = new BitSet(columnCount);
		dirty = false;
	}

	public Row(int columnCount,Object[] vals)
	{
		virginData = new Object[columnCount];
		for(int j=0; j<columnCount; j++)
		{
			virginData[j] = (Object)vals[j];
		}
		dirtyData = new Object[columnCount];
		dirtySet = new BitSet(columnCount);
		dirty = false;
	}

	public Object[] getOriginalRow()
	{
		return virginData;
	}

	public void clearDeleted()
	{
		deleted = false;
	}

	public void clearUpdated()
	{
		updated = false;
		for(int i=0; i<dirtyData.length; i++)
		{
			dirtyData[i] = null;
			dirtySet.clear(i);
		}
	}

	private boolean isColumnDirty(int i)
	{
		return dirtySet.get(i-1);
	}

	public Object getColumnObject(int i) throws SQLException
	{
		if(isColumnDirty(i))
		{
			return dirtyData[i-1];
		}
		return virginData[i-1];
	}

	public boolean getDeleted()
	{
		return deleted;
	}

	public boolean getInserted()
	{
		return inserted;
	}

	public boolean getUpdated()
	{
		return updated;
	}

	private void setColumnDirty(int i)
	{
		dirtySet.set(i);
	}

	public void setColumnObject(int i,Object obj, boolean b)
	{
		if (!b) {
			virginData[i - 1] = obj;
		} else {
			dirtyData[i - 1] = obj;
			setColumnDirty(i - 1);
		}
	}

	public void setDeleted() {
		deleted = true;
		dirty = true;
	}

	public void setInserted() {
		inserted = true;
		dirty = true;
	}

	public void setUpdated() {
		for (int i = 1; i <= virginData.length; i++) {
			if (isColumnDirty(i)) {
				updated = true;
				dirty = true;
				return;
			}
		}
	}
}

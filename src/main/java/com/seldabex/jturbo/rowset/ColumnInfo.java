package com.seldabex.jturbo.rowset;

import java.io.Serializable;

/**
 * Holds one column's metadata as plain package-private fields. They stay at Java defaults (null,
 * 0, false) until assigned.
 */
class ColumnInfo
   implements Serializable, Cloneable
{
   public ColumnInfo()
   {
   }

   String catalogName;
   String schemaName;
   String tableName;
   String name;
   String label;
   String typeName;
   int displaySize;
   int nullable;
   int precision;
   int scale;
   int type;
   boolean autoIncrement;
   boolean caseSensitive;
   boolean currency;
   boolean searchable;
   boolean signed;
}

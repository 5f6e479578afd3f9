package com.seldabex.jturbo.rowset;

import java.io.Serializable;

/**
 * Holds one column's metadata as plain package-private fields. They stay at Java defaults (null,
 * 0, false) until assigned.
 */
class ColumnInfo implements Serializable, Cloneable
{
  String catalogName;
  String tableName;
  String schemaName;
  int columnDisplaySize;
  String columnLabel;
  String columnName;
  int columnType;
  String columnTypeName;
  boolean autoIncrement;
  boolean caseSensitive;
  boolean currency;
  int nullable;
  boolean signed;
  boolean searchable;
  int columnPrecision;
  int columnScale;

  public ColumnInfo()
  {
  }


}

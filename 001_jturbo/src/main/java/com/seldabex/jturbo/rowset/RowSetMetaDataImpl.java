package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.RowSetMetaData;

public class RowSetMetaDataImpl implements RowSetMetaData, Serializable {
	private int columnCount;
	private ColumnInfo[] columnInfo = new ColumnInfo[0];

	public void setAutoIncrement(int columnIndex, boolean value) throws SQLException { columnInfo[columnIndex-1].autoIncrement = value; }
	public void setCaseSensitive(int columnIndex, boolean value) throws SQLException { columnInfo[columnIndex-1].caseSensitive = value; }
	public void setCatalogName(int columnIndex, String catalogName) throws SQLException { columnInfo[columnIndex-1].catalogName = catalogName; }
	
	public void setColumnCount(int i) throws SQLException {
		this.columnCount = i;
		this.columnInfo = new ColumnInfo[i];
		for ( int x = 0; x < i; x++ ) columnInfo[x] = new ColumnInfo();			
	}

	public void setColumnDisplaySize(int columnIndex, int size) throws SQLException { columnInfo[columnIndex-1].displaySize = size; }
	public void setColumnLabel(int columnIndex, String label) throws SQLException { columnInfo[columnIndex-1].label = label; }
	public void setColumnName(int columnIndex, String name) throws SQLException { columnInfo[columnIndex-1].name = name; }
	public void setColumnType(int columnIndex, int value) throws SQLException { columnInfo[columnIndex-1].type = value; }
	public void setColumnTypeName(int columnIndex, String value) throws SQLException { columnInfo[columnIndex-1].typeName = value; }
	public void setCurrency(int columnIndex, boolean value) throws SQLException { columnInfo[columnIndex-1].currency = value; }
	public void setNullable(int columnIndex, int value) throws SQLException { columnInfo[columnIndex-1].nullable = value; }
	public void setPrecision(int columnIndex, int value) throws SQLException { columnInfo[columnIndex-1].precision = value; }
	public void setScale(int columnIndex, int value) throws SQLException { columnInfo[columnIndex-1].scale = value; }
	public void setSchemaName(int columnIndex, String schemaName) throws SQLException { columnInfo[columnIndex-1].schemaName = schemaName; }
	public void setSearchable(int columnIndex, boolean value) throws SQLException { columnInfo[columnIndex-1].searchable = value; }
	public void setSigned(int columnIndex, boolean value) throws SQLException { columnInfo[columnIndex-1].signed = value; }

	public void setTableName( int columnIndex, String tableName) throws SQLException
	{ 
        if ( tableName != null ) columnInfo[columnIndex-1].tableName = tableName;
        else columnInfo[columnIndex-1].tableName = "";
	}

	public String getCatalogName(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].catalogName;
	}


	public String getColumnClassName(int columnIndex) throws SQLException {

		switch ( getColumnType(columnIndex) ) {
		 case Types.BIGINT:
	         return "java.lang.Long";
	     case Types.BINARY:
	     case Types.VARBINARY:
	     case Types.LONGVARBINARY:
	         return "[B";
	     case Types.BIT:
	         return "java.lang.Boolean";
	     case Types.CHAR:
	     case Types.VARCHAR:
	     case Types.LONGVARCHAR:
	         return "java.lang.String";
	     case Types.INTEGER:
	         return "java.lang.Integer";
	     case Types.SMALLINT:
	         return "java.lang.Short";
	     case Types.TINYINT:
	         return "java.lang.Byte";
	     case Types.DECIMAL:
	     case Types.NUMERIC:
	         return "java.math.BigDecimal";
	     case Types.DATE:
	         return "java.sql.Date";
	     case Types.TIME:
	         return "java.sql.Time";
	     case Types.TIMESTAMP:
	         return "java.sql.Timestamp";
	     case Types.REAL:
	     	return "java.lang.Float";
	     case Types.FLOAT:
	     case Types.DOUBLE:
	     	return "java.lang.Double";
	     case Types.BLOB:
	         return "java.sql.Blob";
	     case Types.CLOB:
	         return "java.sql.Clob";
	     case Types.ARRAY:
	         return "java.sql.Array";
	     case Types.STRUCT:
	         return "java.sql.Struct";
	     case Types.REF:
	         return "java.sql.Ref";
		}

		throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: getColumnClassName() was passed an unknown data type: " + getColumnType(columnIndex));
	}


	public int getColumnCount() throws SQLException {
		return this.columnCount;
	}

	public int getColumnDisplaySize(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].displaySize;
	}

	public String getColumnLabel(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].label;
	}

	public String getColumnName(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].name;
	}

	public int getColumnType(int columnIndex) throws SQLException {
        int type = getColumnInternalType(columnIndex);

        // Map internal type codes to standard JDBC types.
        switch ( type ) {
            case -11:
                return Types.CHAR;
            case -10:
                return Types.LONGVARCHAR;
            case -9:
                return Types.VARCHAR;
            case -8:
                return Types.CHAR;
            default:
                return type;
        }
    }

	public int getColumnInternalType(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].type;
	}

	public String getColumnTypeName(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].typeName;
	}

	public int getPrecision(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].precision;
	}

	public int getScale(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].scale;
	}

	public String getSchemaName(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].schemaName;
	}

	public String getTableName(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].tableName;
	}

	public boolean isAutoIncrement(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].autoIncrement;
	}

	public boolean isCaseSensitive(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].caseSensitive;
	}

	public boolean isCurrency(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].currency;
	}

	public boolean isDefinitelyWritable(int columnIndex) throws SQLException {
		return false;
	}

	public int isNullable(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].nullable;
	}

	public boolean isReadOnly(int columnIndex) throws SQLException {
		return false;
	}

	public boolean isSearchable(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].searchable;
	}

	public boolean isSigned(int columnIndex) throws SQLException {
		return columnInfo[columnIndex-1].signed;
	}

	public boolean isWritable(int columnIndex) throws SQLException {
		return true;
	}
}

package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.RowSetMetaData;

public class RowSetMetaDataImpl implements RowSetMetaData, Serializable {

	// the metadata of each column
	private ColumnInfo[] columnInfo = new ColumnInfo[0];

	// caches the number of columns in the RowSet
	private int columnCount;

	public void setAutoIncrement(int index, boolean isAutoIncrement) throws SQLException {
		columnInfo[index - 1].autoIncrement = isAutoIncrement;
	}

	public void setCaseSensitive(int index, boolean isCaseSensitive) throws SQLException {
		columnInfo[index - 1].caseSensitive = isCaseSensitive;
	}

	public void setCatalogName(int index, String catalogName) throws SQLException {
		columnInfo[index - 1].catalogName = catalogName;
	}

	public void setColumnCount(int count) throws SQLException {
		columnCount = count;
		columnInfo = new ColumnInfo[columnCount];
		for (int j = 0; j < columnCount; j++) {
			columnInfo[j] = new ColumnInfo();
		}
	}

	public void setColumnDisplaySize(int index, int columnDisplaySize) throws SQLException {
		columnInfo[index - 1].columnDisplaySize = columnDisplaySize;
	}

	public void setColumnLabel(int index, String columnLabel) throws SQLException {
		columnInfo[index - 1].columnLabel = columnLabel;
	}

	public void setColumnName(int index, String columnName) throws SQLException {
		columnInfo[index - 1].columnName = columnName;
	}

	public void setColumnType(int index, int columnType) throws SQLException {
		columnInfo[index - 1].columnType = columnType;
	}

	public void setColumnTypeName(int index, String columnTypeName) throws SQLException {
		columnInfo[index - 1].columnTypeName = columnTypeName;
	}

	public void setCurrency(int index, boolean isCurrency) throws SQLException {
		columnInfo[index - 1].currency = isCurrency;
	}

	public void setNullable(int index, int isNullable) throws SQLException {
		columnInfo[index - 1].nullable = isNullable;
	}

	public void setPrecision(int index, int columnPrecision) throws SQLException {
		columnInfo[index - 1].columnPrecision = columnPrecision;
	}

	public void setScale(int index, int columnScale) throws SQLException {
		columnInfo[index - 1].columnScale = columnScale;
	}

	public void setSchemaName(int index, String schemaName) throws SQLException {
		columnInfo[index - 1].schemaName = schemaName;
	}

	public void setSearchable(int index, boolean isSearchable) throws SQLException {
		columnInfo[index - 1].searchable = isSearchable;
	}

	public void setSigned(int index, boolean isSigned) throws SQLException {
		columnInfo[index - 1].signed = isSigned;
	}

	public void setTableName(int index, String tableName) throws SQLException {
		if (tableName != null) {
			columnInfo[index - 1].tableName = tableName;
		} else {
			columnInfo[index-1].tableName = "";
		}
	}

	public String getCatalogName(int index) throws SQLException {
		return (columnInfo[index - 1].catalogName);
	}

	// columns are numbered from 1 rather than offset 0
	public String getColumnClassName(int index) throws SQLException {

		switch (getColumnType(index)) {
		case Types.BIT:
			return "java.lang.Boolean";
		case Types.TINYINT:
			return "java.lang.Byte";
		case Types.BIGINT:
			return "java.lang.Long";
		case Types.LONGVARBINARY:
			// fall-through
		case Types.VARBINARY:
			// fall-through
		case Types.BINARY:
			return "[B";
		case Types.LONGVARCHAR:
			// fall-through
		case Types.CHAR:
			// fall-through
		case Types.VARCHAR:
			return "java.lang.String";
		case Types.NUMERIC:
			// fall-through
		case Types.DECIMAL:
			return "java.math.BigDecimal";
		case Types.INTEGER:
			return "java.lang.Integer";
		case Types.SMALLINT:
			return "java.lang.Short";
		case Types.FLOAT:
			// fall-through
		case Types.DOUBLE:
			return "java.lang.Double";
		case Types.REAL:
			return "java.lang.Float";
		case Types.DATE:
			return "java.sql.Date";
		case Types.TIME:
			return "java.sql.Time";
		case Types.TIMESTAMP:
			return "java.sql.Timestamp";
		case Types.STRUCT :
			return "java.lang.Struct";
		case Types.ARRAY :
			return "java.lang.Array";
		case Types.BLOB :
			return "java.lang.Blob";
		case Types.CLOB :
			return "java.lang.Clob";
		case Types.REF :
			return "java.lang.Ref";
		// The following java.sql.Types types are not handled:
		// OTHER,DATALINK, JAVA_OBJECT, DISTINCT
		default:
			throw new SQLException("[JTurbo 3.0b6 JDBC 3.0 Driver]: getColumnClassName() was passed an unknown data type: "+ getColumnType(index));
		}
	}

	public int getColumnCount() throws SQLException {
		return columnCount;
	}

	public int getColumnDisplaySize(int index) throws SQLException {
		return columnInfo[index - 1].columnDisplaySize;
	}

	public String getColumnLabel(int index) throws SQLException {
		return columnInfo[index - 1].columnLabel;
	}

	public String getColumnName(int index) throws SQLException {
		return columnInfo[index - 1].columnName;
	}

	// adjust JTurbo internal types to those defined by
	// java.sql.Types
	public int getColumnType(int index) throws SQLException {
		int type = getColumnInternalType(index);
		switch (type) {
		case -11:
			return Types.CHAR;
		case -10:
			return Types.LONGVARCHAR;
		case -9:
			return Types.VARCHAR;
		case -8:
			return Types.CHAR;
		default :
			return type;
		}
	}

	public int getColumnInternalType(int index) throws SQLException {
		return columnInfo[index-1].columnType;
	}

	public String getColumnTypeName(int index) throws SQLException {
		return columnInfo[index - 1].columnTypeName;
	}

	public int getPrecision(int index) throws SQLException {
		return columnInfo[index - 1].columnPrecision;
	}

	public int getScale(int index) throws SQLException {
		return columnInfo[index - 1].columnScale;
	}

	public String getSchemaName(int index) throws SQLException {
		return columnInfo[index - 1].schemaName;
	}

	public String getTableName(int index) throws SQLException {
		return columnInfo[index - 1].tableName;
	}

	public boolean isAutoIncrement(int index) throws SQLException {
		return columnInfo[index - 1].autoIncrement;
	}

	public boolean isCaseSensitive(int index) throws SQLException {
		return columnInfo[index - 1].caseSensitive;
	}

	public boolean isCurrency(int index) throws SQLException {
		return columnInfo[index - 1].currency;
	}

	public boolean isDefinitelyWritable(int index) throws SQLException {
		return false;
	}

	public int isNullable(int index) throws SQLException {
		return columnInfo[index - 1].nullable;
	}

	public boolean isReadOnly(int index) throws SQLException {
		return false;
	}

	public boolean isSearchable(int index) throws SQLException {
		return columnInfo[index - 1].searchable;
	}

	public boolean isSigned(int index) throws SQLException {
		return columnInfo[index - 1].signed;
	}

	public boolean isWritable(int index) throws SQLException {
		return true;
	}
}

package com.seldabex.jturbo.driver;

import java.sql.Types;

/**
 * A temporary procedure made for a PreparedStatement when the "sp" property is true:
 * "create proc #JTn @P1 type, ... as sql", each ? of the SQL becoming the next parameter. The
 * connection finds it again by its SQL (matches); its key is the SQL with the parameter types.
 */
public class CachedStatement {

    private static int lastNumber = 0;
    private String sql;
    private String procName;
    private String[] types;

    public CachedStatement(String sql, ColumnBuffer[] params, boolean sql70, int serverVersion) {
        this.sql = sql;
        synchronized (CachedStatement.class) {
            procName = "#JT" + (++lastNumber);
        }
        types = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            types[i] = typeOf(params[i], sql70, serverVersion);
        }
    }

    public String getProcName() {
        return procName;
    }

    public boolean matches(String sql) {
        return this.sql.equals(sql);
    }

    public String getKey() {
        StringBuffer key = new StringBuffer(sql);
        for (int i = 0; i < types.length; i++) {
            key.append('|').append(types[i]);
        }
        return key.toString();
    }

    public String getCreateSql() {
        StringBuffer buf = new StringBuffer("create proc ").append(procName);
        for (int i = 0; i < types.length; i++) {
            buf.append(i == 0 ? " @P" : ", @P").append(i + 1).append(' ').append(types[i]);
        }
        buf.append(" as ");
        // a ? inside a quoted string is not a parameter
        char[] chars = sql.toCharArray();
        int start = 0;
        int n = 0;
        int marker;
        while ((marker = JturboPreparedStatement.indexOfOutsideQuotes(chars, '?', start)) >= 0) {
            buf.append(sql.substring(start, marker)).append("@P").append(++n);
            start = marker + 1;
        }
        return buf.append(sql.substring(start)).toString();
    }

    /**
     * The server type declared for a parameter, from the JDBC type its value was set with (as
     * ParameterizedCallStatement declares its parameters).
     */
    private static String typeOf(ColumnBuffer param, boolean sql70, int serverVersion) {
        switch (param.sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "bit";
            case Types.TINYINT:
                return "tinyint";
            case Types.SMALLINT:
                return "smallint";
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.BIGINT:
                return "numeric(" + (serverVersion < 8 ? 28 : 38) + ","
                    + (param.sqlType == Types.BIGINT ? 0 : param.scale) + ")";
            case Types.REAL:
                return "real";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "float";
            case Types.BINARY:
            case Types.VARBINARY:
                return sql70 ? "varbinary(8000)" : "varbinary(255)";
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "image";
            case Types.LONGVARCHAR:
            case -10:
            case Types.CLOB:
                return sql70 ? "ntext" : "text";
            case -11:
            case Types.CHAR:
            case Types.VARCHAR:
            case -8:
            case Types.NVARCHAR:
                return sql70 ? "nvarchar(4000)" : "varchar(255)";
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "datetime";
            default:
                return "int";
        }
    }
}

package com.seldabex.jturbo.driver;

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
            case -7:
            case 16:
                return "bit";
            case -6:
                return "tinyint";
            case 5:
                return "smallint";
            case 2:
            case 3:
            case -5:
                return "numeric(" + (serverVersion < 8 ? 28 : 38) + ","
                    + (param.sqlType == -5 ? 0 : param.scale) + ")";
            case 7:
                return "real";
            case 6:
            case 8:
                return "float";
            case -2:
            case -3:
                return sql70 ? "varbinary(8000)" : "varbinary(255)";
            case -4:
            case 2004:
                return "image";
            case -1:
            case -10:
            case 2005:
                return sql70 ? "ntext" : "text";
            case -11:
            case 1:
            case 12:
            case -8:
            case -9:
                return sql70 ? "nvarchar(4000)" : "varchar(255)";
            case 91:
            case 92:
            case 93:
                return "datetime";
            default:
                return "int";
        }
    }
}

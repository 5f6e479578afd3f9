/*
 * Serves JDBC metadata for the driver's own Connection, whose fields it reads directly. Capability
 * questions get literal answers, except for the few that ask the connection. Catalog questions go
 * through callProcedure, which builds a call escape with one placeholder per argument, binds the
 * arguments by position and executes it. It then renames the result's columns in place through the
 * JDBC_NAMES and SIZE_NAMES lookup strings. Questions with no procedure behind them use query, or
 * emptyResult for a row-less result with the expected column names. Most JDBC 4 additions throw
 * SQLFeatureNotSupportedException.
 */
package com.seldabex.jturbo.driver;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The connection's DatabaseMetaData. Fixed answers are those of a SQL Server 7/2000 class server
 * and of this driver; the result set methods run the server's catalog procedures through a
 * CallableStatement with the arguments as parameters and return their result sets under JDBC's
 * column names.
 */
public class JTurboDatabaseMetaData implements java.sql.DatabaseMetaData {

   /**
    * This is the driver's Connection class, not java.sql.Connection. Its url, properties,
    * serverName and server version fields are read here without any call.
    */
   private Connection connection;

   public JTurboDatabaseMetaData(Connection connection) {
      this.connection = connection;
   }

   /**
    * Runs "{call name(?,...)}" with one parameter per argument: Integer as int, anything else as
    * a string (null as NULL).
    */
   private ResultSet callProcedure(String name, Object[] args) throws SQLException {
      // For example, "sp_pkeys" with three arguments builds "{call sp_pkeys(?,?,?)}", and
      // "sp_databases" with none builds "{call sp_databases}" with no parentheses.
      StringBuffer sb = new StringBuffer("{call ").append(name);
      for (int i = 0; i < args.length; i++) {
         sb.append(i == 0 ? "(?" : ",?");
      }
      sb.append(args.length > 0 ? ")}" : "}");
      CallableStatement cs = connection.prepareCall(sb.toString());
      for (int i = 0; i < args.length; i++) {
         // Every caller passes only String, Integer or null. The String cast in the else branch
         // therefore holds, and null goes through setString.
         if (args[i] instanceof Integer) {
            cs.setInt(i + 1, ((Integer) args[i]).intValue());
         } else {
            cs.setString(i + 1, (String) args[i]);
         }
      }
      // Arguments are bound by position, so each caller lists them in the procedure's parameter
      // order, not in the JDBC method's order.
      ResultSet rs = cs.executeQuery();
      // Only sp_columns and sp_special_columns get the size renames. Results of other procedures
      // keep PRECISION, LENGTH, SCALE and RADIX under those names.
      String map = JDBC_NAMES + (name.equals("sp_columns") || name.equals("sp_special_columns") ? SIZE_NAMES : "");
      // The cast assumes executeQuery returns a CursorResultSet. Writing into its metaData.names
      // array renames the columns in the very result set that is returned, so getString by label
      // sees the JDBC names.
      String[] names = ((CursorResultSet) rs).metaData.names;
      for (int i = 0; i < names.length; i++) {
         // Searching for the comma-wrapped ",NAME=" matches only a whole column name, so OWNER
         // could never match inside TABLE_OWNER. Unmatched names stay as they are.
         int at = map.indexOf("," + names[i] + "=");
         if (at >= 0) {
            // The new name runs from the '=' to the next comma. For a column named TABLE_OWNER,
            // that is the text between "TABLE_OWNER=" and the following comma, "TABLE_SCHEM". This
            // is why every pair in both strings must end with a comma.
            names[i] = map.substring(map.indexOf('=', at) + 1, map.indexOf(',', at + 1));
         }
      }
      return rs;
   }

   // The procedures' ODBC column names and JDBC's names for them
   private static final String JDBC_NAMES = ",TABLE_QUALIFIER=TABLE_CAT,TABLE_OWNER=TABLE_SCHEM,"
      + "PKTABLE_QUALIFIER=PKTABLE_CAT,PKTABLE_OWNER=PKTABLE_SCHEM,FKTABLE_QUALIFIER=FKTABLE_CAT,"
      + "FKTABLE_OWNER=FKTABLE_SCHEM,PROCEDURE_QUALIFIER=PROCEDURE_CAT,PROCEDURE_OWNER=PROCEDURE_SCHEM,"
      + "SEQ_IN_INDEX=ORDINAL_POSITION,COLLATION=ASC_OR_DESC,MONEY=FIXED_PREC_SCALE,DATABASE_NAME=TABLE_CAT,";
   /**
    * It is appended straight after JDBC_NAMES, whose trailing comma becomes the leading comma of
    * PRECISION's entry.
    */
   private static final String SIZE_NAMES = "PRECISION=COLUMN_SIZE,LENGTH=BUFFER_LENGTH,SCALE=DECIMAL_DIGITS,RADIX=NUM_PREC_RADIX,";

   /**
    * Each call creates a new Statement on the connection for plain SQL that needs no parameters.
    */
   private ResultSet query(String sql) throws SQLException {
      return connection.createStatement().executeQuery(sql);
   }

   /** An empty result set with the given columns. */
   private ResultSet emptyResult(String columns) throws SQLException {
      // For the columns "A,B" this builds "select null A, null B where 1=0". That gives the named
      // columns and never a row.
      StringBuffer sb = new StringBuffer("select ");
      java.util.StringTokenizer st = new java.util.StringTokenizer(columns, ",");
      while (st.hasMoreTokens()) {
         sb.append("null ").append(st.nextToken()).append(st.hasMoreTokens() ? ", " : " where 1=0");
      }
      return query(sb.toString());
   }

   /**
    * Passed as the last argument to sp_sproc_columns, sp_columns, sp_special_columns and
    * sp_datatype_info. Being an Integer, it is bound with setInt.
    */
   private static final Integer ODBC_VER = new Integer(3);

   public boolean allProceduresAreCallable() throws SQLException { return true; }
   public boolean allTablesAreSelectable() throws SQLException { return true; }
   /**
    * The URL the connection stores, returned as it is.
    */
   public String getURL() throws SQLException { return connection.url; }
   /**
    * Comes from the connection's properties, so it is null when no user property was given.
    */
   public String getUserName() throws SQLException { return connection.properties.getProperty("user"); }
   public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
   public boolean nullsAreSortedHigh() throws SQLException { return false; }
   /**
    * Of the four null-ordering answers, only this one is true.
    */
   public boolean nullsAreSortedLow() throws SQLException { return true; }
   public boolean nullsAreSortedAtStart() throws SQLException { return false; }
   public boolean nullsAreSortedAtEnd() throws SQLException { return false; }

   // The server's name and version as it gave them at login
   public String getDatabaseProductName() throws SQLException { return connection.serverName; }

   /**
    * Joins the three version numbers the connection holds. For example, 8, 0 and 194 give
    * "8.0.194".
    */
   public String getDatabaseProductVersion() throws SQLException {
      return connection.serverVersion + "." + connection.serverMinorVersion + "." + connection.serverRevision;
   }

   public String getDriverName() throws SQLException { return "JTurbo JDBC 3.0 Driver"; }
   public String getDriverVersion() throws SQLException { return "3.0.2p11"; }
   /**
    * Both numbers come from DriverVersion, currently 3 and 0, so they stay in step with its
    * getters.
    */
   public int getDriverMajorVersion() { return DriverVersion.getMajor(); }
   public int getDriverMinorVersion() { return DriverVersion.getMinor(); }
   public boolean usesLocalFiles() throws SQLException { return false; }
   public boolean usesLocalFilePerTable() throws SQLException { return false; }
   public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
   public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
   public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
   public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
   public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
   public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
   public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
   public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }

   // The session runs with quoted_identifier on
   public String getIdentifierQuoteString() throws SQLException { return "\""; }

   public String getSQLKeywords() throws SQLException {
      return "BACKUP,BREAK,BROWSE,BULK,CHECKPOINT,CLUSTERED,COMPUTE,CONTAINS,CONTAINSTABLE,DATABASE,"
         + "DBCC,DENY,DISK,DISTRIBUTED,DUMMY,DUMP,ERRLVL,EXIT,FILE,FILLFACTOR,FREETEXT,FREETEXTTABLE,"
         + "FUNCTION,HOLDLOCK,IDENTITY_INSERT,IDENTITYCOL,IF,KILL,LINENO,LOAD,NOCHECK,NONCLUSTERED,OFF,"
         + "OFFSETS,OPENDATASOURCE,OPENQUERY,OPENROWSET,OPENXML,OVER,PERCENT,PLAN,PRINT,PROC,RAISERROR,"
         + "READTEXT,RECONFIGURE,REPLICATION,RESTORE,RETURN,ROWCOUNT,ROWGUIDCOL,RULE,SAVE,SETUSER,"
         + "SHUTDOWN,STATISTICS,TEXTSIZE,TOP,TRAN,TRIGGER,TRUNCATE,TSEQUAL,UPDATETEXT,USE,WAITFOR,"
         + "WHILE,WRITETEXT";
   }

   // The {fn ...} functions ScalarFunctionTranslator handles
   public String getNumericFunctions() throws SQLException {
      return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,PI,POWER,"
         + "RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN";
   }

   public String getStringFunctions() throws SQLException {
      return "ASCII,CHAR,CONCAT,DIFFERENCE,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,"
         + "RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
   }

   public String getSystemFunctions() throws SQLException { return "DATABASE,IFNULL,USER"; }

   public String getTimeDateFunctions() throws SQLException {
      return "DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,"
         + "NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
   }

   /**
    * A backslash before % or _ in a name pattern passed to the catalog methods is the documented
    * escape.
    */
   public String getSearchStringEscape() throws SQLException { return "\\"; }
   public String getExtraNameCharacters() throws SQLException { return "$#@"; }
   public boolean supportsAlterTableWithAddColumn() throws SQLException { return true; }
   public boolean supportsAlterTableWithDropColumn() throws SQLException { return true; }
   public boolean supportsColumnAliasing() throws SQLException { return true; }
   public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
   public boolean supportsConvert() throws SQLException { return true; }
   /**
    * Every pair of types gets true, without looking at either argument.
    */
   public boolean supportsConvert(int fromType, int toType) throws SQLException { return true; }
   public boolean supportsTableCorrelationNames() throws SQLException { return true; }
   public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
   public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
   public boolean supportsOrderByUnrelated() throws SQLException { return true; }
   public boolean supportsGroupBy() throws SQLException { return true; }
   public boolean supportsGroupByUnrelated() throws SQLException { return true; }
   public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
   public boolean supportsLikeEscapeClause() throws SQLException { return true; }
   public boolean supportsMultipleResultSets() throws SQLException { return true; }
   public boolean supportsMultipleTransactions() throws SQLException { return true; }
   public boolean supportsNonNullableColumns() throws SQLException { return true; }
   public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
   public boolean supportsCoreSQLGrammar() throws SQLException { return true; }
   public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
   public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
   public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
   public boolean supportsANSI92FullSQL() throws SQLException { return false; }
   public boolean supportsIntegrityEnhancementFacility() throws SQLException { return true; }
   public boolean supportsOuterJoins() throws SQLException { return true; }
   public boolean supportsFullOuterJoins() throws SQLException { return true; }
   public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
   public String getSchemaTerm() throws SQLException { return "owner"; }
   public String getProcedureTerm() throws SQLException { return "stored procedure"; }
   public String getCatalogTerm() throws SQLException { return "database"; }
   public boolean isCatalogAtStart() throws SQLException { return true; }
   public String getCatalogSeparator() throws SQLException { return "."; }
   public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
   public boolean supportsSchemasInProcedureCalls() throws SQLException { return true; }
   public boolean supportsSchemasInTableDefinitions() throws SQLException { return true; }
   public boolean supportsSchemasInIndexDefinitions() throws SQLException { return true; }
   public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return true; }
   public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
   public boolean supportsCatalogsInProcedureCalls() throws SQLException { return true; }
   public boolean supportsCatalogsInTableDefinitions() throws SQLException { return true; }
   public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return true; }
   public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return true; }
   public boolean supportsPositionedDelete() throws SQLException { return true; }
   public boolean supportsPositionedUpdate() throws SQLException { return true; }

   // "for update" makes the statement use a server cursor
   public boolean supportsSelectForUpdate() throws SQLException { return true; }
   public boolean supportsStoredProcedures() throws SQLException { return true; }
   public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
   public boolean supportsSubqueriesInExists() throws SQLException { return true; }
   public boolean supportsSubqueriesInIns() throws SQLException { return true; }
   public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
   public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
   public boolean supportsUnion() throws SQLException { return true; }
   public boolean supportsUnionAll() throws SQLException { return true; }

   /**
    * Follows the connection's current holdability, so the answer changes after setHoldability.
    */
   public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
      return connection.getHoldability() == ResultSet.HOLD_CURSORS_OVER_COMMIT;
   }

   public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
   public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
   public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }

   // 0 means no known limit
   public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
   public int getMaxCharLiteralLength() throws SQLException { return 0; }
   public int getMaxColumnNameLength() throws SQLException { return 128; }
   public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
   public int getMaxColumnsInIndex() throws SQLException { return 16; }
   public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
   public int getMaxColumnsInSelect() throws SQLException { return 4096; }
   public int getMaxColumnsInTable() throws SQLException { return 1024; }
   public int getMaxConnections() throws SQLException { return 0; }
   public int getMaxCursorNameLength() throws SQLException { return 128; }
   public int getMaxIndexLength() throws SQLException { return 900; }
   public int getMaxSchemaNameLength() throws SQLException { return 128; }
   public int getMaxProcedureNameLength() throws SQLException { return 128; }
   public int getMaxCatalogNameLength() throws SQLException { return 128; }
   public int getMaxRowSize() throws SQLException { return 8060; }
   public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
   public int getMaxStatementLength() throws SQLException { return 0; }
   public int getMaxStatements() throws SQLException { return 0; }
   public int getMaxTableNameLength() throws SQLException { return 128; }
   public int getMaxTablesInSelect() throws SQLException { return 256; }
   public int getMaxUserNameLength() throws SQLException { return 128; }
   /**
    * A fixed answer, whatever isolation level the connection is using now.
    */
   public int getDefaultTransactionIsolation() throws SQLException { return java.sql.Connection.TRANSACTION_READ_COMMITTED; }
   public boolean supportsTransactions() throws SQLException { return true; }

   // The four levels Connection.setTransactionIsolation sends
   public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
      // Any other int, including TRANSACTION_NONE, gives false.
      return level == java.sql.Connection.TRANSACTION_READ_UNCOMMITTED
         || level == java.sql.Connection.TRANSACTION_READ_COMMITTED
         || level == java.sql.Connection.TRANSACTION_REPEATABLE_READ
         || level == java.sql.Connection.TRANSACTION_SERIALIZABLE;
   }

   public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return true; }
   public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
   public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
   public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }

   /**
    * JDBC's catalog, schema, name order is reversed to name, schema, catalog to fit the
    * procedure's positional parameters.
    */
   public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
      throws SQLException {
      return callProcedure("sp_stored_procedures",
         new Object[] { procedureNamePattern, schemaPattern, catalog });
   }

   public ResultSet getProcedureColumns(String catalog, String schemaPattern,
      String procedureNamePattern, String columnNamePattern) throws SQLException {
      return callProcedure("sp_sproc_columns",
         new Object[] { procedureNamePattern, schemaPattern, catalog, columnNamePattern, ODBC_VER });
   }

   /**
    * The types go to sp_tables as one string of quoted names, for example "'TABLE','VIEW'".
    */
   public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
      String types[]) throws SQLException {
      // A null types array stays null and is sent as NULL. An empty array instead gives an empty
      // string.
      String typeList = null;
      if (types != null) {
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < types.length; i++) {
            sb.append(i == 0 ? "'" : ",'").append(types[i]).append("'");
         }
         typeList = sb.toString();
      }
      return callProcedure("sp_tables",
         new Object[] { tableNamePattern, schemaPattern, catalog, typeList });
   }

   /**
    * distinct collapses the one row per table into one row per owner, and order by 1 sorts by that
    * owner. Only owners with at least one row in INFORMATION_SCHEMA.TABLES appear.
    */
   public ResultSet getSchemas() throws SQLException {
      return query("select distinct TABLE_SCHEMA TABLE_SCHEM, TABLE_CATALOG "
         + "from INFORMATION_SCHEMA.TABLES order by 1");
   }

   /**
    * sp_databases returns DATABASE_NAME, which JDBC_NAMES renames to TABLE_CAT.
    */
   public ResultSet getCatalogs() throws SQLException { return callProcedure("sp_databases", new Object[0]); }

   public ResultSet getTableTypes() throws SQLException {
      // Three literal rows. The column takes its name TABLE_TYPE from the first select of the
      // union.
      return query("select 'SYSTEM TABLE' TABLE_TYPE union select 'TABLE' union select 'VIEW'");
   }

   public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
      String columnNamePattern) throws SQLException {
      // columnNamePattern goes fourth and ODBC_VER last. As a sp_columns call, this also gets the
      // SIZE_NAMES renames.
      return callProcedure("sp_columns",
         new Object[] { tableNamePattern, schemaPattern, catalog, columnNamePattern, ODBC_VER });
   }

   public ResultSet getColumnPrivileges(String catalog, String schema, String table,
      String columnNamePattern) throws SQLException {
      // schema and table are passed as given, like the patterns of the other methods.
      return callProcedure("sp_column_privileges",
         new Object[] { table, schema, catalog, columnNamePattern });
   }

   public ResultSet getTablePrivileges(String catalog, String schemaPattern,
      String tableNamePattern) throws SQLException {
      return callProcedure("sp_table_privileges",
         new Object[] { tableNamePattern, schemaPattern, catalog });
   }

   /**
    * bestRowTemporary maps to the server's scope 'C' (current row), the other scopes to 'T'.
    */
   public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
      boolean nullable) throws SQLException {
      // The fourth argument separates this call from getVersionColumns, which passes "V". scope
      // and nullable each become a one-letter string.
      return callProcedure("sp_special_columns",
         new Object[] { table, schema, catalog, "R", scope == bestRowTemporary ? "C" : "T",
            nullable ? "O" : "U", ODBC_VER });
   }

   public ResultSet getVersionColumns(String catalog, String schema, String table)
      throws SQLException {
      // Scope and nullability are fixed here, not taken from arguments, since JDBC gives this
      // method none.
      return callProcedure("sp_special_columns",
         new Object[] { table, schema, catalog, "V", "T", "U", ODBC_VER });
   }

   public ResultSet getPrimaryKeys(String catalog, String schema, String table)
      throws SQLException {
      return callProcedure("sp_pkeys", new Object[] { table, schema, catalog });
   }

   public ResultSet getImportedKeys(String catalog, String schema, String table)
      throws SQLException {
      // The table fills the last three, foreign-key slots and the first three stay NULL. The
      // result is the keys this table imports from others.
      return callProcedure("sp_fkeys",
         new Object[] { null, null, null, table, schema, catalog });
   }

   public ResultSet getExportedKeys(String catalog, String schema, String table)
      throws SQLException {
      // The table fills the first three, primary-key slots and the rest stay NULL. The result is
      // the foreign keys elsewhere that refer to it.
      return callProcedure("sp_fkeys",
         new Object[] { table, schema, catalog, null, null, null });
   }

   public ResultSet getCrossReference(String primaryCatalog, String primarySchema,
      String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable)
      throws SQLException {
      // Both sides are filled, which limits the result to keys from the primary table to the
      // foreign table.
      return callProcedure("sp_fkeys", new Object[] { primaryTable, primarySchema,
         primaryCatalog, foreignTable, foreignSchema, foreignCatalog });
   }

   public ResultSet getTypeInfo() throws SQLException {
      // Both arguments are Integers and so are bound with setInt.
      return callProcedure("sp_datatype_info", new Object[] { new Integer(0), ODBC_VER });
   }

   public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
      boolean approximate) throws SQLException {
      // The fourth argument is the fixed pattern "%". unique and approximate each become a
      // one-letter string.
      return callProcedure("sp_statistics", new Object[] { table, schema, catalog, "%",
         unique ? "Y" : "N", approximate ? "Q" : "E" });
   }

   // Server cursors serve every type and concurrency
   public boolean supportsResultSetType(int type) throws SQLException { return true; }
   /**
    * true for every type and concurrency pair, without checking either.
    */
   public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return true; }
   public boolean ownUpdatesAreVisible(int type) throws SQLException { return true; }
   public boolean ownDeletesAreVisible(int type) throws SQLException { return true; }
   public boolean ownInsertsAreVisible(int type) throws SQLException { return true; }
   /**
    * Only scroll-sensitive result sets see other transactions' updates and deletes, and no type
    * sees their inserts.
    */
   public boolean othersUpdatesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
   public boolean othersDeletesAreVisible(int type) throws SQLException { return type == ResultSet.TYPE_SCROLL_SENSITIVE; }
   public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
   public boolean updatesAreDetected(int type) throws SQLException { return false; }
   public boolean deletesAreDetected(int type) throws SQLException { return false; }
   public boolean insertsAreDetected(int type) throws SQLException { return false; }
   public boolean supportsBatchUpdates() throws SQLException { return true; }

   public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern,
      int[] types) throws SQLException {
      // The arguments are ignored. The result always has JDBC's UDT columns and no rows.
      return emptyResult("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE,REMARKS,BASE_TYPE");
   }

   /**
    * The driver's Connection implements java.sql.Connection, so the field is returned as it is.
    */
   public java.sql.Connection getConnection() throws SQLException { return connection; }

   // ------------------- JDBC 3.0 -------------------------

   public boolean supportsSavepoints() throws SQLException { return true; }
   public boolean supportsNamedParameters() throws SQLException { return true; }
   /**
    * supportsMultipleResultSets is true, yet this reports that more than one result cannot be open
    * at once.
    */
   public boolean supportsMultipleOpenResults() throws SQLException { return false; }
   public boolean supportsGetGeneratedKeys() throws SQLException { return true; }

   public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
      throws SQLException {
      // Like getUDTs, all arguments are ignored and the result has only column names.
      return emptyResult("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME");
   }

   public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
      throws SQLException {
      // An empty result with the JDBC super-table columns, whatever the pattern.
      return emptyResult("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,SUPERTABLE_NAME");
   }

   public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
      String attributeNamePattern) throws SQLException {
      // The full JDBC attribute column list, returned with no rows.
      return emptyResult("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,ATTR_NAME,DATA_TYPE,ATTR_TYPE_NAME,"
         + "ATTR_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,ATTR_DEF,SQL_DATA_TYPE,"
         + "SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,"
         + "SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE");
   }

   // Connection.setHoldability takes both
   public boolean supportsResultSetHoldability(int holdability) throws SQLException {
      // Any value other than these two constants gives false.
      return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT
         || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
   }

   /**
    * Reports the connection's current holdability, not a fixed default.
    */
   public int getResultSetHoldability() throws SQLException { return connection.getHoldability(); }
   /**
    * The same serverVersion field that getDatabaseProductVersion uses as its first part.
    */
   public int getDatabaseMajorVersion() throws SQLException { return connection.serverVersion; }
   public int getDatabaseMinorVersion() throws SQLException { return connection.serverMinorVersion; }
   public int getJDBCMajorVersion() throws SQLException { return 3; }
   public int getJDBCMinorVersion() throws SQLException { return 0; }
   /**
    * sqlStateXOpen is the constant inherited from DatabaseMetaData.
    */
   public int getSQLStateType() throws SQLException { return sqlStateXOpen; }
   public boolean locatorsUpdateCopy() throws SQLException { return true; }
   public boolean supportsStatementPooling() throws SQLException { return false; }

   // ------------------- JDBC 4 -------------------------

   public RowIdLifetime getRowIdLifetime() throws SQLException { throw new SQLFeatureNotSupportedException(); }

   /**
    * Only the no-argument getSchemas is served. This JDBC 4 form always throws.
    */
   public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }

   public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw new SQLFeatureNotSupportedException(); }
   public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw new SQLFeatureNotSupportedException(); }
   public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }

   public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
      throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }

   public ResultSet getFunctionColumns(String catalog, String schemaPattern,
      String functionNamePattern, String columnNamePattern) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }

   public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
      String columnNamePattern) throws SQLException {
      throw new SQLFeatureNotSupportedException();
   }

   public boolean generatedKeyAlwaysReturned() throws SQLException { throw new SQLFeatureNotSupportedException(); }

   public <T> T unwrap(Class<T> iface) throws SQLException {
      // Only an interface or class this object itself implements is accepted, and the object casts
      // itself. No inner object is unwrapped.
      if (iface.isInstance(this)) return iface.cast(this);
      throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Not a wrapper for " + iface.getName());
   }

   /**
    * Gives the same answer as the check unwrap makes before casting.
    */
   public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}

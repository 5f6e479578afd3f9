/*
 * Writes a cached row set's pending changes back to its database table inside one transaction.
 * writeData takes a connection from the row set and builds the SQL text once, on the first call,
 * through buildStatements. It then walks the rows and sends updated rows to updateRow, deleted
 * rows to deleteRow and inserted rows to insertRow. Update and delete first re-select the row by
 * its original column values; buildWhereClause builds that clause and fills the shared whereValues
 * array used for binding. A true result from any row makes writeData roll back, and otherwise it
 * commits.
 */
package com.seldabex.jturbo.rowset;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.RowSetInternal;
import javax.sql.RowSetWriter;

public class SqlRowSetWriter implements RowSetWriter, Serializable {
	/**
	 * Obtained afresh from the row set's connect() at the start of each writeData call; transient,
	 * so it is not serialized with the writer.
	 */
	private transient Connection    connection;
    /**
     * Makes the SQL text get built only on the first writeData call; later calls reuse it even if
     * the row set's metadata has changed since.
     */
    private boolean                 firstWrite = true;
    /**
     * These four statements end without a WHERE clause; updateRow and deleteRow append one per row
     * from buildWhereClause.
     */
    private String                  updateSql;
    private String                  deleteSql;
    private String                  insertSql;
    private String                  selectSql;
    /**
     * One slot per column, refilled by every buildWhereClause call; a null slot marks a column
     * written as IS NULL with no placeholder.
     */
    private Object []               whereValues;
    private CachedRowSetReader      store;
    private ResultSetMetaData       metaData;
    /**
     * Below 1 means the row set has no columns, and writeData then returns true without touching
     * any row.
     */
    private int                     columnCount;
    
	/**
	 * Walks every cached row and handles an updated, a deleted and an inserted flag in that order
	 * for each row. A true status from any row operation makes the transaction roll back and is
	 * returned.
	 */
	public boolean writeData(RowSetInternal caller) throws SQLException 
	{
        boolean status = false;
        BaseCachedRowSet rowSet = (BaseCachedRowSet)caller; 
        
        // A null connection throws here before auto-commit or the SQL text is touched.
        if ((connection = rowSet.connect()) == null)
        	throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Failed to get the Connection");        	
                    
        // With auto-commit off, every row's statements commit or roll back together at the end.
        connection.setAutoCommit(false);
        connection.setTransactionIsolation(rowSet.getTransactionIsolation());
             
        // buildStatements reads connection.getMetaData(), so it must run after the connection is
        // assigned above.
        if(firstWrite) {
            buildStatements(rowSet);
            firstWrite = false;
        }        
        if (columnCount < 1) {
            connection.close();
            return true;
        }
        
        // Rewinds so that the first next() lands on the first cached row.
        rowSet.beforeFirst();
        try {
            while (rowSet.next()) {
                // The three flags are tested independently, so a row flagged both updated and
                // deleted gets both statements in that order.
                if (rowSet.rowUpdated()) {
                    status |= updateRow(rowSet);
                }
                if (rowSet.rowDeleted())
                    status |= deleteRow(rowSet);
                if (rowSet.rowInserted())
                {
                    // Each inserted row gets its own statement, closed once that row is written.
                    PreparedStatement pstmtInsert = connection.prepareStatement(insertSql,
                        ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
                    status |= insertRow(rowSet, pstmtInsert);

                    pstmtInsert.close();
                }
            }
        } catch (SQLException e) {
            // a row that throws undoes the rows written before it and releases the connection
            connection.rollback();
            connection.close();
            throw e;
        }
        
        // When alternateFlow is false, a failing row ends the call here with true after the
        // rollback.
        if(status)
        {
        	connection.rollback();
            connection.close();
            
            if (!BaseCachedRowSet.alternateFlow)
                return status;
        }
        
        connection.commit();
        connection.close();
        
        // Only a committed write clears the flags; after a rollback every change stays pending.
        rowSet.beforeFirst();
        // Only the updated flags are cleared; deleted and inserted flags are left as they are.
        while (rowSet.next())
            if (rowSet.rowUpdated())
                rowSet.clearRowUpdated();

        return status;
	}
	
	/**
	 * Builds the SQL from column metadata. For columns A and B of table T with an empty catalog it
	 * gives "UPDATE T SET A = ? , B = ? ", "DELETE FROM T ", "INSERT INTO T (A, B) VALUES (?, ?)"
	 * and "SELECT A, B FROM T ".
	 */
	private void buildStatements(BaseCachedRowSet rowSet) throws SQLException {
        metaData = rowSet.getMetaData();
        columnCount = metaData.getColumnCount();
        
        if (columnCount < 1)
        	return;
        
        String schemaName 	  = null;
        String tableName 	  = rowSet.getTableName();
       
        // With no table name set on the row set, the name comes from column 1's metadata and is
        // prefixed by its schema and a dot, so schema S and table T give "S.T".
        if (tableName == null) {
            schemaName = metaData.getSchemaName(1);
            if (schemaName == null)
                schemaName = "";
            if ((schemaName != null) && (schemaName.length() > 0))
                schemaName = new StringBuffer(String.valueOf(schemaName)).append(".").toString();
            tableName = metaData.getTableName(1);            
	        if (tableName == null || tableName.length() == 0)
				throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Unable to find the table name. Please set the table name on RowSet.");
	        tableName = new StringBuffer(String.valueOf(schemaName)).append(tableName).toString();
		}

        String catalogName = metaData.getCatalogName(1);
        DatabaseMetaData dbMetaData = connection.getMetaData();
        
        updateSql = new StringBuffer("UPDATE ").append(qualifiedTableName(dbMetaData, catalogName, tableName)).append(" ").toString();
        updateSql = new StringBuffer(String.valueOf(updateSql)).append("SET ").toString();
        
        // Adds ", " after every column but the last, so the SET list has no trailing comma.
        int i = 1;
        do {
            if (i > columnCount)
                break;
            updateSql = new StringBuffer(String.valueOf(updateSql)).append(metaData.getColumnName(i)).append(" = ? ").toString();
            if (i < metaData.getColumnCount())
                updateSql = new StringBuffer(String.valueOf(updateSql)).append(", ").toString();
            i++;
        } while (true);
        
        deleteSql = new StringBuffer("DELETE FROM ").append(qualifiedTableName(dbMetaData, catalogName, tableName)).append(" ").toString();
        insertSql = new StringBuffer("INSERT INTO ").append(qualifiedTableName(dbMetaData, catalogName, tableName)).append(" ").toString();
        insertSql = new StringBuffer(String.valueOf(insertSql)).append("(").toString();
        
        int j = 1;
        do {
            if (j > columnCount)
                break;
            insertSql = new StringBuffer(String.valueOf(insertSql)).append(metaData.getColumnName(j)).toString();
            if (j < metaData.getColumnCount())
                insertSql = new StringBuffer(String.valueOf(insertSql)).append(", ").toString();
            else
                insertSql = new StringBuffer(String.valueOf(insertSql)).append(") VALUES (").toString();
            j++;
        } while (true);
        
        // The placeholder count equals columnCount, matching the one-based indexes that insertRow
        // binds.
        int k = 1;
        do {
            if (k > columnCount)
                break;
            insertSql = new StringBuffer(String.valueOf(insertSql)).append("?").toString();
            if (k < columnCount)
                insertSql = new StringBuffer(String.valueOf(insertSql)).append(", ").toString();
            else
                insertSql = new StringBuffer(String.valueOf(insertSql)).append(")").toString();
            k++;
        } while (true);
        
        selectSql = "SELECT ";
        
        int l = 1;
        do {
            if (l > columnCount)
                break;
            selectSql = new StringBuffer(String.valueOf(selectSql)).append(metaData.getColumnName(l)).toString();
            if (l < metaData.getColumnCount())
                selectSql = new StringBuffer(String.valueOf(selectSql)).append(", ").toString();
            else
                selectSql = new StringBuffer(String.valueOf(selectSql)).append(" ").toString();
            l++;
        } while (true);
        
        selectSql = new StringBuffer(String.valueOf(selectSql)).append("FROM ").append(qualifiedTableName(dbMetaData, catalogName, tableName)).append(" ").toString();
        // Sized here so buildWhereClause can store one original value per column.
        whereValues = new Object[columnCount];
	}

	/**
	 * Re-selects the row by its original values and compares every column, updating only when
	 * exactly one matching row is found unchanged. Returns true on a conflict or when the update
	 * count is not 1. SQLExceptions are printed and not rethrown; they count as a failure.
	 */
	private boolean updateRow(BaseCachedRowSet rowSet) throws SQLException
	{
        boolean status = false;
        
        // The original values come back as a one-row result set, and next() positions on that row.
        ResultSet keysRs = rowSet.getOriginalRow();
        keysRs.next();
        
        try
        {
        	// Besides returning the clause, this call fills whereValues, which the binding loops
        	// below depend on.
        	String whereClause = buildWhereClause(keysRs);
            PreparedStatement pstmtSelect = connection.prepareStatement(new StringBuffer(String.valueOf(selectSql)).append(whereClause).toString(),
        		ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            
            int i = 0;
            int paramIndex = 0;
            // Binds only non-null original values and counts placeholders in paramIndex. Original
            // (5, null, "x") gives "WHERE A = ? AND B IS NULL AND C = ? " with parameter 1 = 5 and
            // parameter 2 = "x".
            do {
                if (i < columnCount) {
                    // A null original value has IS NULL and no placeholder in the WHERE clause.
					if (whereValues[i] != null) pstmtSelect.setObject(++paramIndex, whereValues[i]);
                    i++;
                    continue;
                }
                
				pstmtSelect.setMaxRows(rowSet.getMaxRows());
                pstmtSelect.setMaxFieldSize(rowSet.getMaxFieldSize());
                pstmtSelect.setEscapeProcessing(rowSet.getEscapeProcessing());
                pstmtSelect.setQueryTimeout(rowSet.getQueryTimeout());
                ResultSet resultSet = pstmtSelect.executeQuery();
                boolean found = resultSet.next();
                int j = 0;
                // j reaches columnCount only when a row was found and each column equals its
                // original value; with no row found, j stays 0 and the row counts as a conflict.
                for (j = 0; found && j < columnCount; j++) {
                    if (!java.util.Objects.equals(resultSet.getObject(j + 1), keysRs.getObject(j + 1)))
                        break;
                }
                
				if(j >= columnCount){
	                // A second matching row makes the target ambiguous, so the call returns true
	                // without updating.
	                if (resultSet.next()) {
	                    status = true;
	                    System.out.println("[JTurbo RowSet] More than one row selected for Update");
	                    break;
	                }
	                resultSet.close();
	                pstmtSelect.close();
				}
				else
				{
					status = true;
                    System.out.println("[JTurbo RowSet] Row modified in Database after last retrieval");
                    break;
				}
                
                // This local shadows the field so the field keeps its WHERE-less text for later
                // rows.
                String updateSql = new String(this.updateSql);
                updateSql = new StringBuffer(String.valueOf(updateSql)).append(whereClause).toString();
               
                PreparedStatement pstmtUpdate = connection.prepareStatement(updateSql);
                
                int k = 0;
                // The SET values take parameters 1 to columnCount, and the WHERE values continue
                // after them. With three columns and original (5, null, "x"), SET uses 1 to 3,
                // then 4 = 5 and 5 = "x".
                paramIndex = columnCount;
                do {
                    if (k >= columnCount) {
                        // the WHERE parameters follow the SET parameters; null values have none
                        for (int l = k; l < columnCount + k; l++) {
                            Object value = whereValues[l - k];
                            if (value != null) {
                                pstmtUpdate.setObject(++paramIndex, value);
                                if (BaseCachedRowSet.alternateFlow)
                                    pstmtUpdate.setNull(l + 1, ((RowSetMetaDataImpl) rowSet.getMetaData()).getColumnInternalType(l - k + 1));
                            }
                        }
                        
						int updatedCount = 0;
                        // Any count other than 1 is reported as a failure, and writeData then
                        // rolls back the whole batch.
                        if ((updatedCount = pstmtUpdate.executeUpdate()) != 1) {
                            System.err.println(new StringBuffer("More than one row Updated: ").append(updatedCount).toString());
                            status = true;
                        }
                        break;
                    }
                    
					// A null new value is bound with setNull, using the column's type from the row
					// set metadata.
					Object value = rowSet.getObject(k + 1);
                    if (value != null) {
                        pstmtUpdate.setObject(k + 1, value);
                        if (BaseCachedRowSet.alternateFlow)
                            pstmtUpdate.setNull(k + 1, ((RowSetMetaDataImpl) rowSet.getMetaData()).getColumnInternalType(k + 1));
                    } else {
						pstmtUpdate.setNull(k + 1, ((RowSetMetaDataImpl) rowSet.getMetaData()).getColumnType(k + 1));
                    }
                    k++;
                } while (true);
                // Both loops run once; they exit by these breaks rather than by their conditions.
                break;
            } while (true);
        }
        catch (SQLException sqlexception)
        {
            // The exception is printed and turned into a true result, so writeData rolls back
            // instead of seeing the exception.
            System.out.println(sqlexception.getMessage());
            status = true;
        }
        
		return status;
	}

	/**
	 * Deletes the row only when the select with the original values finds exactly one match, and
	 * returns true when it finds none or several, or when the delete count is not 1. Unlike
	 * updateRow, it lets an SQLException reach writeData, whose catch rolls back, closes and
	 * rethrows.
	 */
	private boolean deleteRow(BaseCachedRowSet rowSet) throws SQLException  
	{
        boolean status = false;
        ResultSet keysRs = rowSet.getOriginalRow();
        keysRs.next();
        String whereClause = buildWhereClause(keysRs);
        PreparedStatement pstmtSelect = connection.prepareStatement(new StringBuffer(String.valueOf(selectSql)).append(whereClause).toString());
        
        int i = 0;
        int paramIndex = 0;
        do {
            if (i < columnCount) {
                if (whereValues[i] != null) pstmtSelect.setObject(++paramIndex, whereValues[i]);
                i++;
                continue;
            }
			pstmtSelect.setMaxRows(rowSet.getMaxRows());
            pstmtSelect.setMaxFieldSize(rowSet.getMaxFieldSize());
            pstmtSelect.setEscapeProcessing(rowSet.getEscapeProcessing());
            pstmtSelect.setQueryTimeout(rowSet.getQueryTimeout());
            
            ResultSet resultSet = pstmtSelect.executeQuery();
            // No match means the row was changed or removed in the database after it was read.
            if (!resultSet.next())
            {
                resultSet.close();
                pstmtSelect.close();
                return true;
            }
            
            if (resultSet.next())
                return true;
            
			resultSet.close();
            pstmtSelect.close();
            
            String deleteSql = new StringBuffer(String.valueOf(this.deleteSql)).append(whereClause).toString();
            PreparedStatement pstmtDelete = connection.prepareStatement(deleteSql);
            
            int j = 0;
            paramIndex = 0;
            // The delete's parameters are bound from whereValues in the same order as the
            // select's, because both use the same WHERE clause.
            do {
                if (j < columnCount) {
                    if (whereValues[j] != null) pstmtDelete.setObject(++paramIndex, whereValues[j]);
                    j++;
                    continue;
                }
                
				if (pstmtDelete.executeUpdate() != 1)
                    return true;
                
                pstmtDelete.close();
                
                return status;
            } while (true);
        } while (true);
    }

    /**
     * Binds each column's current value to the placeholder of the same one-based index and
     * executes once all columns are bound. It returns true when the insert count is not 1 or when
     * an SQLException occurs, which is swallowed without a message.
     */
    private boolean insertRow(BaseCachedRowSet rowSet, PreparedStatement pstmtInsert)
        throws SQLException
    {
    	try{    		    
	        int i = 1;
	        do {
	            // The column count is read again from the row set metadata on each pass rather
	            // than taken from columnCount.
	            if (i > rowSet.getMetaData().getColumnCount()) {
                    if (pstmtInsert.executeUpdate() != 1) {
                        System.err.println("[JTurbo RowSet] Either no row affected or more than one rows affected");
	                    return true;
	                } else {
	                    return false;
	                }
	            }             
	            
	            Object obj = rowSet.getObject(i);
	            if (obj != null) {
	                // The value is sent with the column's SQL type from RowSetMetaDataImpl, so the
	                // driver converts it to that type.
	                pstmtInsert.setObject(i, obj, ((RowSetMetaDataImpl) rowSet.getMetaData()).getColumnType(i));
					if (BaseCachedRowSet.alternateFlow)
						pstmtInsert.setNull(i, ((RowSetMetaDataImpl) rowSet.getMetaData()).getColumnInternalType(i));
	            } else {
	            	pstmtInsert.setNull(i, ((RowSetMetaDataImpl) rowSet.getMetaData()).getColumnType(i));
	           	}	                
	            i++;
	        } while (true);
    	} catch (SQLException sqlException) {
            return true;
        }             
    }
    
    /**
     * Places the catalog at the position the database reports. Catalog C, table T and separator
     * "." give "C.T" when the catalog comes first and "T.C" otherwise; an empty catalog leaves
     * just "T".
     */
    private String qualifiedTableName(DatabaseMetaData dbMetaData, String catalogName, String tableName)
        throws SQLException
    {
    	String qualifiedTableName = new String();
        if (dbMetaData.isCatalogAtStart()) {
            if (catalogName.length() > 0)
                qualifiedTableName = new StringBuffer(String.valueOf(qualifiedTableName)).append(catalogName).append(dbMetaData.getCatalogSeparator()).toString();
            qualifiedTableName = new StringBuffer(String.valueOf(qualifiedTableName)).append(tableName).toString();
            if (!BaseCachedRowSet.alternateFlow)
                return qualifiedTableName;
		}		
        
		qualifiedTableName = new StringBuffer(String.valueOf(qualifiedTableName)).append(tableName).toString();
        if (catalogName.length() > 0)
            qualifiedTableName = new StringBuffer(String.valueOf(qualifiedTableName)).append(dbMetaData.getCatalogSeparator()).append(catalogName).toString();
        
        return qualifiedTableName;			
    }        
    
    /**
     * Builds the WHERE text from the original row, with one condition per column joined by AND,
     * and stores each original value in whereValues for later binding. It returns an empty string
     * when there are no columns.
     */
    private String buildWhereClause(ResultSet keysRs)
        throws SQLException
    {
	    if (columnCount <= 0)
	    	return "";
	        
	    StringBuffer whereStmt = new StringBuffer();
	    whereStmt.append("WHERE ");
	    int i = 0;
	    do {
	        if (i >= columnCount)
	            return whereStmt.toString();
	        if (i > 0)
	            whereStmt.append("AND ");
	        whereStmt.append(metaData.getColumnName(i + 1));
	        whereValues[i] = keysRs.getObject(i + 1);
	        // wasNull is checked right after getObject for the same column, so it tells whether
	        // that original value was SQL NULL; equality with a placeholder would never match a
	        // NULL.
	        if (keysRs.wasNull()) {
	            whereStmt.append(" IS NULL ");
	            if (BaseCachedRowSet.alternateFlow)
	                whereStmt.append(" = ? ");
	        } else
	            whereStmt.append(" = ? ");
	        i++;
	    } while (true);
	}

}

package com.seldabex.jturbo.rowset;

import java.sql.SQLException;

/**
 * A cached row set that runs its command on a connection it opens itself (url or data source
 * name, user and password), and writes its changes back to the table the same way.
 */
public class CachedRowSet extends BaseCachedRowSet {

	public CachedRowSet() throws SQLException {
		reader = new CachedRowSetReader();
		writer = new SqlRowSetWriter();
	}
}

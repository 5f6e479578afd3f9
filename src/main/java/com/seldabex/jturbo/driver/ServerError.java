/*
 * Holds the fields of one error or message reported by the server and converts them into a JDBC
 * warning, a JDBC exception or a bracketed line of text.
 */
package com.seldabex.jturbo.driver;

import java.sql.DataTruncation;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class ServerError
{
	public int errorCode, level, state, line;
	public String message, server, procedure, sqlState;

	public ServerError()
	{
	}
	
	public SQLWarning toSqlWarning()
	{
		return new SQLWarning(this.message, this.sqlState, this.errorCode);
	}

    // Error 8152 is reported as a DataTruncation instead of a plain SQLException.

	public SQLException toSqlException()
	{
	    if ( errorCode == 8152 ) {
	        // The DataTruncation is built from fixed arguments, so it carries none of this error's
	        // message, state or code.
	        return new DataTruncation(-1, false, false, -1, -1);
	    } else {
	        return new SQLException(this.message, this.sqlState, this.errorCode);
	    }
	}
	
	public String toString()
	{
		// Unset string fields print as null in the result.
		StringBuffer buf = new StringBuffer();
		buf.append("[Msg = " + this.errorCode + "], ");
		buf.append("[Lvl = " + this.level + "], ");
		buf.append("[State = " + this.state + "], ");
		buf.append("[" + this.message + "], ");
		buf.append("[Server  = " + this.server + "], ");
		buf.append("[Procedure = " + this.procedure + "], ");
		buf.append("[Line = " + this.line + "]");
		return buf.toString();
	}
}

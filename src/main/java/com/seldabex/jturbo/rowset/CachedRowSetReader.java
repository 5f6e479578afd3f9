/*
 * Fills a cached row set from a database query. readData casts the caller to CachedRowSet, gets a
 * Connection from it and prepares the row set's command with its own cursor type, concurrency and
 * statement limits. It then binds the caller's parameters through setParameters, runs the query
 * and hands the ResultSet to populate. Each parameter is bound by its position in the array, and
 * its Java type and array shape choose the setter.
 */
package com.seldabex.jturbo.rowset;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.sql.RowSetInternal;
import javax.sql.RowSetReader;

public class CachedRowSetReader implements RowSetReader, Serializable {

	public CachedRowSetReader() {
	}

	public void readData(RowSetInternal caller) throws SQLException {

		try {

			// A caller that is not a CachedRowSet throws ClassCastException here, which the catch
			// at the end turns into an SQLException.
			BaseCachedRowSet rs = (CachedRowSet) caller;
			rs.close();

			if (rs.getCommand() == null)
				throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: No command set");

			Connection conn = rs.connect();

			if (conn == null)
				throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Failed to get the Connection");

			// closing the connection on any path also closes the statement and result set opened on it
			try {
				// The row set's type and concurrency decide the kind of ResultSet that populate
				// receives.
				PreparedStatement stmt = conn.prepareStatement(rs.getCommand(),
						rs.getType(), rs.getConcurrency());

				stmt.setEscapeProcessing(rs.getEscapeProcessing());
				stmt.setQueryTimeout(rs.getQueryTimeout());
				stmt.setMaxFieldSize(rs.getMaxFieldSize());
				stmt.setMaxRows(rs.getMaxRows());

				setParameters(caller.getParams(), stmt);

				ResultSet result = stmt.executeQuery();

				rs.populate(result);

				result.close();
				stmt.close();
				// The commit comes after the result and statement are closed and before the
				// finally block closes the connection.
				conn.commit();
			} finally {
				conn.close();
			}

		} catch (SQLException se) {
			// SQLExceptions pass through unchanged; any other exception is wrapped, and only its
			// message is kept.
			throw se;
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}

	}

	// Each parameter is either a plain value or an array of
	// {value, type or length or calendar[, stream kind or scale]}
	private void setParameters(Object[] params, PreparedStatement stmt)
			throws SQLException {
		int length = 0;

		for (int idx = 0; idx < params.length; idx++) {

			try {
				// Array.getLength throws IllegalArgumentException for a non-array, which marks a
				// plain value, and NullPointerException for a null entry, which is not caught
				// here.
				length = Array.getLength(params[idx]);
			} catch (IllegalArgumentException e) {
				// JDBC parameter indexes start at 1, so element 0 binds to parameter 1.
				stmt.setObject(idx + 1, params[idx]);
				continue;
			}

			// A byte array or other primitive array is a plain value too.
			if (!(params[idx] instanceof Object[])) {
				stmt.setObject(idx + 1, params[idx]);
				continue;
			}

			Object[] entry = (Object[]) params[idx];

			// Object arrays of a length other than 2 or 3 bind nothing. For example, {null,
			// Integer(Types.INTEGER)} becomes setNull(idx + 1, Types.INTEGER).
			if (length == 2) {
				if (entry[0] == null)
					stmt.setNull(idx + 1, ((Integer) entry[1]).intValue());
				else if (entry[0] instanceof java.sql.Date
						|| entry[0] instanceof java.sql.Time
						|| entry[0] instanceof java.sql.Timestamp) {
					// A date or time value must be paired with a Calendar, never with an Integer
					// type code.
					if (entry[1] instanceof Calendar) {
						if (entry[0] instanceof Time)
							stmt.setTime(idx + 1, (Time) entry[0],
									(Calendar) entry[1]);
						else if (entry[0] instanceof Timestamp)
							stmt.setTimestamp(idx + 1, (Timestamp) entry[0],
									(Calendar) entry[1]);
						else
							stmt.setDate(idx + 1, (Date) entry[0],
									(Calendar) entry[1]);
					} else
						throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Unknown data type");
				} else if (entry[0] instanceof java.io.Reader)
					stmt.setCharacterStream(idx + 1, (Reader) entry[0],
							((Integer) entry[1]).intValue());
				else if (entry[1] instanceof Integer)
					stmt.setObject(idx + 1, entry[0],
							((Integer) entry[1]).intValue());
				else
					throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Unknown data type");
			} else if (length == 3) {
				// {stream, length, kind}, where kind 0 binds an ASCII stream and kind 1 a binary
				// stream.
				if (entry[0] instanceof java.io.InputStream) {
					switch (((Integer) entry[2]).intValue()) {
					case 0:
						stmt.setAsciiStream(idx + 1, (InputStream) entry[0],
								((Integer) entry[1]).intValue());
						break;
					case 1:
						stmt.setBinaryStream(idx + 1, (InputStream) entry[0],
								((Integer) entry[1]).intValue());
						break;
					default:
						throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Unknown data type");
					}
				} else if (entry[1] instanceof Integer
						&& entry[2] instanceof Integer) {
					// {value, targetSqlType, scale} is passed straight to setObject.
					stmt.setObject(idx + 1, entry[0],
							((Integer) entry[1]).intValue(),
							((Integer) entry[2]).intValue());
				} else
					throw new SQLException("[JTurbo 3.0 JDBC 3.0 Driver]: Unknown data type");
			}
		}
	}

}

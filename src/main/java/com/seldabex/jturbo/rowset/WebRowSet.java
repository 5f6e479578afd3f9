/*
 * Extends the cached row set with a remote path: WebRowSetReaderImpl and WebRowSetWriterImpl are
 * installed as reader and writer, doIO posts commands and JDBC connection settings to a servlet
 * and returns its reply as text, and populate fills the cached rows from metadata and a flat value
 * vector. populate resets the rows and counters first, then metadata, then fires the change event.
 */
package com.seldabex.jturbo.rowset;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

public class WebRowSet extends BaseCachedRowSet {

	/**
	 * Servlet URL
	 */
	private String servletURL = null;

	public WebRowSet() throws SQLException {
		reader = new WebRowSetReaderImpl();
		writer = new WebRowSetWriterImpl();
	}

	/**
	 * Sets the URL of the target servlet
	 */
	public void setServletURL(String s) {
		servletURL = s;
	}

	/**
	 * Returns the URL set for the target servlet
	 */
	public String getServletURL() {
		return servletURL;
	}

	/**
	 * Populates the rowset with data
	 */
	public void populate(ResultSetMetaData rsmd, Vector data) throws SQLException {
		// Existing rows are dropped and the cursor is placed before the first row.
		rows.removeAllElements();
		currentRow = -1;

		int colCount = rsmd.getColumnCount();
		rowCount = 0;

		// The vector is consumed colCount values at a time, so 6 values with 3 columns make 2
		// rows; a size that is not a multiple of colCount makes elementAt throw
		// ArrayIndexOutOfBoundsException partway through.
		for (int k = 0; k < data.size();) {
			rowCount++;

			Row row = new Row(colCount);
			for (int i = 0; i < colCount; i++) {
				Object obj = data.elementAt(k++);
				// Column indexes here start at 1, as in JDBC.
				row.setColumnObject(i + 1, obj, false);
			}

			rows.addElement(row);
		}

		populateMetaData(rsmd, colCount);

		rowSetChangedEvent();
	}

	/**
	 * Performs HTTP I/O operations to/from the servlet
	 */
	public String doIO(String cmds, boolean isRead) throws IOException, SQLException {

		// servletURL must be set first; a null or malformed value makes the URL constructor throw
		// MalformedURLException.
		URL url = new URL(servletURL);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setUseCaches(false);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.connect();

		OutputStream out = con.getOutputStream();
		PrintStream outStream = new PrintStream(out);

		if (isRead)
			outStream.print("mode=read");
		else
			outStream.print("mode=write");

		// The body is form-encoded as mode, commands, jdbc-url, jdbc-user and jdbc-password, each
		// value URL-encoded and the pairs joined by &.
		outStream.print(new StringBuffer("&commands=").append(URLEncoder.encode(cmds)).toString());
		outStream.print(new StringBuffer("&jdbc-url=").append(URLEncoder.encode(getUrl())).toString());
		outStream.print(new StringBuffer("&jdbc-user=").append(URLEncoder.encode(getUsername())).toString());
		outStream.print(new StringBuffer("&jdbc-password=").append(URLEncoder.encode(getPassword())).toString());

		out.close();
		outStream.close();

		StringBuffer sb = new StringBuffer();
		InputStream in = con.getInputStream();
		// The reply is read in the charset its content type names (HTTP's default is ISO-8859-1),
		// and its line breaks are kept.
		String type = String.valueOf(con.getContentType());
		// For example, "text/xml; charset=UTF-8" gives "UTF-8"; a missing content type becomes the
		// text "null" through String.valueOf and also falls back to ISO-8859-1.
		String charset = type.indexOf("charset=") < 0 ? "ISO-8859-1" : type.substring(type.indexOf("charset=") + 8);
		BufferedReader din = new BufferedReader(new InputStreamReader(in, charset));
		String str = null;

		// Every line gets a '\n' appended, so the result ends with one even if the reply did not.
		while ((str = din.readLine()) != null)
			sb.append(str).append('\n');

		in.close();
		din.close();
		con.disconnect();

		return sb.toString();
	}
}

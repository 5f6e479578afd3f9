package com.seldabex.jturbo.rowset.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Vector;

import com.seldabex.jturbo.rowset.Param;
import com.seldabex.jturbo.rowset.ResultSetXmlWriter;

/**
 * Runs the query of a read request (its first sql element, bound with the param elements) and
 * returns the result set as XML.
 */
public class ReadProcessor {

	private String url;
	private String user;
	private String password;
	private boolean debug;

	public ReadProcessor(String url, String user, String password, boolean debug) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.debug = debug;
	}

	public String process(String commandXml) throws Exception {
		Vector commands = WriteProcessor.parse(commandXml);
		Connection con = DriverManager.getConnection(url, user, password);
		try {
			PreparedStatement ps = WriteProcessor.prepare(con, (String) commands.elementAt(0), debug);
			for (int i = 1; i < commands.size(); i++)
				WriteProcessor.setParam(ps, (Param) commands.elementAt(i));
			return new ResultSetXmlWriter(ps.executeQuery()).toXml();
		} finally {
			con.close();
		}
	}
}

package com.seldabex.jturbo.rowset.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import com.seldabex.jturbo.rowset.Param;
import com.seldabex.jturbo.rowset.XmlRowsetParser;

/**
 * Runs the commands of a write request in one transaction: each sql element is prepared and
 * executed with the param elements that follow it.
 */
public class WriteProcessor {

	private String url;
	private String user;
	private String password;
	private boolean debug;

	public WriteProcessor(String url, String user, String password, boolean debug) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.debug = debug;
	}

	public void process(String commandXml) throws Exception {
		Vector commands = parse(commandXml);
		Connection con = DriverManager.getConnection(url, user, password);
		// All commands are committed together, or none of them
		con.setAutoCommit(false);
		try {
			PreparedStatement ps = null;
			for (int i = 0; i < commands.size(); i++) {
				Object o = commands.elementAt(i);
				if (o instanceof Param) {
					setParam(ps, (Param) o);
					continue;
				}
				if (ps != null)
					ps.executeUpdate();
				ps = prepare(con, (String) o, debug);
			}
			if (ps != null)
				ps.executeUpdate();
			con.commit();
		} catch (Exception e) {
			con.rollback();
			throw e;
		} finally {
			con.close();
		}
	}

	// The sql texts and Params of the command document, in document order
	static Vector parse(String commands) {
		XmlRowsetParser parser = new XmlRowsetParser();
		parser.parse2(commands);
		return parser.getValues();
	}

	static PreparedStatement prepare(Connection con, String sql, boolean debug) throws SQLException {
		if (debug)
			System.out.println("WebRowSetServlet DEBUG: SQL      - " + sql);
		return con.prepareStatement(sql);
	}

	// A null value is bound by its declared type, any other value as the object the parser made
	static void setParam(PreparedStatement ps, Param p) throws SQLException {
		if (p.getValue() == null)
			ps.setNull(p.getIndex(), p.getType());
		else
			ps.setObject(p.getIndex(), p.getValue());
	}
}

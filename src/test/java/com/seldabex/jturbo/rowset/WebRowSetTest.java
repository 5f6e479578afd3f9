/*
 * Tests the web row set, which sends its command and parameters over HTTP to WebRowSetServlet and
 * reads the rows back as XML. It also tests the servlet, which runs in an embedded Jetty server
 * loaded from src/main/webapp and its web.xml. Before the tests run, the server starts on a free
 * local port and the servlet's "jdbc-urls" setting is pointed at the test database. rowSet then
 * builds row sets aimed at that servlet and database. Tests cover typed reads, written changes,
 * refusals reported as HTTP 500, parameter and stream encoding, and the XML command writer,
 * parser, reader, writer and tag table called directly.
 */
package com.seldabex.jturbo.rowset;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Scanner;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;
import com.seldabex.jturbo.driver.TransactionTest;

/** J15 (web row set over HTTP) and J16 (the servlet in Jetty, loaded from web.xml), plus the wire format rules. */
public class WebRowSetTest {

    /**
     * Set once in start and shared by every test; stopped after the last test.
     */
    static Server jetty;
    static String servletUrl;
    static String jdbcUrl;

    @BeforeClass
    public static void start() throws Exception {
        jdbcUrl = TestDb.url();
        // With parent loader priority, the web app loads classes from the test's class path before
        // its own.
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        app.setParentLoaderPriority(true);
        // Port 0 lets the system pick a free port, which is read back from the first connector
        // below.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        jetty.setHandler(app);
        jetty.start();
        // web.xml serves the README's server; here the servlet serves the test's stand-in server
        app.getServletHandler().getServlet("WebRowSetServlet").setInitParameter("jdbc-urls", jdbcUrl);
        servletUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/WebRowSetServlet";
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    /**
     * Each call returns a new row set; callers add parameters and, for writes, the table name.
     */
    static WebRowSet rowSet(String command) throws SQLException {
        WebRowSet rs = new WebRowSet();
        rs.setServletURL(servletUrl);
        rs.setUrl(jdbcUrl);
        rs.setUsername(TestDb.USER);
        rs.setPassword(TestDb.PASSWORD);
        rs.setCommand(command);
        return rs;
    }

    @Test
    public void webRowSetReadsAndAcceptsChangesThroughTheServlet() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table WRS_T (ID int, NAME varchar(20), PRICE float, MADE datetime, QTY int null)");
        s.executeUpdate("insert into WRS_T values (1, 'one', 1.5, '2020-01-02 03:04:05', null)");

        WebRowSet rs = rowSet("select ID, NAME, PRICE, MADE, QTY from WRS_T where ID = ?");
        rs.setInt(1, 1);
        rs.setTableName("WRS_T");
        rs.execute();
        assertTrue(rs.next());
        assertEquals("one", rs.getString(2));
        // PRICE comes back as a Double, and getBigDecimal gives 1.5 with scale 1 both by index and
        // by name.
        assertEquals(Double.valueOf(1.5), rs.getObject(3));
        assertEquals(new BigDecimal("1.5"), rs.getBigDecimal(3));
        assertEquals(new BigDecimal("1.5"), rs.getBigDecimal("PRICE"));
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), rs.getObject(4));
        assertNull(rs.getObject(5));

        rs.updateString(2, "uno");
        rs.updateRow();
        rs.acceptChanges();
        // Checked through a direct connection; QTY must stay null after the update of NAME.
        ResultSet check = s.executeQuery("select NAME, QTY from WRS_T where ID = 1");
        assertTrue(check.next());
        assertEquals("uno", check.getString(1));
        assertNull(check.getObject(2));

        // a NULL and an empty NAME come back apart, and the NULL row's update finds its row
        s.executeUpdate("insert into WRS_T values (2, null, null, null, 2), (3, '', null, null, 3)");
        // Setting the parameter again and calling execute re-reads the same row set with the new
        // value.
        rs.setInt(1, 3);
        rs.execute();
        assertTrue(rs.next());
        assertEquals("", rs.getString(2));
        assertFalse(rs.wasNull());
        rs.setInt(1, 2);
        rs.execute();
        assertTrue(rs.next());
        assertNull(rs.getString(2));
        assertTrue(rs.wasNull());
        // Row 2's NAME is null, so the update must still find that row for QTY to become 20.
        rs.updateInt(5, 20);
        rs.updateRow();
        rs.acceptChanges();
        check = s.executeQuery("select QTY from WRS_T where ID = 2");
        assertTrue(check.next());
        assertEquals(20, check.getInt(1));
        c.close();
    }

    @Test
    public void refusedWriteKeepsItsUpdatePendingUntilCorrected() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table WRS_R (ID int primary key, NAME varchar(5))");
        s.executeUpdate("insert into WRS_R values (2, 'b')");
        WebRowSet rs = rowSet("select ID, NAME from WRS_R");
        rs.setTableName("WRS_R");
        rs.execute();
        assertTrue(rs.next());
        // the insert takes the cursor's place, so it is sent before the refused update of ID 2
        rs.moveToInsertRow();
        rs.updateInt(1, 9);
        rs.updateString(2, "new");
        rs.insertRow();
        rs.moveToCurrentRow();
        rs.absolute(2);
        // Seven characters exceed varchar(5), so the server refuses this update.
        rs.updateString(2, "toolong");
        rs.updateRow();
        String table = "select concat(ID, '=', NAME) from WRS_R order by ID";
        // Both attempts must fail with 500 and leave only "2=b": the insert of ID 9 is not kept,
        // and both changes stay pending for the next attempt.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                rs.acceptChanges();
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("500"));
            }
            assertEquals("2=b", TransactionTest.rows(s.executeQuery(table)));
        }
        // Once the value fits, one acceptChanges writes both pending changes, giving "2=bb 9=new".
        rs.absolute(2);
        rs.updateString(2, "bb");
        rs.updateRow();
        rs.acceptChanges();
        assertEquals("2=bb 9=new", TransactionTest.rows(s.executeQuery(table)));
        c.close();
    }

    @Test
    public void missingParameterAndFailureGiveHttp500WithTheMessage() throws Exception {
        // A raw POST with a mode and commands but no jdbc-url parameter must get 500 with the
        // servlet's message in the error body.
        HttpURLConnection con = (HttpURLConnection) new URL(servletUrl).openConnection();
        con.setDoOutput(true);
        OutputStream out = con.getOutputStream();
        out.write("mode=read&commands=x".getBytes("US-ASCII"));
        out.close();
        assertEquals(500, con.getResponseCode());
        InputStream err = con.getErrorStream();
        // The \A delimiter makes Scanner return the whole stream as one token.
        assertTrue(new Scanner(err, "UTF-8").useDelimiter("\\A").next().contains("Did not receive a jdbc-url parameter"));

        try {
            rowSet("select * from NO_SUCH_TABLE").execute();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("500"));
        }

        // the servlet opens only the databases it is set to serve, not one that a request names
        WebRowSet other = rowSet("select 1");
        // The same database under another host name is not in the servlet's list, so it is
        // refused.
        other.setUrl(jdbcUrl.replace("127.0.0.1", "localhost"));
        try {
            other.execute();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("500"));
        }
    }

    @Test
    public void commandXmlCarriesDatesNullsAndDoublesToTheParser() {
        java.sql.Date day = new java.sql.Date(1577934245000L);
        // The vector holds the SQL first and then one Param per placeholder, so the parser must
        // return four values.
        Vector commands = new Vector();
        commands.add("update T set A = ?, B = ?, C = ?");
        commands.add(new Param(1, -99, day));
        commands.add(new Param(2, Types.INTEGER, null));
        commands.add(new Param(3, -99, Double.valueOf(2.25)));
        XmlRowsetParser parser = new XmlRowsetParser();
        parser.parse2(new CommandXMLWriter(commands).writeToXMLString());
        Vector values = parser.getValues();
        assertEquals(4, values.size());
        assertEquals(day, ((Param) values.get(1)).getValue());
        assertNull(((Param) values.get(2)).getValue());
        // The null value keeps its declared INTEGER type.
        assertEquals(Types.INTEGER, ((Param) values.get(2)).getType());
        assertEquals(Double.valueOf(2.25), ((Param) values.get(3)).getValue());
    }

    @Test
    public void dateAndStreamParametersReachTheQuery() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table WRS_P (ID int, MADE datetime, NAME varchar(10), DATA varbinary(10))");
        s.executeUpdate("insert into WRS_P values (1, '2020-01-02 03:04:05', 'abcd', 0x0aff)");
        Timestamp made = Timestamp.valueOf("2020-01-02 03:04:05");
        WebRowSet rs = rowSet("select ID from WRS_P where MADE = ?");
        // The timestamp is bound once with a Calendar and once through setObject; each must match
        // MADE and return ID 1.
        rs.setTimestamp(1, made, Calendar.getInstance());
        rs.execute();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        rs = rowSet("select ID from WRS_P where MADE = ?");
        rs.setObject(1, made, Types.TIMESTAMP);
        rs.execute();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));

        // a reader that hands out two characters per call is read to the declared length
        rs = rowSet("select ID from WRS_P where NAME = ?");
        rs.setCharacterStream(1, new FilterReader(new StringReader("abcd")) {
            // Every read is capped at two characters, so four characters need at least two reads.
            public int read(char[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 2)); }
        }, 4);
        rs.execute();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        // ASCII and binary streams send their content
        rs = rowSet("select ID from WRS_P where NAME = ? and DATA = ?");
        rs.setAsciiStream(1, new ByteArrayInputStream("abcd".getBytes("US-ASCII")), 4);
        // Four ASCII bytes and two binary bytes must match the row's NAME and DATA together.
        rs.setBinaryStream(2, new ByteArrayInputStream(new byte[] { 0x0a, (byte) 0xff }), 2);
        rs.execute();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        // a reader that fails is reported, not sent as an empty string
        rs = rowSet("select ID from WRS_P where NAME = ?");
        rs.setCharacterStream(1, new FilterReader(new StringReader("abcd")) {
            // Every read throws, and execute must report that message.
            public int read(char[] b, int off, int len) throws IOException { throw new IOException("unreadable"); }
        }, 4);
        try {
            rs.execute();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unreadable"));
        }
        c.close();
    }

    @Test
    public void rowWithANullColumnIsDeleted() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table WRS_X (ID int, NAME varchar(5))");
        s.executeUpdate("insert into WRS_X values (1, null), (2, 'b')");
        WebRowSet rs = rowSet("select ID, NAME from WRS_X order by ID");
        rs.setTableName("WRS_X");
        rs.execute();
        assertTrue(rs.next());
        // The delete of row 1 must match its null NAME, leaving only ID 2.
        rs.deleteRow();
        rs.acceptChanges();
        assertEquals("2", TransactionTest.rows(s.executeQuery("select ID from WRS_X")));
        c.close();
    }

    @Test
    public void lineBreaksAndAccentsInAValueComeBackUnchanged() throws Exception {
        java.sql.Connection c = TestDb.connect();
        c.createStatement().executeUpdate("create table WRS_N (ID int, NAME varchar(20))");
        PreparedStatement ps = c.prepareStatement("insert into WRS_N values (1, ?)");
        // The accented letter, the euro sign and the newline must survive the XML and HTTP trip
        // unchanged.
        ps.setString(1, "caf\u00e9 \u20ac\nbar");
        ps.executeUpdate();
        WebRowSet rs = rowSet("select NAME from WRS_N");
        rs.execute();
        assertTrue(rs.next());
        assertEquals("caf\u00e9 \u20ac\nbar", rs.getString(1));
        c.close();
    }

    @Test
    public void unreadableReplyIsReportedAsAFailure() {
        String doc = "<resultset><metadata><column_count>1</column_count>"
            + "<column><class_name>java.lang.Integer</class_name><precision>P</precision></column></metadata></resultset>";
        // readXMLString gives 1 for a readable reply and 0 when the precision is empty or the
        // document stops after its opening tags.
        assertEquals(1, new ResultSetXMLReader().readXMLString(doc.replace("P", "10")));
        assertEquals(0, new ResultSetXMLReader().readXMLString(doc.replace("P", "")));
        assertEquals(0, new ResultSetXMLReader().readXMLString("<resultset><metadata>"));
    }

    @Test
    public void xmlTagsKeepColumnNumberAndValueApart() {
        new RowSetXmlTags();
        // lookupTag maps the name to its tag and tagName maps a tag back to its name; the column
        // number and value tags must not be confused.
        assertEquals(RowSetXmlTags.TAG_COL_NUMBER, RowSetXmlTags.lookupTag(RowSetXmlTags.COL_NUMBER));
        assertEquals(RowSetXmlTags.COL_VALUE, RowSetXmlTags.tagName(RowSetXmlTags.TAG_COL_VALUE));
    }

    @Test
    public void resultSetXmlWriterWritesItsOwnResultSetAndNullForAFailedOne() throws Exception {
        java.sql.Connection c = TestDb.connect();
        ResultSetXmlWriter first = new ResultSetXmlWriter(c.createStatement().executeQuery("select 'first'"));
        ResultSet rs = c.createStatement().executeQuery("select 'second'");
        rs.close();
        // A writer built over a closed result set gives null from toXml.
        ResultSetXmlWriter failed = new ResultSetXmlWriter(rs);
        String xml = first.toXml();
        // The first writer's XML must hold its own value, although another result set was opened
        // on the connection after it.
        assertTrue(xml, xml.contains("first"));
        assertNull(failed.toXml());
        c.close();
    }
}

package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** Opening a connection by URL (J1), escapes through a connection (J3) and the debug log (J17). */
public class ConnectTest {
    private static String host;

    @BeforeClass
    public static void start() throws Exception {
        host = "127.0.0.1:" + TestDb.port();
    }

    @Test
    public void connectsByBothUrlFormsWithUserFromUrlOrProperties() throws Exception {
        String[] urls = {"jdbc:JTurbo://" + host + "/" + TestDb.DATABASE + "/user=sa/password=sa",
            "jdbc:JTurbo:alt://" + host + "?database=" + TestDb.DATABASE + "&user=sa&password=sa"};
        for (String url : urls) {
            assertOne(DriverManager.getConnection(url));
        }
        assertOne(DriverManager.getConnection("jdbc:JTurbo:alt://" + host + "?database=" + TestDb.DATABASE,
                props("user", TestDb.USER, "password", TestDb.PASSWORD)));
    }

    private static void assertOne(java.sql.Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("select 1");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        c.close();
    }

    @Test
    public void refusesForeignUrlsAndMissingOrEmptyCredentials() throws Exception {
        String url = TestDb.url();
        assertNull(DriverManager.getDriver(url).connect("jdbc:other://" + host + "/db", new Properties()));
        assertRefused(url, props("password", TestDb.PASSWORD), "Need to specify a username");
        assertRefused(url, props("user", "", "password", TestDb.PASSWORD), "Cannot specify an empty string for the username");
        assertRefused(url, props("user", TestDb.USER), "Need to specify a password");
    }

    /** A login without a database in its packet switches with "use"; a failed switch refuses the connection. */
    @Test
    public void refusesADatabaseTheUseStatementCannotSwitchTo() throws Exception {
        assertRefused("jdbc:JTurbo://" + host + "/NOSUCHDB", props("user", TestDb.USER, "password", TestDb.PASSWORD,
                "sql70", "false"), "Database 'NOSUCHDB' does not exist");
    }

    /** A fresh Properties each time: the driver fills the caller's Properties with what it parses. */
    private static Properties props(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    private static void assertRefused(String url, Properties info, String message) {
        try {
            DriverManager.getConnection(url, info).close();
            fail(message);
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void unreachableHostAndLoginTimeoutHaveTheirSqlStates() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, local)) {
            closed = s.getLocalPort();
        }
        assertState("jdbc:JTurbo://127.0.0.1:" + closed + "/db", "08S01");
        List<Socket> queued = new ArrayList<Socket>();
        // full: never accepts, and its backlog is filled so a further connect hangs
        try (ServerSocket full = new ServerSocket(0, 1, local); ServerSocket silent = new ServerSocket(0, 1, local)) {
            for (boolean hangs = false; !hangs && queued.size() < 20; ) {
                Socket s = new Socket();
                queued.add(s);
                try {
                    s.connect(full.getLocalSocketAddress(), 300);
                } catch (SocketTimeoutException e) {
                    hangs = true;
                }
            }
            DriverManager.setLoginTimeout(1);
            long begin = System.currentTimeMillis();
            assertState("jdbc:JTurbo://127.0.0.1:" + full.getLocalPort() + "/db", "HYT00");
            // silent: the connect succeeds but the login is never answered; the timeout bounds the reads
            try {
                DriverManager.getConnection("jdbc:JTurbo://127.0.0.1:" + silent.getLocalPort() + "/db", props("user",
                        TestDb.USER, "password", TestDb.PASSWORD));
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Read timed out"));
            }
            assertTrue(System.currentTimeMillis() - begin < 6000);
        } finally {
            DriverManager.setLoginTimeout(0);
            for (Socket s : queued) {
                s.close();
            }
        }
    }

    private static void assertState(String url, String state) {
        try {
            DriverManager.getConnection(url, TestDb.USER, TestDb.PASSWORD).close();
            fail(url);
        } catch (SQLException e) {
            assertEquals(e.getMessage(), state, e.getSQLState());
        }
    }

    @Test
    public void escapesAreTranslatedForNativeSqlAndStatements() throws Exception {
        java.sql.Connection c = TestDb.connect();
        assertEquals("select  UPPER(NAME) ,  ABS(I)  from T", c.nativeSQL("select {fn ucase(NAME)}, {fn abs(I)} from T"));
        Statement s = c.createStatement();
        s.executeUpdate("create table ESC_A (I int, T datetime)");
        s.executeUpdate("create table ESC_B (I int, V varchar(10))");
        s.executeUpdate("insert into ESC_A values (1, {ts '2020-01-02 03:04:05'})");
        s.executeUpdate("insert into ESC_A values (2, {d '2021-05-06'})");
        s.executeUpdate("insert into ESC_B values (1, 'x')");
        ResultSet rs = s.executeQuery("select a.I, {fn abs(-a.I)}, b.V, a.T, {fn ucase(b.V)}, {fn year(a.T)},"
                + " {fn ucase('ab')}, {fn locate('b', 'abc')}, {fn locate('an', 'banana', 3)}"
                + " from {oj ESC_A a left outer join ESC_B b"
                + " on a.I = b.I} where a.T >= {d '2020-01-01'} order by a.I");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(2));
        assertEquals("x", rs.getString(3));
        assertEquals(java.sql.Timestamp.valueOf("2020-01-02 03:04:05"), rs.getTimestamp(4));
        assertEquals("X", rs.getString(5));
        assertEquals(2020, rs.getInt(6));
        assertEquals("AB", rs.getString(7));
        assertEquals(2, rs.getInt(8));
        assertEquals(4, rs.getInt(9));
        assertTrue(rs.next());
        assertNull(rs.getString(3));
        assertEquals(java.sql.Timestamp.valueOf("2021-05-06 00:00:00"), rs.getTimestamp(4));
        assertEquals(2021, rs.getInt(6));
        assertFalse(rs.next());
        try {
            c.nativeSQL("select {nosuch 1}");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Unknown escape sequence '{nosuch 1}'"));
        }
        s.executeUpdate("drop table ESC_A");
        s.executeUpdate("drop table ESC_B");
        s.execute("create alias ESC_UP for '" + getClass().getName() + ".up'");
        assertEquals(" ESC_UP 'ab'  ", c.nativeSQL("{call ESC_UP('ab')}"));
        assertTrue(s.execute("{call ESC_UP('ab')}"));
        rs = s.getResultSet();
        assertTrue(rs.next());
        assertEquals("AB", rs.getString(1));
        c.close();
    }

    public static String up(String v) {
        return v.toUpperCase();
    }

    /** J17 through DriverManager; through a DataSource in PoolTest.dataSourceConnectsAndLogsDebugLinesToItsWriter. */
    @Test
    public void debugLinesGoToTheLogWriter() throws Exception {
        StringWriter log = new StringWriter();
        DriverManager.setLogWriter(new PrintWriter(log, true));
        try {
            java.sql.Connection c = TestDb.connect();
            c.createStatement().executeQuery("select 1").close();
            c.close();
        } finally {
            DriverManager.setLogWriter(null);
        }
        String text = log.toString();
        assertTrue(text, text.contains("DEBUG: Creating connection ["));
        assertTrue(text, text.contains("password=****"));
        assertFalse(text, text.contains("password=" + TestDb.PASSWORD));
        assertTrue(text, text.contains("DEBUG: Sending statement: select 1"));
    }
}

package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** J11, J12, J17: the data source beans, pooled connections and the pool manager. */
public class PoolTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test; the returned port is not kept here, and bean() asks TestDb
        // for it again.
        TestDb.port();
    }

    /**
     * Generic so the caller keeps its subclass type: bean(new PoolManagerDataSource()) returns a
     * PoolManagerDataSource, so pool setters can be called without a cast.
     */
    static <T extends DataSource> T bean(T ds) throws Exception {
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(TestDb.port());
        ds.setDatabaseName(TestDb.DATABASE);
        ds.setUser(TestDb.USER);
        ds.setPassword(TestDb.PASSWORD);
        return ds;
    }

    @Test
    public void dataSourceConnectsAndLogsDebugLinesToItsWriter() throws Exception {
        DataSource ds = bean(new DataSource());
        StringWriter log = new StringWriter();
        // The writer collects every debug line the data source logs, so the assertions below can
        // search the whole text after the connection closes.
        ds.setLogWriter(new PrintWriter(log));
        java.sql.Connection c = ds.getConnection();
        ResultSet rs = c.createStatement().executeQuery("select 1");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        c.close();
        assertTrue(log.toString(), log.toString().contains("DEBUG: Creating connection ["));
        // The password appears only masked; the second check fails if the real TestDb password is
        // written anywhere in the log.
        assertTrue(log.toString().contains("password=****"));
        assertFalse(log.toString().contains("password=" + TestDb.PASSWORD));
        assertTrue(log.toString().contains("DEBUG: Sending statement: select 1"));
    }

    @Test
    public void dataSourceRebuiltFromItsJndiReferenceConnects() throws Exception {
        Reference ref = bean(new ConnectionPoolDataSource()).getReference();
        // Passing a null name, context and environment leaves only the Reference itself to say
        // which object to build.
        Object o = NamingManager.getObjectInstance(ref, null, null, null);
        // Compares exact classes, so the rebuilt object must be a ConnectionPoolDataSource and not
        // a subclass or the plain DataSource.
        assertEquals(ConnectionPoolDataSource.class, o.getClass());
        PooledConnection pc = ((ConnectionPoolDataSource) o).getPooledConnection();
        pc.getConnection().createStatement().executeQuery("select 1").close();
        pc.close();
    }

    @Test
    public void dataSourceRefusesMissingProperties() throws Exception {
        DataSource ds = bean(new DataSource());
        // Each case starts from a fresh, complete bean and removes only one property, so the
        // refusal can come only from that property; a null and an empty string are both refused.
        ds.setDatabaseName(null);
        assertRefused(ds, "A databaseName must be specifed");
        ds = bean(new DataSource());
        ds.setUser("");
        assertRefused(ds, "A user must be specifed");
        ds = bean(new DataSource());
        ds.setPassword(null);
        assertRefused(ds, "A password must be specifed");
    }

    @Test
    public void dataSourceLoginTimeoutBoundsALoginNobodyAnswers() throws Exception {
        // The loopback socket accepts TCP connections into its backlog of 10 but never answers, so
        // the login waits for a reply that never comes.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 10, java.net.InetAddress.getByName("127.0.0.1"))) {
            DataSource ds = bean(new DataSource());
            ds.setPortNumber(silent.getLocalPort());
            ds.setLoginTimeout(1);
            long start = System.currentTimeMillis();
            try {
                ds.getConnection().close();
                fail("connected to a silent port");
            } catch (SQLException expected) {
            }
            // Only the one-second login timeout can end the wait; the ten-second bound leaves room
            // for slow machines while still catching an unbounded wait.
            assertTrue(System.currentTimeMillis() - start < 10000);
        }
    }

    /**
     * getConnection must throw; close() and fail() run only if a connection was made. The message
     * is matched by its ending, so any prefix the driver adds is allowed.
     */
    private static void assertRefused(DataSource ds, String message) {
        try {
            ds.getConnection().close();
            fail("connected");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(message));
        }
    }

    /**
     * Records events in arrival order as short strings, so a test can compare the whole list at
     * once through toString(), for example "[closed true]".
     */
    static class Listener implements ConnectionEventListener {
        final List<String> events = new ArrayList<String>();
        public void connectionClosed(ConnectionEvent e) { events.add("closed " + (e.getSource() != null)); }
        public void connectionErrorOccurred(ConnectionEvent e) { events.add("error " + e.getSQLException().getSQLState()); }
    }

    @Test
    public void closingTheHandleTellsListenersAndKeepsThePhysicalConnection() throws Exception {
        PooledConnection pc = bean(new ConnectionPoolDataSource()).getPooledConnection();
        Listener l = new Listener();
        pc.addConnectionEventListener(l);
        java.sql.Connection h = pc.getConnection();
        h.createStatement().executeQuery("select 1").close();
        // Closing the handle must fire exactly one connectionClosed event, and that event must
        // carry a source.
        h.close();
        assertEquals("[closed true]", l.events.toString());
        assertTrue(h.isClosed());
        try {
            h.createStatement();
            fail("a closed handle was used");
        } catch (SQLException expected) {
        }
        // A new handle from the same PooledConnection still runs queries, showing that closing the
        // handle left the physical connection open.
        ResultSet rs = pc.getConnection().createStatement().executeQuery("select 2");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        pc.close();
    }

    @Test
    public void aBrokenLinkTellsListenersConnectionErrorOccurred() throws Exception {
        // The cast to PooledConnectionImpl exposes physicalConnection, whose session socket is
        // closed directly below to break the link under the open handle.
        PooledConnectionImpl pc = (PooledConnectionImpl) bean(new ConnectionPoolDataSource()).getPooledConnection();
        Listener l = new Listener();
        pc.addConnectionEventListener(l);
        java.sql.Connection h = pc.getConnection();
        // With autocommit off, commit() has to reach the server, so it fails over the broken link
        // just like the two queries.
        h.setAutoCommit(false);
        java.sql.Statement s = h.createStatement();
        // A statement reports the logical handle as its connection, not the physical connection
        // behind it.
        assertSame(h, s.getConnection());
        java.sql.PreparedStatement ps = h.prepareStatement("select ?");
        ps.setInt(1, 1);
        ((Connection) pc.physicalConnection).session.socket.close();
        try {
            ps.executeQuery();
            fail("prepared query over a closed socket");
        } catch (SQLException e) {
            assertEquals("08S01", e.getSQLState());
        }
        try {
            s.executeQuery("select 1");
            fail("queried over a closed socket");
        } catch (SQLException e) {
            assertEquals("08S01", e.getSQLState());
        }
        try {
            h.commit();
            fail("committed over a closed socket");
        } catch (SQLException e) {
            assertEquals("08S01", e.getSQLState());
        }
        // Each of the three failures fires its own connectionErrorOccurred event with SQL state
        // 08S01, so the list holds three entries.
        assertEquals("[error 08S01, error 08S01, error 08S01]", l.events.toString());
    }

    @Test
    public void poolManagerEvictsAnIdleConnectionAndRefillsToItsMinimum() throws Exception {
        PoolManagerDataSource pool = bean(new PoolManagerDataSource());
        StringWriter log = new StringWriter();
        pool.setLogWriter(new PrintWriter(log));
        // A minimum of one means the pool must open a replacement after it evicts the only idle
        // connection.
        pool.setMinPoolSize(1);
        pool.setPropertyCycle(1);
        try {
            java.sql.Connection c = pool.getConnection();
            pool.setMaxIdleTime(1); // the checker thread has started with no idle limit
            assertEquals(1, pool.inUseConnections.size());
            c.close();
            assertEquals(0, pool.inUseConnections.size());
            assertEquals(1, pool.availableConnections.size());
            PooledConnectionImpl first = (PooledConnectionImpl) pool.availableConnections.elementAt(0);
            // One deadline covers both waits: first until the idle connection leaves the pool,
            // then until the pool refills to its minimum.
            long end = System.currentTimeMillis() + 15000;
            while (pool.availableConnections.contains(first) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // The evicted connection is closed, not just removed, and the single available
            // connection found later is a new one.
            assertTrue(first.physicalConnection.isClosed());
            while (pool.availableConnections.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals(1, pool.availableConnections.size());
            assertTrue(log.toString(), log.toString().contains("DEBUG: Evicted connection from pool"));
            pool.getConnection().createStatement().executeQuery("select 1").close();
        } finally {
            pool.close();
        }
    }

    @Test
    public void poolManagerHandsOutNoMoreThanItsMaximum() throws Exception {
        // With a maximum of one, a second getConnection() must wait while the first connection is
        // in use.
        final PoolManagerDataSource pool = bean(new PoolManagerDataSource());
        pool.setMaxPoolSize(1);
        try {
            java.sql.Connection c = pool.getConnection();
            // A one-element array lets the anonymous thread hand its connection back. An
            // SQLException in that thread leaves the slot null, so assertNotNull fails.
            final java.sql.Connection[] second = new java.sql.Connection[1];
            Thread t = new Thread() {
                public void run() {
                    try { second[0] = pool.getConnection(); } catch (SQLException e) { }
                }
            };
            t.start();
            t.join(500);
            // After 500 ms the second request is still blocked because the only connection is
            // held.
            assertNull(second[0]);
            c.close();
            // Closing c returns the one connection to the pool; the waiting thread must then
            // receive it within five seconds, keeping the in-use count at one.
            t.join(5000);
            assertNotNull(second[0]);
            assertEquals(1, pool.inUseConnections.size());
            second[0].close();
        } finally {
            pool.close();
        }
    }
}

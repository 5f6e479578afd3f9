/*
 * Tests the driver's JDBC transaction control: commit, rollback, unnamed and named savepoints,
 * savepoint release, and the isolation level. Each test opens its own connections through TestDb,
 * creates a table, turns off auto-commit and drives a fixed order of transaction calls. It then
 * checks the visible rows from a second connection, the error messages or the session's level, and
 * drops the table. The static rows helper is also used by WebRowSetTest.
 */
package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** J8: transactions and savepoints. */
public class TransactionTest {

    @BeforeClass
    public static void start() throws Exception {
        // Called only for its effect before any test; the returned URL is not kept.
        TestDb.url();
    }

    /**
     * Reads every row's first column with getString, joined by single spaces; trim removes the
     * trailing space, so rows 1 and 3 give "1 3" and an empty result gives "".
     */
    public static String rows(ResultSet rs) throws SQLException {
        StringBuilder b = new StringBuilder();
        while (rs.next()) {
            b.append(rs.getString(1)).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void commitRollbackSavepointsAndIsolation() throws Exception {
        // The second connection sees only what c has committed, so its query at the end shows what
        // the transaction calls really kept.
        java.sql.Connection c = TestDb.connect(), other = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table TX_T (I int)");
        c.setAutoCommit(false);
        s.executeUpdate("insert into TX_T values (1)");
        c.commit();
        s.executeUpdate("insert into TX_T values (2)");
        // Only value 2 is discarded, since value 1 was already committed.
        c.rollback();
        s.executeUpdate("insert into TX_T values (3)");
        Savepoint sp = c.setSavepoint();
        s.executeUpdate("insert into TX_T values (4)");
        // Undoes value 4 but keeps 3, which was inserted before the savepoint was set.
        c.rollback(sp);
        Savepoint named = c.setSavepoint("TX_S");
        c.releaseSavepoint(named);
        try {
            c.rollback(named);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("released"));
        }
        c.commit();
        // Traced: 1 committed, 2 rolled back, 3 kept and committed at the commit just above, 4
        // undone by the savepoint, giving "1 3".
        assertEquals("1 3", rows(other.createStatement().executeQuery("select I from TX_T order by I")));
        c.setAutoCommit(true);

        // The level is checked both through the JDBC getter and through the server's own SESSIONS
        // row for this session.
        c.setTransactionIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(java.sql.Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
        assertEquals("SERIALIZABLE", rows(s.executeQuery(
            "select ISOLATION_LEVEL from INFORMATION_SCHEMA.SESSIONS where SESSION_ID = SESSION_ID()")));
        s.executeUpdate("drop table TX_T");
        other.close();
        c.close();
    }

    @Test
    public void commitReleasesSavepointsAndBadLevelIsNotKept() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table TX_C (I int)");
        c.setAutoCommit(false);
        Savepoint sp = c.setSavepoint("TX_A");
        // The commit must release sp, so the savepoint of the same name set next is a new one and
        // rolling back to sp still reports "released".
        c.commit();
        c.setSavepoint("TX_A");
        s.executeUpdate("insert into TX_C values (31)");
        try {
            c.rollback(sp);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("released"));
        }
        c.rollback();
        c.setAutoCommit(true);
        // Turning auto-commit on when it is already on must not leave an extra statement open; the
        // driver's own Connection class exposes the count.
        int open = ((Connection) c).getNumStatements();
        c.setAutoCommit(true);
        assertEquals(open, ((Connection) c).getNumStatements());
        try {
            // A level of 3 is refused, and the getter below shows the connection kept
            // READ_COMMITTED instead of storing the refused value.
            c.setTransactionIsolation(3);
            fail();
        } catch (SQLException e) {
        }
        assertEquals(java.sql.Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        s.executeUpdate("drop table TX_C");
        c.close();
    }
}

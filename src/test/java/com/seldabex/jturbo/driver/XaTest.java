/*
 * Tests XA branches through JTXADataSource, where one XAConnection gives both an XAResource and a
 * Connection whose local transaction carries the branch. The first test takes one branch through
 * start, end, prepare, recover and a two-phase commit, and a second branch through rollback. A
 * plain connection from the same data source then shows only the committed row. The second test
 * calls the resource in wrong orders and checks each XAException error code. TestXid supplies ids,
 * and assertXaError wraps a call that must fail with a given code.
 */
package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** J13: an XA branch driven through JTXADataSource on the connection's local transaction. */
public class XaTest {

    @BeforeClass
    public static void start() throws Exception {
        // Called only for its effect before any test; the result is not kept.
        TestDb.port();
    }

    /**
     * The format id and branch qualifier are fixed, and the global id is the constructor's int
     * cast to a byte. Equality and hash use only that byte, so new TestXid(1) equals another new
     * TestXid(1), and 257 would also become byte 1.
     */
    static class TestXid implements Xid {
        final byte id;
        TestXid(int id) { this.id = (byte) id; }
        public int getFormatId() { return 1; }
        public byte[] getGlobalTransactionId() { return new byte[] { id }; }
        public byte[] getBranchQualifier() { return new byte[] { 1 }; }
        public boolean equals(Object o) { return o instanceof TestXid && ((TestXid) o).id == id; }
        public int hashCode() { return id; }
    }

    /**
     * Runs count(*) on the given connection and steps to its single row before reading it.
     */
    private static int count(java.sql.Connection c, String table) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void oneBranchCommitsTwoPhaseAnotherRollsBack() throws Exception {
        JTXADataSource ds = PoolTest.bean(new JTXADataSource());
        XAConnection xc = ds.getXAConnection();
        // A plain connection outside the branch, so it sees only committed rows and can drop the
        // table afterwards.
        java.sql.Connection other = ds.getConnection();
        try {
            XAResource xa = xc.getXAResource();
            java.sql.Connection c = xc.getConnection();
            Statement s = c.createStatement();
            s.executeUpdate("create table xa_t (id int)");

            Xid x1 = new TestXid(1);
            xa.start(x1, XAResource.TMNOFLAGS);
            s.executeUpdate("insert into xa_t values (1)");
            xa.end(x1, XAResource.TMSUCCESS);
            // After a successful prepare, the branch must be listed by a start scan and by a
            // combined start-and-end scan.
            assertEquals(XAResource.XA_OK, xa.prepare(x1));
            assertEquals(Arrays.asList(x1), Arrays.asList(xa.recover(XAResource.TMSTARTRSCAN)));
            assertEquals(Arrays.asList(x1), Arrays.asList(xa.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)));
            // Passing false for onePhase completes the two-phase commit; afterwards no branch is
            // left to recover and the connection is back in auto-commit.
            xa.commit(x1, false);
            assertEquals(0, xa.recover(XAResource.TMNOFLAGS).length);
            assertTrue(c.getAutoCommit());

            Xid x2 = new TestXid(2);
            xa.start(x2, XAResource.TMNOFLAGS);
            s.executeUpdate("insert into xa_t values (2)");
            xa.end(x2, XAResource.TMSUCCESS);
            // The branch ended with TMSUCCESS but is rolled back, so row 2 is discarded and only
            // one row remains.
            xa.rollback(x2);

            assertEquals(1, count(other, "xa_t"));
        } finally {
            // Dropping through other in the finally block leaves no table behind even when an
            // assertion fails.
            other.createStatement().executeUpdate("drop table xa_t");
            other.close();
            xc.close();
        }
    }

    /**
     * Fails with "accepted" if the call returns normally; otherwise compares errorCode and shows
     * the exception's message on a mismatch. Exceptions other than XAException pass straight out.
     */
    private static void assertXaError(int code, XaCall call) {
        try {
            call.run();
            fail("accepted");
        } catch (XAException e) {
            assertEquals(e.getMessage(), code, e.errorCode);
        }
    }

    /**
     * Lets a lambda throw the checked XAException, which Runnable would not allow.
     */
    interface XaCall { void run() throws XAException; }

    @Test
    public void misuseIsRefusedWithItsXaErrorCode() throws Exception {
        XAConnection xc = PoolTest.bean(new JTXADataSource()).getXAConnection();
        try {
            final XAResource xa = xc.getXAResource();
            final Xid x1 = new TestXid(1), x2 = new TestXid(2);
            assertXaError(XAException.XAER_INVAL, () -> xa.commit(x1, true));
            xa.start(x1, XAResource.TMNOFLAGS);
            // While x1 is active, starting x2 is invalid and ending x2, which never started, names
            // an unknown branch.
            assertXaError(XAException.XAER_INVAL, () -> xa.start(x2, XAResource.TMNOFLAGS));
            assertXaError(XAException.XAER_NOTA, () -> xa.end(x2, XAResource.TMSUCCESS));
            try {
                // A local commit on the branch's connection must be refused while the branch is
                // open.
                xc.getConnection().commit();
                fail("a local commit inside the branch");
            } catch (SQLException expected) {
            }
            // Ending with TMFAIL marks the branch failed, so prepare and commit then fail with a
            // protocol error.
            xa.end(x1, XAResource.TMFAIL);
            assertXaError(XAException.XAER_PROTO, () -> xa.prepare(x1));
            assertXaError(XAException.XAER_PROTO, () -> xa.commit(x1, true));
            assertXaError(XAException.XAER_INVAL, () -> xa.recover(XAResource.TMJOIN));
            // After forget, x1 is no longer known, so its rollback is refused.
            xa.forget(x1);
            assertXaError(XAException.XAER_INVAL, () -> xa.rollback(x1));
        } finally {
            xc.close();
        }
    }
}

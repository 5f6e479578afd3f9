/*
 * Tests the cached row set. CachedRowSet runs its own command with a URL, user and password, lets
 * the cursor move and edit rows offline, and acceptChanges writes updates, inserts and deletes
 * back to the table. BaseCachedRowSet is filled from an open driver result set with populate. The
 * helpers build a three-row table where row 2 has a null QTY, make a configured row set, print a
 * table as "ID=NAME/QTY " and count server sessions. The session count shows whether connections
 * the row set opened were closed. Other tests cover conflicting and refused writes, parameter
 * binding and taking the table from metadata.
 */
package com.seldabex.jturbo.rowset;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** J14: the cached row set, filled by its own command or from a driver result set. */
public class CachedRowSetTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDb.url();
    }

    /**
     * Leaves the connection open for the caller, who uses it to read the table and must close it.
     */
    private static Connection table(String name) throws Exception {
        Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table " + name + " (ID int primary key, NAME varchar(20), QTY int)");
        s.executeUpdate("insert into " + name + " values (1, 'a', 10)");
        s.executeUpdate("insert into " + name + " values (2, 'b', null)");
        s.executeUpdate("insert into " + name + " values (3, 'c', 30)");
        return c;
    }

    /**
     * The row set gets no connection; it opens its own from the URL and credentials when it reads
     * or writes.
     */
    private static CachedRowSet rowSet(String command) throws Exception {
        CachedRowSet crs = new CachedRowSet();
        crs.setCommand(command);
        crs.setUrl(TestDb.url());
        crs.setUsername(TestDb.USER);
        crs.setPassword(TestDb.PASSWORD);
        return crs;
    }

    /**
     * getObject on a null QTY appends "null", so the first test expects "2=B/null 3=c/30 4=d/null
     * ".
     */
    private static String contents(Connection c, String name) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("select ID, NAME, QTY from " + name + " order by ID");
        StringBuilder seen = new StringBuilder();
        while (rs.next())
            seen.append(rs.getInt(1)).append('=').append(rs.getString(2)).append('/').append(rs.getObject(3)).append(' ');
        return seen.toString();
    }

    /**
     * Counts every session, the caller's own included.
     */
    private static int sessions(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("select count(*) from INFORMATION_SCHEMA.SESSIONS");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void executesMovesAndWritesUpdateInsertAndDeleteBack() throws Exception {
        Connection c = table("CRS_A");
        CachedRowSet crs = rowSet("select ID, NAME, QTY from CRS_A order by ID");
        crs.setTableName("CRS_A");
        // Taken before execute, so the final check shows that the row set's own sessions are gone
        // again.
        int sessions = sessions(c);
        crs.execute();

        assertEquals(3, crs.getRowCount());
        assertTrue(crs.last());
        assertEquals("c", crs.getString("NAME"));
        assertTrue(crs.previous());
        assertEquals(2, crs.getInt(1));
        // A null INT reads as 0, and wasNull is what tells it apart from a real zero.
        assertEquals(0, crs.getInt(3));
        assertTrue(crs.wasNull());

        // row 2 holds a null, so its WHERE clause has IS NULL and one placeholder fewer
        crs.updateString("NAME", "B");
        crs.updateRow();
        assertTrue(crs.rowUpdated());
        // The original row holds the values from before updateRow, so NAME is still "b", and it
        // has exactly one row.
        ResultSet original = crs.getOriginalRow();
        assertTrue(original.next());
        assertEquals("b", original.getString(2));
        assertFalse(original.next());

        assertTrue(crs.absolute(1));
        // Row 1 is deleted and row 4 inserted with a null QTY; moveToCurrentRow returns the cursor
        // before one acceptChanges writes all three changes.
        crs.deleteRow();
        crs.moveToInsertRow();
        crs.updateInt(1, 4);
        crs.updateString(2, "d");
        crs.updateNull(3);
        crs.insertRow();
        crs.moveToCurrentRow();
        crs.acceptChanges();

        assertEquals("2=B/null 3=c/30 4=d/null ", contents(c, "CRS_A"));

        // the written rows now stand as in the table: a second acceptChanges writes only the new
        // change, and each acceptChanges closes the connection it opened
        assertEquals(3, crs.getRowCount());
        assertTrue(crs.absolute(2));
        assertEquals("B", crs.getString(2));
        // The row at position 2 is ID 2, and only its new QTY of 20 is expected to change in the
        // table.
        crs.updateInt(3, 20);
        crs.updateRow();
        crs.acceptChanges();
        assertEquals("2=B/20 3=c/30 4=d/null ", contents(c, "CRS_A"));
        // Polls up to 100 times at 20 ms, about two seconds, because a closed session can still be
        // listed briefly.
        for (int i = 0; sessions(c) > sessions && i < 100; i++)
            Thread.sleep(20);
        assertTrue(sessions(c) <= sessions);
        c.close();
    }

    @Test
    public void populatedFromDriverResultSetIsReadAfterTheConnectionCloses() throws Exception {
        Connection c = table("CRS_B");
        ResultSet rs = c.createStatement().executeQuery("select ID, NAME, QTY from CRS_B order by ID");
        BaseCachedRowSet crs = new BaseCachedRowSet();
        // populate copies the rows, so crs stays readable after c is closed below.
        crs.populate(rs);
        // a BIT and a SMALLINT keep the driver's Boolean and Short, which the number getters read
        BaseCachedRowSet types = new BaseCachedRowSet();
        types.populate(c.createStatement().executeQuery("select cast(1 as bit), cast(7 as smallint)"));
        assertTrue(types.next());
        assertEquals(1, types.getInt(1));
        // SMALLINT 7 read as a double is 7.0, compared with a delta of 0.
        assertEquals(7.0, types.getDouble(2), 0);
        c.close();

        // Uppercased so that the case the metadata reports does not matter.
        assertEquals("NAME", crs.getMetaData().getColumnName(2).toUpperCase());
        assertTrue(crs.absolute(3));
        assertEquals(3, crs.getInt("ID"));
        assertEquals(30L, crs.getLong(3));
        // With scale 2, the value 30 becomes 30.00; BigDecimal equality also compares scale, so
        // "30" would not match.
        assertEquals(new BigDecimal("30.00"), crs.getBigDecimal(3, 2));
        assertTrue(crs.first());
        assertEquals("a", crs.getString(2));

        // the updates by name and to null store their value like the other update methods
        crs.updateString("NAME", "x");
        crs.updateNull("QTY");
        assertEquals("x", crs.getString(2));
        assertNull(crs.getObject(3));
        crs.updateRow();
        assertTrue(crs.rowUpdated());
    }

    @Test
    public void writerRefusesARowChangedOnTheServerMeanwhileAndKeepsNoOtherChange() throws Exception {
        Connection c = table("CRS_C");
        // With the parameter set to 1, only rows 2 and 3 are read.
        CachedRowSet crs = rowSet("select ID, NAME, QTY from CRS_C where ID > ? order by ID");
        crs.setTableName("CRS_C");
        crs.setInt(1, 1);
        crs.execute();
        assertEquals(2, crs.getRowCount());

        // Row 2 changes on the server after the read, so its original values no longer match the
        // table.
        c.createStatement().executeUpdate("update CRS_C set NAME = 'server' where ID = 2");
        assertTrue(crs.next());
        crs.updateString(2, "mine");
        crs.updateRow();
        assertTrue(crs.next());
        crs.updateInt(3, 33);
        crs.updateRow();
        try {
            crs.acceptChanges();
            fail("a row changed on the server was overwritten");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Cannot perform AcceptChanges"));
        }
        // Neither row 2's "mine" nor row 3's 33 was written, so the refused write kept nothing.
        assertEquals("1=a/10 2=server/null 3=c/30 ", contents(c, "CRS_C"));

        // the refusal leaves both changes pending; with the conflicting one undone, the other is written
        assertTrue(crs.rowUpdated());
        assertTrue(crs.previous());
        // Dropping row 2's change leaves only row 3's QTY of 33 to be written.
        crs.cancelRowUpdates();
        crs.acceptChanges();
        assertEquals("1=a/10 2=server/null 3=c/33 ", contents(c, "CRS_C"));

        // a parameter set again replaces the one before; an update the server refuses fails too
        crs.setInt(1, 2);
        crs.execute();
        assertEquals(1, crs.getRowCount());
        assertTrue(crs.next());
        // 29 characters exceed varchar(20), so the server refuses the update and the table stays
        // as before.
        crs.updateString(2, "longer than twenty characters");
        crs.updateRow();
        try {
            crs.acceptChanges();
            fail("a refused update was taken as written");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Cannot perform AcceptChanges"));
        }
        assertEquals("1=a/10 2=server/null 3=c/33 ", contents(c, "CRS_C"));
        c.close();
    }

    @Test
    public void readBindsABytesParameterAndAFailedReadClosesItsConnection() throws Exception {
        Connection c = TestDb.connect();
        // Sessions numbered above the current highest are ones opened later, such as the failed
        // read's. The count query is prepared on c so that polling opens no session of its own.
        ResultSet last = c.createStatement().executeQuery("select max(SESSION_ID) from INFORMATION_SCHEMA.SESSIONS");
        assertTrue(last.next());
        PreparedStatement opened = c.prepareStatement("select count(*) from INFORMATION_SCHEMA.SESSIONS where SESSION_ID > ?");
        opened.setInt(1, last.getInt(1));
        try {
            rowSet("select * from NO_SUCH_TABLE").execute();
            fail();
        } catch (SQLException e) {
        }
        // the session that the failed read opened closes with it
        ResultSet count = null;
        // Re-runs the count every 20 ms, up to 100 times, and stops once it reaches 0; count is
        // left on that row for the assertion.
        for (int i = 0; i < 100 && (count = opened.executeQuery()).next() && count.getInt(1) > 0; i++)
            Thread.sleep(20);
        assertEquals(0, count.getInt(1));

        c.createStatement().executeUpdate("create table CRS_D (ID int, DATA varbinary(4))");
        c.createStatement().executeUpdate("insert into CRS_D values (1, X'0102'), (2, X'0304')");
        CachedRowSet crs = rowSet("select ID from CRS_D where DATA = ?");
        // The bound bytes equal row 2's DATA only, so one row with ID 2 comes back.
        crs.setBytes(1, new byte[] { 3, 4 });
        crs.execute();
        assertEquals(1, crs.getRowCount());
        assertTrue(crs.next());
        assertEquals(2, crs.getInt(1));
        c.close();
    }

    @Test
    public void writerTakesTheMetadataTableWhenTheSchemaNameIsNull() throws Exception {
        Connection c = table("CRS_E");
        CachedRowSet crs = rowSet("select ID, NAME, QTY from CRS_E where ID = 1");
        crs.execute();
        ((RowSetMetaDataImpl) crs.getMetaData()).setSchemaName(1, null);
        ((RowSetMetaDataImpl) crs.getMetaData()).setTableName(1, "CRS_E");
        // No setTableName call is made, so acceptChanges must find CRS_E through the column
        // metadata set above, whose schema is null.
        assertTrue(crs.next());
        crs.updateString(2, "x");
        crs.updateRow();
        crs.acceptChanges();
        assertEquals("1=x/10 2=b/null 3=c/30 ", contents(c, "CRS_E"));
        c.close();
    }

    /**
     * The timeout catches a write that left row 1 locked, which would block the update below.
     */
    @Test(timeout = 20000)
    public void deleteThatTheServerRefusesRollsBackTheWriteAndReleasesItsRows() throws Exception {
        Connection c = table("CRS_F");
        // CRS_G refers to ID 3, so deleting row 3 breaks the foreign key and the server refuses
        // it.
        c.createStatement().executeUpdate("create table CRS_G (ID int references CRS_F(ID))");
        c.createStatement().executeUpdate("insert into CRS_G values (3)");
        CachedRowSet crs = rowSet("select ID, NAME, QTY from CRS_F order by ID");
        crs.setTableName("CRS_F");
        crs.execute();
        assertTrue(crs.next());
        crs.updateString(2, "x");
        crs.updateRow();
        assertTrue(crs.last());
        crs.deleteRow();
        try {
            crs.acceptChanges();
            fail("a refused delete was taken as written");
        } catch (SQLException e) {
        }
        // the update of row 1 was rolled back, so the row is free for another session at once
        assertEquals(1, c.createStatement().executeUpdate("update CRS_F set QTY = 11 where ID = 1"));
        // NAME is still "a", so the earlier update to "x" was not kept.
        assertEquals("1=a/11 2=b/null 3=c/30 ", contents(c, "CRS_F"));
        c.close();
    }
}

package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** J7: scrollable and updatable result sets on server cursors, and the positioning rules. */
public class CursorTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDb.url();
    }

    @Test
    public void scrollableUpdatableCursorMovesUpdatesInsertsAndDeletes() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement plain = c.createStatement();
        plain.executeUpdate("create table CU_T (ID int primary key, NAME varchar(20))");
        for (int i = 1; i <= 5; i++)
            plain.executeUpdate("insert into CU_T values (" + i + ", 'n" + i + "')");

        Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = s.executeQuery("select ID, NAME from CU_T order by ID");
        assertEquals(2, rs.getMetaData().getColumnCount());
        assertTrue(rs.absolute(3));
        assertEquals(3, rs.getInt(1));
        assertTrue(rs.previous());
        assertEquals(2, rs.getInt(1));
        assertTrue(rs.relative(2));
        assertEquals(4, rs.getInt(1));
        assertTrue(rs.last());
        assertEquals(5, rs.getInt(1));
        assertFalse(rs.next());
        assertTrue(rs.absolute(-2));
        assertEquals("n4", rs.getString(2));

        rs.updateString(2, "four");
        rs.updateRow();
        assertTrue(rs.absolute(1));
        rs.deleteRow();
        rs.moveToInsertRow();
        rs.updateInt(1, 6);
        rs.updateString(2, "n6");
        rs.insertRow();
        rs.close();
        s.close();

        ResultSet check = plain.executeQuery("select ID, NAME from CU_T order by ID");
        StringBuilder seen = new StringBuilder();
        while (check.next())
            seen.append(check.getInt(1)).append('=').append(check.getString(2)).append(' ');
        assertEquals("2=n2 3=n3 4=four 5=n5 6=n6 ", seen.toString());

        ResultSet ro = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("select ID from CU_T");
        assertTrue(ro.next());
        try {
            ro.updateInt(1, 9);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("CONCUR_READ_ONLY"));
        }
        plain.executeUpdate("drop table CU_T");
        c.close();
    }

    @Test
    public void forwardOnlyRowsRefuseScrollingAndStopAtTheEnds() throws Exception {
        java.sql.Connection c = TestDb.connect();
        ResultSet rs = c.createStatement().executeQuery("select 1 union all select 2");
        try {
            rs.absolute(1);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("TYPE_FORWARD_ONLY"));
        }
        assertEquals(0, rs.getRow());
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertFalse(rs.next());
        assertFalse(rs.next());
        assertEquals(3, rs.getRow());
        c.close();
    }

    @Test
    public void readOnlyCursorRefusesDeleteRow() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement plain = c.createStatement();
        plain.executeUpdate("create table CU_R (ID int primary key)");
        plain.executeUpdate("insert into CU_R values (1)");
        ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("select ID from CU_R");
        assertTrue(rs.next());
        try {
            rs.deleteRow();
            fail();
        } catch (SQLException e) {
        }
        plain.executeUpdate("drop table CU_R");
        c.close();
    }

    @Test
    public void updateObjectStoresAWholeStreamThatArrivesInParts() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement plain = c.createStatement();
        plain.executeUpdate("create table CU_B (ID int primary key, DATA varbinary(20))");
        plain.executeUpdate("insert into CU_B values (1, null)");
        ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)
                .executeQuery("select ID, DATA from CU_B");
        assertTrue(rs.next());
        // a stream of two parts: available() and one read see only the first
        rs.updateObject(2, new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}),
                new ByteArrayInputStream(new byte[] {3, 4, 5})));
        rs.updateRow();
        rs.close();
        ResultSet check = plain.executeQuery("select DATA from CU_B");
        assertTrue(check.next());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, check.getBytes(1));
        plain.executeUpdate("drop table CU_B");
        c.close();
    }
}

package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** J9: database metadata through the server's catalog procedures. */
public class MetaDataTest {

    @BeforeClass
    public static void start() throws Exception {
        TestDb.port();
    }

    @Test
    public void twoRelatedTablesReadBackThroughTheCatalogProcedures() throws Exception {
        java.sql.Connection c = PoolTest.bean(new DataSource()).getConnection();
        Statement s = c.createStatement();
        s.executeUpdate("create table MD_PARENT (ID int primary key, NAME varchar(20))");
        s.executeUpdate("create table MD_CHILD (ID int primary key, PARENT_ID int references MD_PARENT(ID))");
        try {
            DatabaseMetaData md = c.getMetaData();

            ResultSet rs = md.getTables(null, null, "MD_%", new String[] { "TABLE" });
            assertTrue(rs.next());
            assertEquals(TestDb.DATABASE, rs.getString("TABLE_CAT"));
            assertNotNull(rs.getString("TABLE_SCHEM"));
            assertEquals("MD_CHILD", rs.getString("TABLE_NAME"));
            assertEquals("TABLE", rs.getString("TABLE_TYPE"));
            assertTrue(rs.next());
            assertEquals("MD_PARENT", rs.getString("TABLE_NAME"));
            assertFalse(rs.next());

            rs = md.getColumns(null, null, "MD_CHILD", null);
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertTrue(rs.getInt("COLUMN_SIZE") > 0);
            assertTrue(rs.next());
            assertEquals("PARENT_ID", rs.getString("COLUMN_NAME"));
            assertEquals(2, rs.getInt("ORDINAL_POSITION"));
            assertFalse(rs.next());

            rs = md.getPrimaryKeys(null, null, "MD_PARENT");
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(1, rs.getInt("KEY_SEQ"));
            assertFalse(rs.next());

            rs = md.getImportedKeys(null, null, "MD_CHILD");
            assertTrue(rs.next());
            assertEquals(TestDb.DATABASE, rs.getString("PKTABLE_CAT"));
            assertEquals("MD_PARENT", rs.getString("PKTABLE_NAME"));
            assertEquals("ID", rs.getString("PKCOLUMN_NAME"));
            assertEquals("MD_CHILD", rs.getString("FKTABLE_NAME"));
            assertEquals("PARENT_ID", rs.getString("FKCOLUMN_NAME"));
            assertFalse(rs.next());

            assertEquals("Stand-in Server", md.getDatabaseProductName());
            assertEquals(8, md.getDatabaseMajorVersion());
            assertTrue(md.getDatabaseProductVersion(), md.getDatabaseProductVersion().startsWith("8."));
        } finally {
            s.executeUpdate("drop table MD_CHILD");
            s.executeUpdate("drop table MD_PARENT");
            c.close();
        }
    }

    @Test
    public void binaryCodesGiveTheirSizeAsPrecisionAndByteArraysAsClass() throws Exception {
        ResultSetMetaData md = new ResultSetMetaData();
        md.setUsingCursor(false);
        md.types = new int[] { -67, -31, 31, 103 };
        md.sizes = new int[] { 8, 16, 1, 1 };
        md.names = new String[md.types.length];
        assertEquals(8, md.getPrecision(1));
        assertEquals(1, md.getPrecision(3));
        assertEquals(1, md.getPrecision(4));
        for (int i = 1; i <= md.types.length; i++)
            assertEquals("[B", md.getColumnClassName(i));
    }
}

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
            assertEquals("MD_CHILD", rs.getString(3));
            assertEquals("TABLE", rs.getString(4));
            assertTrue(rs.next());
            assertEquals("MD_PARENT", rs.getString(3));
            assertFalse(rs.next());

            rs = md.getColumns(null, null, "MD_CHILD", null);
            assertTrue(rs.next());
            assertEquals("ID", rs.getString(4));
            assertEquals(Types.INTEGER, rs.getInt(5));
            assertTrue(rs.next());
            assertEquals("PARENT_ID", rs.getString(4));
            assertEquals(2, rs.getInt(17));
            assertFalse(rs.next());

            rs = md.getPrimaryKeys(null, null, "MD_PARENT");
            assertTrue(rs.next());
            assertEquals("ID", rs.getString(4));
            assertEquals(1, rs.getInt(5));
            assertFalse(rs.next());

            rs = md.getImportedKeys(null, null, "MD_CHILD");
            assertTrue(rs.next());
            assertEquals("MD_PARENT", rs.getString(3));
            assertEquals("ID", rs.getString(4));
            assertEquals("MD_CHILD", rs.getString(7));
            assertEquals("PARENT_ID", rs.getString(8));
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
}

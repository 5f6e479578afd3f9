package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;
import com.seldabex.jturbo.tds.PacketStream;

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

    /**
     * Replies the stand-in server never sends: a query on a connection whose stream is swapped for
     * a scripted peer, which answers with the given tokens in one packet.
     */
    private static ResultSet scripted(int... tokens) throws Exception {
        Connection c = (Connection) TestDb.connect();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            c.session.stream = new PacketStream(new Socket("127.0.0.1", server.getLocalPort()));
            byte[] packet = new byte[8 + tokens.length];
            packet[0] = 4;
            packet[1] = 1;
            packet[2] = (byte) (packet.length >> 8);
            packet[3] = (byte) packet.length;
            for (int i = 0; i < tokens.length; i++)
                packet[8 + i] = (byte) tokens[i];
            server.accept().getOutputStream().write(packet);
        }
        return c.createStatement().executeQuery("select 1");
    }

    private static final int[] DONE = { 0xFD, 0x10, 0, 0xC1, 0, 1, 0, 0, 0 };

    private static int[] concat(int[]... parts) {
        int[] all = new int[0];
        for (int[] p : parts) {
            int n = all.length;
            all = java.util.Arrays.copyOf(all, n + p.length);
            System.arraycopy(p, 0, all, n, p.length);
        }
        return all;
    }

    /** A bigint (type 127) column described by the column name and format tokens. */
    @Test
    public void bigintColumnInNameAndFormatTokensReads() throws Exception {
        ResultSet rs = scripted(concat(new int[] { 0xA0, 4, 0, 1, 'B', 1, 'N', 0xA1, 10, 0, 0, 0, 0, 0, 0x7F, 0, 0, 0, 0, 0x38,
            0xD1, 0x00, 0xF2, 0x05, 0x2A, 0x01, 0, 0, 0, 7, 0, 0, 0 }, DONE));
        assertTrue(rs.next());
        assertEquals(5000000000L, rs.getLong(1));
        assertEquals(7, rs.getInt(2));
    }

    /** sql_variant values whose length is not their type's declared or largest size, then a NULL one. */
    @Test
    public void sqlVariantValuesKeepTheRowsInStep() throws Exception {
        int[] collation = { 0x09, 0x04, 0xD0, 0x00, 0x34 };
        ResultSet rs = scripted(concat(new int[] { 0x81, 2, 0, 0, 0, 1, 0, 0x62, 0x50, 0x1F, 0, 0, 1, 'V', 0,
            0, 0, 0, 0, 0x38, 1, 'N', 0,
            0xD1, 11, 0, 0, 0, 0xA7, 7 }, collation, new int[] { 10, 0, 'a', 'b', 1, 0, 0, 0,
            0xD1, 5, 0, 0, 0, 0xA5, 2, 10, 0, 0x7F, 2, 0, 0, 0,
            0xD1, 9, 0, 0, 0, 0x6A, 2, 10, 2, 1, 125, 0, 0, 0, 3, 0, 0, 0,
            0xD1, 0, 0, 0, 0, 4, 0, 0, 0 }, DONE));
        for (int n = 1; n <= 4; n++) {
            assertTrue(rs.next());
            assertEquals(n, rs.getInt(2));
        }
        assertFalse(rs.next());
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

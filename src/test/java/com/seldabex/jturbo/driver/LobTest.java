package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** Large objects (J10): image and text columns read as Blob/Clob and written from parameters. */
public class LobTest {

    @Test
    public void imageAndTextColumnsRoundTripAsBlobAndClob() throws Exception {
        java.sql.Connection c = TestDb.connect();
        c.createStatement().executeUpdate("create table LOB_T (I int, B image, T text)");
        byte[] bytes = new byte[9000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i % 251);
        }
        PreparedStatement ps = c.prepareStatement("insert into LOB_T values (?, ?, ?)");
        ps.setInt(1, 1);
        ps.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);
        ps.setCharacterStream(3, new StringReader("hello world"), 11);
        assertEquals(1, ps.executeUpdate());
        ResultSet rs = c.createStatement().executeQuery("select B, T from LOB_T where I = 1");
        assertTrue(rs.next());
        Blob b = rs.getBlob(1);
        Clob t = rs.getClob("T");
        assertEquals(9000, b.length());
        assertArrayEquals(new byte[] {2, 3}, b.getBytes(8788, 2));
        assertEquals(505, b.position(new byte[] {2, 3}, 300));
        assertEquals(9000, read(b.getBinaryStream()).length());
        assertEquals(11, t.length());
        assertEquals("world", t.getSubString(7, 5));
        char[] chars = new char[5];
        Reader r = t.getCharacterStream();
        assertEquals(5, r.read(chars));
        assertEquals("hello", new String(chars));
        assertEquals("hello world", read(t.getAsciiStream()));
        assertEquals(7, t.position("world", 1));
        ps.setInt(1, 2);
        ps.setBlob(2, b);
        ps.setClob(3, t);
        assertEquals(1, ps.executeUpdate());
        rs = c.createStatement().executeQuery("select B, T from LOB_T where I = 2");
        assertTrue(rs.next());
        assertArrayEquals(bytes, rs.getBytes(1));
        assertEquals("hello world", rs.getString(2));
        c.createStatement().executeUpdate("drop table LOB_T");
        c.close();
    }

    private static String read(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int ch; (ch = in.read()) >= 0; ) {
            sb.append((char) ch);
        }
        return sb.toString();
    }

    @Test
    public void positionAndOneBasedBounds() throws SQLException {
        Lob lob = new Lob("abcabd".getBytes());
        assertEquals(4, lob.position("abd", 1));
        assertEquals(4, lob.position((Blob) new Lob("ab".getBytes()), 2));
        assertEquals(1, lob.position((Clob) new Lob("abc".getBytes()), 0));
        assertEquals(4, lob.position(new SerialBlob("ab".getBytes()), 2));
        assertEquals(2, lob.position(new SerialClob("bc".toCharArray()), 1));
        assertEquals(-1, lob.position("abx", 1));
        assertEquals(-1, lob.position("a", 7));
        assertEquals(-1, lob.position("abcabdx", 1));
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    lob.getBytes(0, 1);
                } else {
                    lob.getSubString(0, 1);
                }
                fail();
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().endsWith("The position parameter must be 1-based."));
            }
        }
    }

    @Test
    public void getSubStringDecodesAsTheCharacterStreamDoes() throws SQLException {
        String s = "h\u00e9llo";
        Lob lob = new Lob(s.getBytes());
        assertEquals(new String(s.getBytes()), lob.getSubString(1, (int) lob.length()));
    }

    /** A new table with one row: image [0,7,14,21,28] and text "hello"; the row is selected. */
    private static ResultSet lobRow(java.sql.Connection c, String table) throws SQLException {
        c.createStatement().executeUpdate("create table " + table + " (I int, B image, T text)");
        PreparedStatement ps = c.prepareStatement("insert into " + table + " values (1, ?, ?)");
        ps.setBytes(1, new byte[] {0, 7, 14, 21, 28});
        ps.setString(2, "hello");
        ps.executeUpdate();
        ResultSet rs = c.createStatement().executeQuery("select B, T from " + table);
        assertTrue(rs.next());
        return rs;
    }

    @Test
    public void settersChangeTheLobAndSetBlobStoresIt() throws Exception {
        java.sql.Connection c = TestDb.connect();
        ResultSet rs = lobRow(c, "LOB_S");
        Blob b = rs.getBlob(1);
        Clob t = rs.getClob(2);
        assertEquals(2, b.setBytes(2, new byte[] {9, 9}));
        assertEquals(2, b.setBytes(5, new byte[] {1, 5, 6}, 1, 2));
        assertArrayEquals(new byte[] {0, 9, 9, 21, 5, 6}, b.getBytes(1, 6));
        assertEquals(2, t.setString(2, "EL"));
        assertEquals(3, t.setString(5, "O!!"));
        assertEquals(7, t.length());
        assertEquals("hELlO!!", t.getSubString(1, 7));
        PreparedStatement ps = c.prepareStatement("insert into LOB_S values (2, ?, ?)");
        ps.setBlob(1, b);
        ps.setClob(2, t);
        ps.executeUpdate();
        rs = c.createStatement().executeQuery("select B, T from LOB_S where I = 2");
        assertTrue(rs.next());
        assertArrayEquals(new byte[] {0, 9, 9, 21, 5, 6}, rs.getBytes(1));
        assertEquals("hELlO!!", rs.getString(2));
        c.createStatement().executeUpdate("drop table LOB_S");
        c.close();
    }

    @Test
    public void streamSettersWriteIntoTheLob() throws Exception {
        java.sql.Connection c = TestDb.connect();
        ResultSet rs = lobRow(c, "LOB_W");
        Blob b = rs.getBlob(1);
        java.io.OutputStream out = b.setBinaryStream(4);
        out.write(new byte[] {1, 2, 3});
        out.close();
        assertEquals(6, b.length());
        assertArrayEquals(new byte[] {0, 7, 14, 1, 2, 3}, b.getBytes(1, 6));
        Clob t = rs.getClob(2);
        java.io.Writer w = t.setCharacterStream(5);
        w.write("o!");
        w.flush();
        assertEquals("hello!", t.getSubString(1, 6));
        c.createStatement().executeUpdate("drop table LOB_W");
        c.close();
    }
}

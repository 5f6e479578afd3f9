/*
 * Tests plain statements and result sets over TestDb connections: updates, batches, several
 * results from one execute, row limits, warnings, cancel and query timeouts, reading every column
 * type and its metadata, generated keys, scrollable and updatable cursors, and the static
 * conversion rules in CursorResultSet. The Trickle and TrickleReader classes deliver at most two
 * units per read, so streamed values pass only if the driver reads until it has the full length.
 * Each test creates and drops its own tables and closes its connection at the end.
 */
package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** J2 (plain statements) and J4 (reading every column type), plus the value conversion rules. */
public class StatementTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test; the URL returned is not kept here.
        TestDb.url();
    }

    @Test
    public void statementRunsQueriesUpdatesSeveralResultsAndBatches() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        // Creating a table changes no rows, so the update count is 0.
        assertEquals(0, s.executeUpdate("create table ST_T (ID int, NAME varchar(20))"));
        assertEquals(1, s.executeUpdate("insert into ST_T values (1, 'one')"));
        s.addBatch("insert into ST_T values (2, 'two')");
        s.addBatch("insert into ST_T values (3, 'three')");
        // Each batched insert reports one row, in the order the statements were added.
        assertArrayEquals(new int[] {1, 1}, s.executeBatch());

        // One execute sends an update followed by a select. The first result is the update count,
        // so execute() returns false and the rows come from getMoreResults().
        assertFalse(s.execute("update ST_T set NAME = 'uno' where ID = 1 select ID, NAME from ST_T order by ID"));
        assertEquals(1, s.getUpdateCount());
        assertTrue(s.getMoreResults());
        ResultSet rs = s.getResultSet();
        assertTrue(rs.next());
        assertEquals("uno", rs.getString("NAME"));
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(s.getMoreResults());
        // When no results remain, getMoreResults() is false and the update count is -1.
        assertEquals(-1, s.getUpdateCount());

        s.setMaxRows(2);
        // The limit of two rows holds even though the query ends with a trailing line comment.
        rs = s.executeQuery("select ID from ST_T order by ID -- the first two");
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertFalse(rs.next());
        s.setMaxRows(0);
        rs = s.executeQuery("select ID from ST_T");
        assertTrue(rs.next() && rs.next() && rs.next()); // the row limit ended with that query

        s.execute("use " + TestDb.DATABASE);
        // Switching database leaves a warning whose message names that database.
        assertTrue(s.getWarnings().getMessage(), s.getWarnings().getMessage().contains(TestDb.DATABASE));

        rs.close();
        try {
            // A closed result set refuses reads with a message containing "closed".
            rs.getInt(1);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("closed"));
        }
        try {
            s.executeUpdate("insert into ST_NONE values (1)");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ST_NONE"));
        }
        s.addBatch("insert into ST_T values (4, 'four')");
        s.addBatch("insert into ST_NONE values (5)");
        try {
            s.executeBatch();
            fail();
        } catch (BatchUpdateException e) {
            // The second batched insert fails on a missing table, and the exception still reports
            // the first insert's count of 1.
            assertEquals(1, e.getUpdateCounts()[0]);
        }
        s.executeUpdate("drop table ST_T");
        s.close();
        c.close();
    }

    @Test
    public void cancelAndQueryTimeoutStopALongStatement() throws Exception {
        java.sql.Connection c = TestDb.connect();
        final Statement s = c.createStatement();
        // The cross join of two 100000-row ranges runs long enough for the cancel 300 ms later to
        // interrupt it.
        String slow = "select count(*) from system_range(1, 100000) a, system_range(1, 100000) b where a.x + b.x = 3";
        Thread canceller = new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                    // cancel() is called from a second thread while the first thread is still
                    // blocked in execute().
                    s.cancel();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        canceller.start();
        long start = System.currentTimeMillis();
        assertFalse(s.execute(slow));
        assertEquals(-1, s.getUpdateCount()); // the attention acknowledgement is no update count
        assertTrue(System.currentTimeMillis() - start < 10000);
        canceller.join();

        s.setQueryTimeout(1);
        try {
            // With a one-second timeout the same slow query fails with SQL state 08S01.
            s.executeQuery(slow);
            fail();
        } catch (SQLException e) {
            assertEquals("08S01", e.getSQLState());
        }
        s.setQueryTimeout(5); // fails if it still waits behind the timed-out query
        ResultSet rs = s.executeQuery("select 5");
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
        s.cancel(); // nothing runs: the next statement still gets its own reply
        rs = s.executeQuery("select 6");
        assertTrue(rs.next());
        assertEquals(6, rs.getInt(1));
        c.close();
    }

    @Test
    public void getBigDecimalWithoutScaleKeepsTheDigitsOfFloats() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table ST_BD (F float)");
        s.executeUpdate("insert into ST_BD values (2.25), (1.5), (-3.25)");
        ResultSet rs = s.executeQuery("select F from ST_BD order by F desc");
        for (String v : new String[] {"2.25", "1.5", "-3.25"}) {
            assertTrue(rs.next());
            // BigDecimal.equals compares scale as well as value, so 2.25 must come back with scale
            // 2; "2.250" or a longer binary expansion would fail.
            assertEquals(new BigDecimal(v), rs.getBigDecimal(1));
        }
        s.execute("create proc ST_BD_OUT @d float output as select 1");
        CallableStatement cs = c.prepareCall("{call ST_BD_OUT(?)}");
        cs.setDouble(1, 0.75);
        cs.registerOutParameter(1, Types.DOUBLE);
        cs.execute();
        // An output float parameter follows the same rule: 0.75 returns with exactly two decimal
        // places.
        assertEquals(new BigDecimal("0.75"), cs.getBigDecimal(1));
        s.executeUpdate("drop table ST_BD");
        c.close();
    }

    @Test
    public void resultSetReadsEveryColumnType() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table ST_TYPES (I int, B bigint, S smallint, D decimal(10,2), F float, R real,"
                + " V varchar(20), N nvarchar(20), T datetime, X bit, Y varbinary(10), L text)");
        // Row one fills every column type; 9000000000 exceeds the int range, and 0x0102ff is three
        // bytes.
        s.executeUpdate("insert into ST_TYPES values (7, 9000000000, -3, 12.34, 2.5, 1.5, 'abc', N'\u00e9t\u00e9',"
                + " '2020-01-02 03:04:05', 1, 0x0102ff, 'long text')");
        s.executeUpdate("insert into ST_TYPES values (null, null, null, null, null, null, null, null, null, null, null, null)");
        ResultSet rs = s.executeQuery("select * from ST_TYPES");
        assertTrue(rs.next());
        assertEquals(7, rs.getInt("I"));
        assertEquals(9000000000L, rs.getLong(2));
        assertEquals(-3, rs.getShort(3));
        assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(4));
        assertEquals(2.5, rs.getDouble(5), 0);
        assertEquals(1.5f, rs.getFloat(6), 0);
        assertEquals("abc", rs.getString(7));
        assertEquals("\u00e9t\u00e9", rs.getString(8));
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), rs.getTimestamp(9));
        assertTrue(rs.getBoolean(10));
        // The byte 0xff reads back as the signed Java byte -1.
        assertArrayEquals(new byte[] {1, 2, -1}, rs.getBytes(11));
        assertEquals("long text", rs.getString(12));
        // The text column reads both as a string and as a character stream starting at 'l'; the
        // varbinary column reads as a byte stream starting at 1.
        assertEquals('l', rs.getCharacterStream(12).read());
        assertEquals(1, rs.getBinaryStream(11).read());
        assertEquals("7", rs.getString(1));
        assertFalse(rs.wasNull());
        assertTrue(rs.next());
        // For a SQL null, getInt returns 0 and only wasNull() tells it apart from a real zero.
        assertEquals(0, rs.getInt(1));
        assertTrue(rs.wasNull());
        assertNull(rs.getString(7));
        assertTrue(rs.wasNull());
        assertFalse(rs.next());

        ResultSetMetaData md = rs.getMetaData();
        assertEquals(12, md.getColumnCount());
        assertEquals("V", md.getColumnName(7));
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals(Types.DECIMAL, md.getColumnType(4));
        assertEquals(2, md.getScale(4));
        // The lower-case "l" finds column L at index 12, so findColumn ignores case.
        assertEquals(12, rs.findColumn("l"));
        try {
            // Column 13 is past the twelve columns and fails with SQL state S1002.
            md.getColumnName(13);
            fail();
        } catch (SQLException e) {
            assertEquals("S1002", e.getSQLState());
        }
        s.executeUpdate("drop table ST_TYPES");
        c.close();
    }

    @Test
    public void generatedKeysComeFromTheInsertedTable() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table ST_KEYS (ID int identity primary key, NAME varchar(20))");
        // The generated key column is chosen by index here and by name below; both return the
        // identity values 1 and 2.
        assertEquals(1, s.executeUpdate("insert into ST_KEYS (NAME) values ('a')", new int[] {1}));
        ResultSet rs = s.getGeneratedKeys();
        assertEquals("ID", rs.getMetaData().getColumnName(1));
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        Statement noParen = c.createStatement(); // no '(' after the table name
        assertEquals(1, noParen.executeUpdate("insert into ST_KEYS default values", new String[] {"ID"}));
        rs = noParen.getGeneratedKeys();
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        s.executeUpdate("drop table ST_KEYS");
        c.close();
    }

    @Test
    public void cursorStatementsCloseTheirOldCursorsAndLiftTheRowLimitAfterAFailure() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement plain = c.createStatement();
        plain.executeUpdate("create table ST_CUR (ID int primary key)");
        plain.executeUpdate("insert into ST_CUR values (1), (2)");
        // Scroll-insensitive, read-only result sets are created on this statement.
        Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet first = s.executeQuery("select ID from ST_CUR");
        // Running a second query on the same statement must close the first query's result set.
        assertTrue(s.executeQuery("select ID from ST_CUR").next());
        try {
            first.next(); // the new execution closed it
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("closed"));
        }
        // The row limit set before a failing query must not affect the plain statement's later
        // query, which still sees both rows.
        s.setMaxRows(1);
        try {
            s.executeQuery("select ID from ST_NONE");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ST_NONE"));
        }
        assertEquals("1 2", TransactionTest.rows(plain.executeQuery("select ID from ST_CUR order by ID")));
        plain.executeUpdate("drop table ST_CUR");
        c.close();
    }

    /** A stream that hands out at most two bytes a call, as a network stream may. */
    static class Trickle extends java.io.ByteArrayInputStream {
        Trickle(byte[] b) {
            super(b);
        }

        /**
         * Passes at most two bytes to the underlying read, so a five-byte stream arrives as 2, 2
         * and 1 bytes. ByteArrayInputStream's own read is synchronized, and this override keeps
         * that.
         */
        public synchronized int read(byte[] b, int off, int len) {
            return super.read(b, off, Math.min(len, 2));
        }
    }

    /** A reader that hands out at most two characters a call. */
    static class TrickleReader extends java.io.StringReader {
        TrickleReader(String s) {
            super(s);
        }

        /**
         * Caps each read at two characters, like Trickle.
         */
        public int read(char[] b, int off, int len) throws java.io.IOException {
            return super.read(b, off, Math.min(len, 2));
        }
    }

    @Test
    public void cursorUpdatesSendStreamsAndLargeLongsWholeAndDatesBefore1970AsTheirDay() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement plain = c.createStatement();
        plain.executeUpdate("create table ST_UPD (ID int primary key, B varbinary(10), V varchar(10), L bigint)");
        plain.executeUpdate("insert into ST_UPD (ID) values (1)");
        Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = s.executeQuery("select ID, B, V, L from ST_UPD");
        assertTrue(rs.next());
        // Both streams state length 5 but arrive two units per read; updateRow must send all five.
        rs.updateBinaryStream(2, new Trickle(new byte[] {1, 2, 3, 4, 5}), 5);
        rs.updateCharacterStream(3, new TrickleReader("abcde"), 5);
        // 2^53 + 1 is the smallest positive long a double cannot hold exactly, so reading it back
        // unchanged shows the value was sent as a whole long.
        rs.updateLong(4, (1L << 53) + 1);
        rs.updateRow();
        rs = plain.executeQuery("select B, V, L from ST_UPD");
        assertTrue(rs.next());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, rs.getBytes(1));
        assertEquals("abcde", rs.getString(2));
        assertEquals((1L << 53) + 1, rs.getLong(3));
        // a datetime is sent as days since 1900 and 1/300 s ticks since that day's midnight
        byte[] dt = ((JTurboStatement) s).buildDateTimeParam(Timestamp.valueOf("1960-05-06 07:08:09"));
        // The two little-endian ints are read from the eight bytes starting at offset 5.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(dt, 5, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // 1960-05-06 has epoch day -3527, which comes before 1970. Adding 25567 gives 22040, the
        // day count expected in the first int.
        assertEquals(java.time.LocalDate.of(1960, 5, 6).toEpochDay() + 25567, b.getInt());
        // 07:08:09 is 25689 seconds after midnight, and 25689 * 300 = 7706700 ticks.
        assertEquals((7 * 3600 + 8 * 60 + 9) * 300, b.getInt());
        plain.executeUpdate("drop table ST_UPD");
        c.close();
    }

    @Test
    public void valuesConvertBetweenTypesAndRefuseWhatTheyCannotBe() throws SQLException {
        // The surrounding spaces are trimmed before " 12 " is parsed as a long.
        assertEquals(12, CursorResultSet.toLong(" 12 ", Types.VARCHAR));
        // A decimal converts to a long by dropping its fraction, so 12.75 becomes 12.
        assertEquals(12, CursorResultSet.toLong(new BigDecimal("12.75"), Types.DECIMAL));
        assertEquals(2.5, CursorResultSet.toDouble("2.5", Types.CHAR), 0);
        // Widening 0.1f gives 0.10000000149011612. The zero delta therefore requires a conversion
        // that keeps the float's shortest decimal form, 0.1.
        assertEquals(0.1, CursorResultSet.toDouble(Float.valueOf(0.1f), Types.REAL), 0);
        assertTrue(CursorResultSet.toBoolean("yes", Types.VARCHAR));
        // For a VARCHAR value, "yes" is true but "1" is false; for an INTEGER value, any nonzero
        // number such as 2 is true.
        assertFalse(CursorResultSet.toBoolean("1", Types.VARCHAR));
        assertTrue(CursorResultSet.toBoolean(Integer.valueOf(2), Types.INTEGER));
        // The integer 42 is given scale 2, which gives 42.00.
        assertEquals(new BigDecimal("42.00"), CursorResultSet.toBigDecimal(Integer.valueOf(42), 2));
        // A fractional string cannot become a long, unlike the decimal 12.75 above, and a
        // non-numeric string is refused as well.
        for (Object[] bad : new Object[][] {{"12.5", Types.VARCHAR}, {"x", Types.DOUBLE}}) {
            try {
                CursorResultSet.toLong(bad[0], (Integer) bad[1]);
                fail(String.valueOf(bad[0]));
            } catch (SQLException expected) {
            }
        }
    }
}

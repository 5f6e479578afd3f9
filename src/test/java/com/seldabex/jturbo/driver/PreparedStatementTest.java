/*
 * Tests prepared and callable statements over TestDb connections: binding every column type,
 * reusing bound values across batches, parameter metadata, the "sp" property that runs prepared
 * statements through temporary procedures with a statement cache, and return status and output
 * parameters read by index and by name. The static methods add and mix are registered with "create
 * alias ... for" using this class's name. Each returns an array whose first element is the return
 * status and whose later elements fill the output parameters in order. Each test creates and drops
 * the tables it uses.
 */
package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldabex.jturbo.TestDb;

/** J5 (prepared statements) and J6 (stored procedure calls). */
public class PreparedStatementTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any test; the URL returned is not kept here.
        TestDb.url();
    }

    @Test
    public void preparedStatementBindsEveryTypeRunsBatchesAndDescribesItsParameters() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table PS_T (I int, D decimal(10,2), F float, V varchar(20), T datetime, X bit, Y varbinary(10))");
        PreparedStatement ps = c.prepareStatement("insert into PS_T values (?, ?, ?, ?, ?, ?, ?)");
        ps.setInt(1, 1);
        ps.setBigDecimal(2, new BigDecimal("3.25"));
        ps.setDouble(3, 0.5);
        ps.setString(4, "it's");
        ps.setTimestamp(5, Timestamp.valueOf("2021-05-06 07:08:09"));
        ps.setBoolean(6, true);
        ps.setBytes(7, new byte[] {9, 8});
        assertEquals(1, ps.executeUpdate());
        ps.setInt(1, 2);
        ps.setNull(2, Types.DECIMAL);
        ps.setNull(3, Types.DOUBLE);
        ps.setString(4, "b");
        ps.setNull(5, Types.TIMESTAMP);
        ps.setBoolean(6, false);
        ps.setNull(7, Types.VARBINARY);
        // The second row binds nulls for four columns and is queued rather than run at once.
        ps.addBatch();
        // Only parameter 1 changes, so the third batched row reuses the other six values from the
        // second row, nulls included.
        ps.setInt(1, 3);
        ps.addBatch();
        assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
        // After clearParameters no value is bound, so the update must fail and the message must
        // name the first unbound parameter.
        ps.clearParameters();
        try {
            ps.executeUpdate();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Parameter 1"));
        }

        // With I < 3, rows 1 and 2 come back but the third batched row does not, so next() is
        // false after two rows.
        PreparedStatement q = c.prepareStatement("select I, D, F, V, T, X, Y from PS_T where I < ? order by I");
        q.setInt(1, 3);
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals(new BigDecimal("3.25"), rs.getBigDecimal(2));
        assertEquals(0.5, rs.getDouble(3), 0);
        assertEquals("it's", rs.getString(4));
        assertEquals(Timestamp.valueOf("2021-05-06 07:08:09"), rs.getTimestamp(5));
        assertTrue(rs.getBoolean(6));
        assertArrayEquals(new byte[] {9, 8}, rs.getBytes(7));
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertNull(rs.getBigDecimal(2));
        assertNull(rs.getTimestamp(5));
        assertFalse(rs.next());

        ParameterMetaData pmd = c.prepareStatement("select V from PS_T where I = ? and V = ?").getParameterMetaData();
        assertEquals(2, pmd.getParameterCount());
        assertEquals(Types.INTEGER, pmd.getParameterType(1));
        assertEquals(Types.VARCHAR, pmd.getParameterType(2));
        pmd = c.prepareStatement("update PS_T set V = ?, D = ? where I = ?").getParameterMetaData();
        // Parameter 2 is assigned to D, declared decimal(10,2), so its scale is 2.
        assertEquals(2, pmd.getScale(2));
        assertEquals(Types.INTEGER, pmd.getParameterType(3));
        s.executeUpdate("drop table PS_T");
        c.close();
    }

    @Test
    public void spPropertyRunsPreparedStatementsThroughTemporaryProcedures() throws Exception {
        Properties info = new Properties();
        info.setProperty("user", TestDb.USER);
        info.setProperty("password", TestDb.PASSWORD);
        // The "sp" property is passed with the credentials in a Properties object rather than
        // through TestDb.connect().
        info.setProperty("sp", "true");
        java.sql.Connection c = DriverManager.getConnection(TestDb.url(), info);
        c.createStatement().executeUpdate("create table PS_SP (I int, V varchar(5000))");
        PreparedStatement ps = c.prepareStatement("insert into PS_SP values (?, ?)");
        for (int i = 1; i <= 3; i++) {
            ps.setInt(1, i);
            ps.setString(2, "v" + i);
            assertEquals(1, ps.executeUpdate());
        }
        ps.close(); // not cached: its procedure is dropped
        ((Connection) c).setMaxCachedStatements(4);
        String sql = "select V from PS_SP where I > ? order by I";
        PreparedStatement q = c.prepareStatement(sql);
        // setLong binds a bigint. The second execution below sets nothing new and must still
        // return "v2 v3".
        q.setLong(1, 0);
        assertEquals("v1 v2 v3", TransactionTest.rows(q.executeQuery()));
        q.close(); // cached: its procedure serves the same SQL again
        q = c.prepareStatement(sql);
        q.setLong(1, 1);
        assertEquals("v2 v3", TransactionTest.rows(q.executeQuery()));
        // the bigint parameter is sent again as it was set
        assertEquals("v2 v3", TransactionTest.rows(q.executeQuery()));
        char[] text = new char[5000]; // over 4000 characters: sent in the long (ntext) form
        Arrays.fill(text, 'x');
        ps = c.prepareStatement("update PS_SP set V = ? where I = ?");
        ps.setString(1, new String(text));
        ps.setInt(2, 3);
        assertEquals(1, ps.executeUpdate());
        ResultSet rs = c.createStatement().executeQuery("select V from PS_SP where I = 3");
        assertTrue(rs.next());
        assertEquals(new String(text), rs.getString(1));
        ps.setNull(1, Types.CLOB); // a JDBC 3.0 type is sent as its nearest type, here text
        assertEquals(1, ps.executeUpdate());
        rs = c.createStatement().executeQuery("select V from PS_SP where I = 3");
        assertTrue(rs.next());
        assertNull(rs.getString(1));
        c.createStatement().executeUpdate("drop table PS_SP");
        c.close();
    }

    /** The stand-in server runs PS_ADD as this H2 alias: return status 7, then the output value. */
    public static Integer[] add(int a) {
        return new Integer[] {7, a * 2};
    }

    @Test
    public void callReturnsStatusAndOutputParametersByIndexAndByName() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.execute("create alias PS_ADD for '" + getClass().getName() + ".add'");
        CallableStatement cs = c.prepareCall("{? = call PS_ADD(?, ?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 40);
        cs.registerOutParameter(3, Types.INTEGER);
        assertFalse(cs.execute());
        assertEquals(7, cs.getInt(1));
        assertEquals(80, cs.getInt(3));
        // The integer output value 80 also reads as the string "80".
        assertEquals("80", cs.getString(3));

        // The procedure ends with a select, so execute() returns true. The output parameters are
        // still readable after the result set is read.
        s.execute("create proc PS_ECHO @a int, @b int output, @d datetime output, @s varchar(10) output as select @a");
        CallableStatement named = c.prepareCall("{? = call PS_ECHO(?, ?, ?, ?)}");
        // Parameters are addressed by name, with "@RETURN_VALUE" naming the return status
        // placeholder at index 1.
        named.registerOutParameter("@RETURN_VALUE", Types.INTEGER);
        named.setInt("@a", 5);
        named.registerOutParameter("@b", Types.INTEGER);
        named.setInt("@b", 9);
        named.registerOutParameter("@d", Types.DATE);
        named.setDate("@d", Date.valueOf("2021-05-06"));
        named.registerOutParameter("@s", Types.VARCHAR);
        named.setCharacterStream("@s", new StringReader("it's"), 4);
        assertTrue(named.execute());
        ResultSet rs = named.getResultSet();
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
        assertEquals(9, named.getInt("@b"));
        assertEquals(Date.valueOf("2021-05-06"), named.getDate("@d"));
        assertEquals("it's", named.getString("@s"));
        // PS_ECHO has no return statement, so the status reads as 0 and is not null.
        assertEquals(0, named.getInt(1));
        assertFalse(named.wasNull());
        try {
            // An unknown parameter name fails with a message that names it.
            named.getInt("@nosuch");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("@nosuch"));
        }
        c.close();
    }

    /** PS_MIX: return status a, then the in/out value b + a and the output a * b. */
    public static Integer[] mix(int a, int b) {
        // With a = 2 and b = 10 this returns {2, 12, 20}; with a = 4 and b = 20 it returns {4, 24,
        // 80}.
        return new Integer[] {a, b + a, a * b};
    }

    @Test
    public void callRunsAgainWithTheInputsLastSet() throws Exception {
        java.sql.Connection c = TestDb.connect();
        c.createStatement().execute("create alias PS_MIX for '" + getClass().getName() + ".mix'");
        CallableStatement cs = c.prepareCall("{? = call PS_MIX(?, ?, ?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.registerOutParameter(3, Types.INTEGER);
        // Parameter 3 is in/out and is set once to 10. The 12 returned after the first run is not
        // sent back on the next run.
        cs.setInt(3, 10);
        cs.registerOutParameter(4, Types.INTEGER);
        for (int a = 2; a <= 4; a++) {
            cs.setInt(2, a);
            if (a == 4)
                cs.setInt(3, 20);
            cs.execute();
            int b = a == 4 ? 20 : 10; // the in/out value sent is the one set last, not the one returned
            assertEquals(a, cs.getInt(1));
            assertEquals(b + a, cs.getInt(3));
            assertEquals(a * b, cs.getInt(4));
        }
        c.close();
    }

    @Test
    public void nullObjectsAndTrickledStreamsBindWhole() throws Exception {
        java.sql.Connection c = TestDb.connect();
        Statement s = c.createStatement();
        s.executeUpdate("create table PS_N (I int, T datetime, Y varbinary(10), V varchar(10))");
        PreparedStatement ps = c.prepareStatement("insert into PS_N values (?, ?, ?, ?)");
        // setObject with a null value and an explicit type binds a typed null for int, datetime
        // and varbinary columns.
        ps.setObject(1, null, Types.INTEGER);
        ps.setObject(2, null, Types.TIMESTAMP);
        ps.setObject(3, null, Types.VARBINARY);
        // The reader gives at most two characters per read, so all five characters arrive only if
        // the driver keeps reading until it has the stated length.
        ps.setCharacterStream(4, new StatementTest.TrickleReader("abcde"), 5);
        assertEquals(1, ps.executeUpdate());
        ResultSet rs = s.executeQuery("select I, T, Y, V from PS_N");
        assertTrue(rs.next());
        assertNull(rs.getObject(1));
        assertNull(rs.getObject(2));
        assertNull(rs.getObject(3));
        assertEquals("abcde", rs.getString(4));

        s.execute("create proc PS_BIN @b varbinary(10) as select @b");
        CallableStatement cs = c.prepareCall("{call PS_BIN(?)}");
        // A trickled byte stream bound by name to an input-only parameter must also arrive whole:
        // the selected value is all five bytes.
        cs.setBinaryStream("@b", new StatementTest.Trickle(new byte[] {1, 2, 3, 4, 5}), 5);
        assertTrue(cs.execute());
        rs = cs.getResultSet();
        assertTrue(rs.next());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, rs.getBytes(1));

        cs = c.prepareCall("{call PS_NONE(?)}");
        cs.setInt(1, 1);
        // The row limit is set on a call to a procedure that does not exist, so the call fails
        // after the limit was applied.
        cs.setMaxRows(1);
        try {
            cs.execute();
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("PS_NONE"));
        }
        s.executeUpdate("insert into PS_N (I) values (2)");
        assertEquals("null 2", TransactionTest.rows(s.executeQuery("select I from PS_N order by I"))); // no row limit left
        s.executeUpdate("drop table PS_N");
        c.close();
    }
}

package com.seldabex.jturbo.driver;

import static org.junit.Assert.*;

import java.sql.SQLException;
import org.junit.Test;

/** The rules of the {fn ...} escape translation (J3). */
public class EscapeTest {

    @Test
    public void translatesScalarFunctions() throws SQLException {
        assertEquals(" DATEADD(dd, 1, d) ",
                ScalarFunctionTranslator.translate("timestampadd(SQL_TSI_DAY, 1, d)", false, false));
        assertEquals(" CONVERT(varchar, 'foo') ",
                ScalarFunctionTranslator.translate("convert('foo',VARCHAR)", false, false));
        assertEquals(" CONVERT(float, d) ", ScalarFunctionTranslator.translate("convert(d, DOUBLE)", false, false));
        assertEquals("'a'+'b'", ScalarFunctionTranslator.translate("concat('a','b')", false, false));
    }

    @Test(timeout = 10000)
    public void replaceWithAnEmptySearchKeepsTheText() throws SQLException {
        assertEquals("'abc'", ScalarFunctionTranslator.translate("replace('abc','','x')", false, false));
        assertEquals(" 'abc' ", ScalarFunctionTranslator.translate("replace('abc','','x')", true, false));
    }

    @Test
    public void evaluatesFloorPowerAndLocateOnLiterals() throws SQLException {
        assertEquals(" -3 ", ScalarFunctionTranslator.translate("floor(-2.7)", true, false));
        assertEquals(" 1 ", ScalarFunctionTranslator.translate("power(5,0)", true, false));
        assertEquals(" 0.25 ", ScalarFunctionTranslator.translate("power(2,-2)", true, false));
        assertEquals(" 1 ", ScalarFunctionTranslator.translate("locate('a','abc',1)", true, false));
        assertEquals(" 2 ", ScalarFunctionTranslator.translate("locate('b','abcb',2)", true, false));
    }

    @Test
    public void refusesUnknownFunctionsAndMissingParenthesis() {
        for (String bad : new String[] {"nosuchfn(1)", "curdate"}) {
            try {
                ScalarFunctionTranslator.translate(bad, false, false);
                fail(bad);
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(bad));
            }
        }
    }
}

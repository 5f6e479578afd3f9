package com.seldabex.jturbo.driver;

import java.sql.SQLException;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * The ScalarFunctionTranslator class is used to translate a scalar function from 
 * ODBC escape syntax to a DBC function compatible with SQL Server.
 * 
 */
public class ScalarFunctionTranslator {

    /**
     * Keyed by the upper-cased ODBC name, each value is the SQL Server text that replaces the name
     * and its opening parenthesis, and translate appends the original argument text, closing
     * parenthesis included, after it. For date parts the value already carries the part keyword
     * and a comma, so hour(x) becomes DATEPART(hh,x). Filled once by the static block and only
     * read afterwards.
     */
    private static final Hashtable functionMap = new Hashtable();
    /**
     * Maps ODBC SQL_TSI_ interval names to the date-part abbreviations that DATEADD and DATEDIFF
     * take as their first argument; translate uses an interval missing from this table as written,
     * upper-cased.
     */
    private static final Hashtable timestampIntervalMap = new Hashtable();
    /**
     * Maps upper-cased ODBC type names to the SQL Server type names placed first inside CONVERT;
     * an unknown type is passed on upper-cased rather than rejected.
     */
    private static final Hashtable sqlTypeMap = new Hashtable();

    static {

        // numeric scalar functions
        functionMap.put("ABS", "ABS(");
        // Keys are upper-case because translate upper-cases the name before the lookup, so abs,
        // Abs and ABS all find the same entry.
        functionMap.put("ACOS", "ACOS(");
        functionMap.put("ASIN", "ASIN(");
        functionMap.put("ATAN", "ATAN(");
        // ATAN2 is the only numeric name whose server function is spelled differently, as ATN2;
        // every other numeric entry keeps its name.
        functionMap.put("ATAN2", "ATN2(");
        functionMap.put("CEILING", "CEILING(");
        functionMap.put("COS", "COS(");
        functionMap.put("COT", "COT(");
        functionMap.put("DEGREES", "DEGREES(");
        functionMap.put("EXP", "EXP(");
        functionMap.put("FLOOR", "FLOOR(");
        functionMap.put("LOG", "LOG(");
        functionMap.put("LOG10", "LOG10(");
        // With an empty argument list the appended text is just the closing parenthesis, so pi()
        // becomes PI() when it is passed through.
        functionMap.put("PI", "PI(");
        functionMap.put("POWER", "POWER(");
        functionMap.put("RADIANS", "RADIANS(");
        functionMap.put("RAND", "RAND(");
        functionMap.put("ROUND", "ROUND(");
        functionMap.put("SIGN", "SIGN(");
        functionMap.put("SIN", "SIN(");
        functionMap.put("SQRT", "SQRT(");
        functionMap.put("TAN", "TAN(");

        // string scalar functions
        functionMap.put("ASCII", "ASCII(");
        functionMap.put("CHAR", "CHAR(");
        functionMap.put("DIFFERENCE", "DIFFERENCE(");
        // The string entries that rename are LCASE to LOWER, LENGTH to LEN, LOCATE to CHARINDEX,
        // REPEAT to REPLICATE and UCASE to UPPER; the rest keep their names.
        functionMap.put("LCASE", "LOWER(");
        // translateStringFunction matches the LEFT( value and cuts a literal itself, so LEFT
        // reaches the server only when evaluateLocally or sql70 is set, both of which pass it
        // through.
        functionMap.put("LEFT", "LEFT(");
        // translateStringFunction matches the LEN( value and counts a literal itself, so LENGTH
        // reaches the server as LEN only when sql70 is set and evaluateLocally is not.
        functionMap.put("LENGTH", "LEN(");
        // No entry maps to PATINDEX(, so on the sql70 path translatePatindex passes LOCATE through
        // unchanged as a CHARINDEX call with the original arguments.
        functionMap.put("LOCATE", "CHARINDEX(");
        functionMap.put("LTRIM", "LTRIM(");
        functionMap.put("REPEAT", "REPLICATE(");
        // Both evaluateScalarFunction and translateStringFunction substitute literal REPLACE
        // arguments themselves, so this rename is sent to the server only on the sql70 path
        // without evaluateLocally.
        functionMap.put("REPLACE", "REPLACE(");
        functionMap.put("RIGHT", "RIGHT(");
        functionMap.put("RTRIM", "RTRIM(");
        functionMap.put("SOUNDEX", "SOUNDEX(");
        functionMap.put("SPACE", "SPACE(");
        functionMap.put("SUBSTRING", "SUBSTRING(");
        functionMap.put("UCASE", "UPPER(");

        // time/date scalar functions
        functionMap.put("DAYNAME", "DATENAME(dw,");
        functionMap.put("DAYOFMONTH", "DATEPART(dd,");
        functionMap.put("DAYOFWEEK", "DATEPART(dw,");
        functionMap.put("DAYOFYEAR", "DATEPART(dy,");
        functionMap.put("HOUR", "DATEPART(hh,");
        functionMap.put("MINUTE", "DATEPART(mi,");
        functionMap.put("MONTH", "DATEPART(mm,");
        functionMap.put("MONTHNAME", "DATENAME(mm,");
        // NOW takes no arguments, so the appended text is only the closing parenthesis and the
        // passed-through result is GETDATE().
        functionMap.put("NOW", "GETDATE(");
        functionMap.put("QUARTER", "DATEPART(qq,");
        functionMap.put("SECOND", "DATEPART(ss,");
        // The two timestamp entries carry no date part of their own; translate inserts the
        // interval mapped through timestampIntervalMap before the remaining arguments.
        functionMap.put("TIMESTAMPDIFF", "DATEDIFF(");
        functionMap.put("TIMESTAMPADD", "DATEADD(");
        functionMap.put("WEEK", "DATEPART(wk,");
        functionMap.put("YEAR", "DATEPART(yy,");

        // system scalar functions
        functionMap.put("DATABASE", "DB_NAME(");
        functionMap.put("IFNULL", "ISNULL(");
        functionMap.put("USER", "USER_NAME(");

        // conversion scalar functions
        functionMap.put("CONVERT", "CONVERT(");

        // Fractional seconds map to the millisecond part ms; each other interval maps to the
        // server part of the same unit.
        timestampIntervalMap.put("SQL_TSI_FRAC_SECOND", "ms");
        timestampIntervalMap.put("SQL_TSI_SECOND", "ss");
        timestampIntervalMap.put("SQL_TSI_MINUTE", "mi");
        timestampIntervalMap.put("SQL_TSI_HOUR", "hh");
        timestampIntervalMap.put("SQL_TSI_DAY", "dd");
        timestampIntervalMap.put("SQL_TSI_WEEK", "wk");
        timestampIntervalMap.put("SQL_TSI_MONTH", "mm");
        timestampIntervalMap.put("SQL_TSI_QUARTER", "qq");
        timestampIntervalMap.put("SQL_TSI_YEAR", "yy");

        sqlTypeMap.put("BIGINT", "bigint");
        sqlTypeMap.put("BINARY", "binary");
        sqlTypeMap.put("BIT", "bit");
        sqlTypeMap.put("CHAR", "char");
        // DATE maps to smalldatetime while TIME and TIMESTAMP both map to datetime, and DOUBLE and
        // FLOAT both map to float, so several ODBC types share one server type.
        sqlTypeMap.put("DATE", "smalldatetime");
        sqlTypeMap.put("DECIMAL", "decimal");
        sqlTypeMap.put("DOUBLE", "float");
        sqlTypeMap.put("FLOAT", "float");
        sqlTypeMap.put("INTEGER", "int");
        sqlTypeMap.put("LONGVARBINARY", "image");
        sqlTypeMap.put("LONGVARCHAR", "text");
        sqlTypeMap.put("REAL", "real");
        sqlTypeMap.put("SMALLINT", "smallint");
        sqlTypeMap.put("TIME", "datetime");
        sqlTypeMap.put("TIMESTAMP", "datetime");
        sqlTypeMap.put("TINYINT", "tinyint");
        sqlTypeMap.put("VARBINARY", "varbinary");
        sqlTypeMap.put("VARCHAR", "varchar");
    }

    /**
     * Translate the scalar function into DBC function compatible with SQL Server.
     *
     * @param odbcFunctionStatement The scalar function the ODBC escape syntax
     * @param evaluateLocally Evaluate the function on its literal parameters where possible
     * @param sql70 Pass the mapped function to a 7.0 or later server as it stands
     * @return A string containing the DBC function compatible with SQL Server.
     * @throws SQLException If an error occurs
     */
    public static String translate(String odbcFunctionStatement, boolean evaluateLocally, boolean sql70)
        throws SQLException {

        // example: {random(100)}
        String sql = odbcFunctionStatement.trim();

        // example: random(100)
        int lPar = sql.indexOf('(');
        // Without an opening parenthesis there is no boundary between name and arguments, so the
        // text is rejected before any lookup. Otherwise the name is everything before the first
        // parenthesis, trimmed and upper-cased, and params is everything after it, still ending in
        // the closing parenthesis that later steps strip or copy: for abs(-5) the name is ABS and
        // params is -5).
        if (lPar == -1) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: Illegal escape syntax for scalar function - " + sql);
        }

        // example: RANDOM
        String odbcFunction = sql.substring(0, lPar).trim().toUpperCase();

        // example: 100)
        String params = sql.substring(lPar + 1);

        // example: rand(
        String sqlFunction = (String)functionMap.get(odbcFunction);

        // A mapped name takes one of three shapes: the timestamp pair rewritten with an interval,
        // CONVERT with its arguments reordered, or any other name routed by the two flags. Names
        // missing from functionMap fall through to the CONCAT check.
        if (sqlFunction != null) {

            // check for functions that require special handling
            if (sqlFunction.equals("DATEDIFF(") || sqlFunction.equals("DATEADD(")) {

                // if your translating timestampadd, then your looking for "SQL_TSI_DAY"
                int commaPos = params.indexOf(',');
                // The interval is the text before the first comma. Tracing
                // timestampadd(SQL_TSI_DAY, 1, d): params is SQL_TSI_DAY, 1, d) and the interval
                // maps to dd, so the buffer holds DATEADD(dd, 1, d) padded with spaces.
                String odbcInterval = params.substring(0, commaPos).trim().toUpperCase();

                // An interval missing from the table is used as written, upper-cased, so a part
                // name such as dd is passed on as DD.
                String sqlInterval = (String)timestampIntervalMap.get(odbcInterval);
                if (sqlInterval == null) {
                    sqlInterval = odbcInterval;
                }

                StringBuffer buffer = new StringBuffer();

                buffer.append(' ');
                buffer.append(sqlFunction);
                buffer.append(sqlInterval);
                // Copying from the comma keeps the comma itself and the closing parenthesis, so no
                // separator or bracket has to be added after the interval.
                buffer.append(params.substring(commaPos));
                buffer.append(' ');

                return buffer.toString();
            } else if (sqlFunction.equals("CONVERT(")) {

                // {fn convert("foo",CHAR)}
                int commaPos = params.indexOf(',');
                // The type is the text between the first comma and the last character, which is
                // taken to be the closing parenthesis. For convert(x, VARCHAR), params is x,
                // VARCHAR) and the type VARCHAR maps to varchar, so the result is CONVERT(varchar,
                // x) padded with spaces, with the type placed first as the server form expects.
                String odbcType = params.substring(commaPos + 1, params.length() - 1).trim().toUpperCase();

                String sqlType = (String)sqlTypeMap.get(odbcType);
                if (sqlType == null) {
                    sqlType = odbcType;
                }

                // The value is everything before the first comma, left untrimmed; the buffer adds
                // back the closing parenthesis that the type extraction dropped.
                String sqlParams = params.substring(0, commaPos);

                StringBuffer buffer = new StringBuffer();

                buffer.append(' ');
                buffer.append(sqlFunction);
                buffer.append(sqlType);
                buffer.append(", ");
                buffer.append(sqlParams);
                buffer.append(") ");

                return buffer.toString();
            } else {

                // evaluateLocally takes precedence over sql70. When both are set, LOCATE is evaluated
                // locally and never passed to the server as CHARINDEX.
                if (evaluateLocally) {

                    // use this to evaluate the parameters
                    return evaluateScalarFunction(sqlFunction, params, odbcFunction);
                } else if (sql70) {

                    // LOCATE maps to CHARINDEX, which takes the same arguments and start
                    return translatePatindex(sqlFunction, params);
                } else {

                    // use this to check for translate length(), left() and replace()
                    return translateStringFunction(sqlFunction, params);
                }
            }
        }
        // if not in hashtable, then see if it is one of the special cases
        if (odbcFunction.equals("CONCAT")) {

            // {fn concat('Micro''soft','SQL','Server')}
            StringBuffer buffer = new StringBuffer();
            // The last character of params is taken to be the closing parenthesis and removed
            // before splitting. For concat('Micro''soft','SQL','Server') splitArguments returns
            // three arguments, because the doubled quote switches quoting off and straight back
            // on, and the loop joins them as 'Micro''soft'+'SQL'+'Server'. Unlike most other
            // paths, the result has no padding spaces, and concat() with no arguments returns an
            // empty string.
            String temp = params.substring(0, params.length() - 1).trim();
            Vector args = splitArguments(temp);

            // Arguments are copied as written, quotes included, with + placed only between
            // neighbours, so a single argument comes back alone.
            for (int x = 0; x < args.size(); x++) {
                if (x == 0) {
                    buffer.append(args.elementAt(x));
                } else {
                    buffer.append("+" + args.elementAt(x));
                }
            }

            return buffer.toString();
        } else {
            // Any name that is neither mapped nor CONCAT is rejected, with the trimmed input text
            // in the message.
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function is not supported - " + sql);
        }
    }

    /**
     * Splits an argument list at commas outside single-quoted text and trims each piece. Quote
     * state flips on every single quote, so a doubled quote inside a literal flips twice and
     * leaves the state as it was: 'a,''b',c gives 'a,''b' and c. Null or empty input gives an
     * empty list, any other input gives at least one element, and x, gives x plus an empty string.
     * Double quotes do not quote.
     */
    private static Vector splitArguments(String params) {
        Vector vec = new Vector();

        if (params == null) {
            return vec;
        }
        if (params.length() == 0) {
            return vec;
        }

        // scroll through parameters looking for quotes
        boolean isQuote = false;
        int start = 0;

        for (int x = 0; x < params.length(); x++) {
            if (params.charAt(x) == '\'') {

                // toggle on/off
                isQuote = !isQuote;
            } else if (!isQuote && params.charAt(x) == ',') {
                // Each piece runs from the previous cut to just before the comma; start then moves
                // past the comma so the separator belongs to neither piece.
                String s = params.substring(start, x).trim();

                vec.addElement(s);
                start = x + 1;
            }
        }

        // get last one
        String s = params.substring(start).trim();

        vec.addElement(s);

        return vec;
    }

    /**
     * Computes a function on literal arguments and returns the value as SQL text, numbers bare and
     * strings in single quotes, padded with spaces. oldFunction, the upper-cased ODBC name, picks
     * the branch; newFunction is the mapped prefix, used only when no branch applies and the call
     * is passed through as newFunction plus params. Branches strip the closing parenthesis, split
     * the rest, check the count and parse values, turning a wrong count or an unparsable number
     * into SQLException.
     */
    private static String evaluateScalarFunction(String newFunction, String params, String oldFunction)
        throws SQLException {

        // reject odbc functions that are not evaluated here

        // numeric
        if (oldFunction.equals("ACOS") || oldFunction.equals("ASIN") || oldFunction.equals("ATAN")
            || oldFunction.equals("ATAN2") || oldFunction.equals("COT") || oldFunction.equals("DEGREES")
            || oldFunction.equals("LOG10") || oldFunction.equals("RADIANS") || oldFunction.equals("SQRT")) {
            // These numeric names have no local computation, so a literal call such as sqrt(4)
            // fails here rather than being passed through to the server.
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar " + oldFunction + " function is not supported");
        }

        // string
        if (oldFunction.equals("DIFFERENCE") || oldFunction.equals("SOUNDEX")) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar " + oldFunction + " function is not supported");
        }

        // date/time
        if (oldFunction.equals("TIMESTAMPADD")) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar " + oldFunction + " function is not supported");
        }

        if (oldFunction.equals("TIMESTAMPDIFF")) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar " + oldFunction + " function is not supported");
        }

        // system
        if (oldFunction.equals("DATABASE")) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar " + oldFunction + " function is not supported");
        }

        if (oldFunction.equals("IFNULL")) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar " + oldFunction + " function is not supported");
        }

        if (oldFunction.equals("USER")) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar " + oldFunction + " function is not supported");
        }

        // conversion
        if (oldFunction.equals("CONVERT")) {
            throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar " + oldFunction + " function is not supported");
        }

        // start of translatable functions

        long result = 0;
        String temp;
        Vector args;

        // numeric

        if (oldFunction.equals("CEILING")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not CEILING)
            if (args.size() != 1) {
                // An empty list, as for ceiling(), also fails this check, because splitArguments
                // returns no elements for empty text.
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameter
            String theArg = (String)args.elementAt(0);
            Double tempDouble;

            try {
                // Double accepts forms such as 2.5, -3 or 1e2; the parsed value drives the
                // rounding below.
                tempDouble = new Double(theArg);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // do the function
            result = tempDouble.longValue();

            // longValue drops the fraction toward zero, so one is added only when a positive
            // fraction was dropped: 2.3 gives 2 and then 3, -2.3 gives -2 and stays -2, and 4.0
            // stays 4. Values beyond the long range saturate at Long.MIN_VALUE or Long.MAX_VALUE
            // under the double-to-long conversion.
            if (result < tempDouble.doubleValue()) {
                result++;
            }

            // convert back to string
            return (" " + result + " ");
        }

        // The result is rounded down. For example, 2.7 gives 2 and -2.7 gives -3. Text
        // that Double cannot parse ends in SQLException.
        if (oldFunction.equals("FLOOR")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not FLOOR)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameter
            String theArg = (String)args.elementAt(0);
            Double tempDouble;

            try {
                tempDouble = new Double(theArg);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // do the function
            result = tempDouble.longValue();

            // longValue truncates toward zero, so one is taken off only when a fraction was dropped
            // downward. For example, -2.7 gives -2 and then -3, while -4.0 stays -4.
            if (result > tempDouble.doubleValue()) {
                result--;
            }

            // convert back to string
            return (" " + result + " ");
        }

        if (oldFunction.equals("PI")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            // For pi() the stripped text is empty and splitArguments returns no elements, so the
            // count check passes; any argument at all is rejected, and the returned literal has a
            // fixed five decimal places.
            args = splitArguments(temp);

            // can't take parameters
            if (args.size() > 0) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " does not take parameters");
            }

            // do the function & return double atring
            return (" 3.14159 ");
        }

        if (oldFunction.equals("POWER")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 2 parameters (or it's not POWER)
            if (args.size() != 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 2 parameters");
            }

            // validate parameters
            String theArg1 = (String)args.elementAt(0);

            // Base and exponent must both be whole numbers in long range; text such as 2.5 fails
            // Long.parseLong and is reported as an invalid parameter.
            try {

                // we'll do this as a long
                result = Long.parseLong(theArg1);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg1);
            }

            String theArg2 = (String)args.elementAt(1);
            long powerOf = 0;

            try {

                // we'll do this as a long
                powerOf = Long.parseLong(theArg2);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg2);
            }

            // we want the output to be a long
            long value = result;

            // A zero exponent gives 1, and a negative one the fraction 1 / result^-powerOf.
            if (powerOf < 0) {
                // Math.pow returns a double, so a negative exponent yields a decimal in the format
                // that Java prints doubles in, for example 0.25 for power(2, -2).
                return (" " + Math.pow(result, powerOf) + " ");
            } else if (powerOf == 0) {
                value = 1;
            }

            // value starts as the base and is multiplied powerOf - 1 more times: power(3, 4) runs
            // x = 1, 2, 3 and gives 9, 27 and 81. For exponent 1 the loop does not run and the
            // base is returned; for exponent 0 it does not run either, leaving the 1 set above.
            // Products beyond the long range wrap around as long arithmetic does.
            for (long x = 1; x < powerOf; x++) {
                value = value * result;
            }

            // convert back to string
            return (" " + value + " ");
        }

        if (oldFunction.equals("RAND")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not RAND)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            // The seed must parse as a long; it seeds a new java.util.Random whose first nextFloat
            // is returned, so the same seed gives the same value, at least 0 and below 1, fixed
            // when the statement is translated.
            try {

                // we'll do this as a long
                result = Long.parseLong(theArg);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // evaluate the function
            Random rand = new Random(result);

            // convert to string
            return (" " + rand.nextFloat() + " ");
        }

        if (oldFunction.equals("SIGN")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not SIGN)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameter
            String theArg = (String)args.elementAt(0);
            Double tempDouble;

            try {
                tempDouble = new Double(theArg);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // do the function
            int val = 0;

            // The Double is unboxed for both comparisons; zero, negative zero and NaN satisfy
            // neither and leave 0, while sign(-3.5) gives -1 and sign(7) gives 1.
            if (tempDouble < 0) {
                val = -1;
            } else if (tempDouble > 0) {
                val = 1;
            }

            // convert back to string
            return (" " + val + " ");
        }

        // string

        if (oldFunction.equals("ASCII")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not ASCII)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            // The argument is taken to be a quoted literal, so at least two characters are
            // required; the result is the character code of the character after the opening quote,
            // so ascii('A') gives 65 and any later characters are ignored.
            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            return (' ' + Integer.toString(theArg.charAt(1)) + ' ');
        }

        if (oldFunction.equals("CHAR")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not CHAR)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);
            int tempVal;

            try {
                tempVal = Integer.parseInt(theArg);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // do the function
            char val = (char)tempVal;

            // The int is narrowed to a 16-bit char, so char(65) gives 'A' and a value outside 0 to
            // 65535 keeps only its low 16 bits.
            return (" '" + val + "' ");
        }

        if (oldFunction.equals("LCASE")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not LCASE)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            // The length check only guarantees two characters to drop; the first and last are
            // taken to be the quotes, the inner text is lower-cased with the default locale, and
            // fresh quotes are added, so lcase('AbC') gives 'abc'.
            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // do the function
            String str = theArg.substring(1, theArg.length() - 1).toLowerCase();

            return (" '" + str + "' ");
        }

        if (oldFunction.equals("LENGTH")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not LENGTH)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // do the function
            String str = theArg.substring(1, theArg.length() - 1);
            // x starts at the full length and moves left past trailing spaces, ending as the
            // length up to the last non-space character: length('ab  ') gives 2, an empty or
            // all-space literal gives 0, and leading spaces are counted.
            int x = str.length();

            // trailing spaces are not counted
            for (; x > 0; x--) {
                if (str.charAt(x - 1) != ' ') {
                    break;
                }
            }

            return (' ' + Integer.toString(x) + ' ');
        }

        if (oldFunction.equals("LOCATE")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // takes 2 parameters plus an optional start position
            if (args.size() != 2 && args.size() != 3) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 2 or 3 parameters");
            }

            // get first string
            String str1 = (String)args.elementAt(0);

            // The first argument is the text to find and the second the text to search; each has
            // its first and last characters dropped as the surrounding quotes.
            str1 = str1.substring(1, str1.length() - 1);

            // get second string
            String str2 = (String)args.elementAt(1);

            str2 = str2.substring(1, str2.length() - 1);

            // get start position, if there is one
            int pos = 0;

            if (args.size() == 3) {
                String theArg = (String)args.elementAt(2);

                try {
                    pos = Integer.parseInt(theArg);
                } catch (NumberFormatException e) {
                    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                           + " was passed an invalid param - " + theArg);
                }
                // LOCATE's start is 1-based
                pos--;
            }

            // String.indexOf counts from zero and treats a negative start as zero. Tracing
            // locate('b', 'abcb', 3): pos becomes 2, the b at index 3 is found, and the 1-based
            // answer is 4; with only two arguments the search starts at 0, finds index 1 and
            // answers 2.
            pos = str2.indexOf(str1, pos);

            // Not found is reported as 0, and a found index is shifted to the 1-based position.
            if (pos == -1) {
                pos = 0;
            } else {
                pos++;
            }

            return (' ' + Integer.toString(pos) + ' ');
        }

        if (oldFunction.equals("REPEAT")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 2 parameters (or it's not REPEAT)
            if (args.size() != 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 2 parameters");
            }

            // get string
            String str = (String)args.elementAt(0);

            // The text to repeat loses its surrounding quotes here, and the result below gets new
            // ones.
            str = str.substring(1, str.length() - 1);

            // get multiplier
            String theArg = (String)args.elementAt(1);
            int x;

            try {
                x = Integer.parseInt(theArg);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // multiply
            String toReturn = str;

            // toReturn starts with one copy and the loop appends x - 1 more, so repeat('ab', 3)
            // gives 'ababab'.
            for (int y = 1; y < x; y++) {
                toReturn = toReturn + str;
            }

            // convert back to string
            return (" '" + toReturn + "' ");
        }

        if (oldFunction.equals("REPLACE")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 3 parameters (or it's not REPLACE)
            if (args.size() != 3) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 3 parameters");
            }

            // get string
            String str1 = (String)args.elementAt(0);

            str1 = str1.substring(1, str1.length() - 1);

            // get string
            String str2 = (String)args.elementAt(1);

            str2 = str2.substring(1, str2.length() - 1);

            // get string
            String str3 = (String)args.elementAt(2);

            str3 = str3.substring(1, str3.length() - 1);

            // replace occurrences of string 2 with string 3 in string 1
            StringBuffer buffer = new StringBuffer();

            // The scan runs left to right and replaces non-overlapping matches: after a match x
            // jumps to the match's last character and the loop increment steps past it. Tracing
            // replace('aaa', 'aa', 'b'): a match at 0 appends b and moves on to 2, where no full
            // match fits, so the result is 'ba'. The empty-string guard matters because
            // regionMatches with length 0 matches at every position.
            for (int x = 0; x < str1.length(); x++) {
                if (str2.length() > 0 && str1.regionMatches(x, str2, 0, str2.length())) {
                    buffer.append(str3);
                    x = x + str2.length() - 1;
                } else {
                    buffer.append(str1.charAt(x));
                }
            }

            temp = buffer.toString();

            // convert to string
            return (" '" + temp + "' ");
        }

        if (oldFunction.equals("SUBSTRING")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 3 parameters (or it's not SUBSTRING)
            if (args.size() != 3) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 3 parameters");
            }

            // get first string
            String str1 = (String)args.elementAt(0);

            str1 = str1.substring(1, str1.length() - 1);

            // get start position
            String theArg = (String)args.elementAt(1);
            int pos = 0;

            try {
                pos = Integer.parseInt(theArg);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // get length
            theArg = (String)args.elementAt(2);

            int length = 0;

            try {
                length = Integer.parseInt(theArg);
            } catch (NumberFormatException e) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // pos is 1-based. When the requested end lies inside the string the exact slice is
            // taken, otherwise everything from the start onward: substring('abcdef', 2, 3) gives
            // 'bcd', while substring('abc', 2, 5) gives 'bc' because 1 + 5 is not below 3.
            if (pos - 1 + length < str1.length()) {
                return (" '" + str1.substring(pos - 1, pos - 1 + length) + "' ");
            } else {
                return (" '" + str1.substring(pos - 1) + "' ");
            }
        }

        if (oldFunction.equals("UCASE")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not UCASE)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            // Same shape as the lower-case branch, with upper-casing under the default locale, so
            // ucase('AbC') gives 'ABC'.
            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // do the function
            String str = theArg.substring(1, theArg.length() - 1).toUpperCase();

            return (" '" + str + "' ");
        }

        // date/time
        int fieldValue;
        String date;

        if (oldFunction.equals("DAYNAME")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not DAYNAME)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            // The literal loses its quotes and is parsed against yyyy-MM-dd with English symbols.
            // The ParsePosition form returns null rather than throwing when the text does not
            // match, which the null check turns into SQLException; text after the date, such as a
            // time, is left unread.
            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // SimpleDateFormat is lenient by default, so an out-of-range field such as a
            // thirteenth month rolls into the following year instead of failing the parse.
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            // Calendar.getInstance and the formatter both work in the default time zone, so the
            // fields read back are the ones written in the literal.
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            fieldValue = calendar.get(Calendar.DAY_OF_WEEK);

            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the returned names are
            // fixed English words whatever the default locale.
            switch (fieldValue) {
                case 1 :
                    return " 'Sunday' ";
                case 2 :
                    return " 'Monday' ";
                case 3 :
                    return " 'Tuesday' ";
                case 4 :
                    return " 'Wednesday' ";
                case 5 :
                    return " 'Thursday' ";
                case 6 :
                    return " 'Friday' ";
                case 7 :
                    return " 'Saturday' ";
                default :
                    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                           + " was passed an invalid param - " + date);
            }
        }

        if (oldFunction.equals("DAYOFMONTH")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not DAYOFMONTH)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            // DAY_OF_MONTH is 1-based, so the value equals the day written in the literal.
            fieldValue = calendar.get(Calendar.DAY_OF_MONTH);

            // convert to string
            return (' ' + Integer.toString(fieldValue) + ' ');
        }

        if (oldFunction.equals("DAYOFWEEK")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not DAYOFWEEK)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            // The Calendar number is returned as it stands, 1 for Sunday through 7 for Saturday.
            fieldValue = calendar.get(Calendar.DAY_OF_WEEK);

            // convert to string
            return (' ' + Integer.toString(fieldValue) + ' ');
        }

        if (oldFunction.equals("DAYOFYEAR")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not DAYOFYEAR)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            // DAY_OF_YEAR is 1 for the first day of the year and reaches 365 or 366 on the last.
            fieldValue = calendar.get(Calendar.DAY_OF_YEAR);

            // convert to string
            return (' ' + Integer.toString(fieldValue) + ' ');
        }

        if (oldFunction.equals("HOUR")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not HOUR)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // The time-of-day branches need the full yyyy-MM-dd HH:mm:ss form, so a date-only
            // literal does not match and ends in SQLException; HH reads a 24-hour clock.
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            // HOUR_OF_DAY runs from 0 to 23, so a literal whose time part is 14:05:09 gives 14.
            fieldValue = calendar.get(Calendar.HOUR_OF_DAY);

            // convert to string
            return (' ' + Integer.toString(fieldValue) + ' ');
        }

        if (oldFunction.equals("MINUTE")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not MINUTE)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            // For a time part of 14:05:09 this gives 5, with no leading zero.
            fieldValue = calendar.get(Calendar.MINUTE);

            // convert to string
            return (' ' + Integer.toString(fieldValue) + ' ');
        }

        if (oldFunction.equals("MONTH")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not MONTH)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);

            // Calendar months are zero-based
            fieldValue = calendar.get(Calendar.MONTH) + 1;

            // convert to string
            return (' ' + Integer.toString(fieldValue) + ' ');
        }

        if (oldFunction.equals("MONTHNAME")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not MONTHNAME)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            // MONTH is zero-based and is matched against the Calendar constants; the names are
            // fixed English words whatever the default locale.
            fieldValue = calendar.get(Calendar.MONTH);

            switch (fieldValue) {
                case Calendar.JANUARY :
                    return " 'January' ";
                case Calendar.FEBRUARY :
                    return " 'February' ";
                case Calendar.MARCH :
                    return " 'March' ";
                case Calendar.APRIL :
                    return " 'April' ";
                case Calendar.MAY :
                    return " 'May' ";
                case Calendar.JUNE :
                    return " 'June' ";
                case Calendar.JULY :
                    return " 'July' ";
                case Calendar.AUGUST :
                    return " 'August' ";
                case Calendar.SEPTEMBER :
                    return " 'September' ";
                case Calendar.OCTOBER :
                    return " 'October' ";
                case Calendar.NOVEMBER :
                    return " 'November' ";
                case Calendar.DECEMBER :
                    return " 'December' ";
                default :
                    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                           + " was passed an invalid param - " + date);
            }
        }

        if (oldFunction.equals("NOW")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can't take parameters
            if (args.size() != 0) {
                // now() leaves empty text after stripping, which splitArguments turns into an
                // empty list, so only an explicit argument fails here.
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " does not take any parameters");
            }

            // parse to string
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            StringBuffer now = new StringBuffer();

            // The current time is formatted in the default time zone when the call is translated
            // and returned as a quoted literal, so the statement carries that fixed moment instead
            // of a call for the server to evaluate.
            now = formatter.format(new Date(), now, new FieldPosition(0));

            return (" '" + now + "' ");
        }

        if (oldFunction.equals("QUARTER")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not QUARTER)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            fieldValue = calendar.get(Calendar.MONTH);

            // Zero-based months are grouped three at a time: JANUARY to MARCH give 1, APRIL to
            // JUNE 2, JULY to SEPTEMBER 3 and OCTOBER to DECEMBER 4.
            switch (fieldValue) {
                case Calendar.JANUARY :
                case Calendar.FEBRUARY :
                case Calendar.MARCH :
                    return " 1 ";
                case Calendar.APRIL :
                case Calendar.MAY :
                case Calendar.JUNE :
                    return " 2 ";
                case Calendar.JULY :
                case Calendar.AUGUST :
                case Calendar.SEPTEMBER :
                    return " 3 ";
                case Calendar.OCTOBER :
                case Calendar.NOVEMBER :
                case Calendar.DECEMBER :
                    return " 4 ";
                default :
                    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                           + " was passed an invalid param - " + date);
            }
        }

        if (oldFunction.equals("SECOND")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not SECOND)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            // SECOND runs from 0 to 59, so a time part of 14:05:09 gives 9.
            fieldValue = calendar.get(Calendar.SECOND);

            // convert to string
            return (' ' + Integer.toString(fieldValue) + ' ');
        }

        if (oldFunction.equals("WEEK")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not WEEK)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            // WEEK_OF_YEAR depends on the default locale's first day of the week and minimal days
            // in the first week, so the same literal can give different numbers under different
            // locales.
            fieldValue = calendar.get(Calendar.WEEK_OF_YEAR);

            // convert to string
            return (' ' + Integer.toString(fieldValue) + ' ');
        }

        if (oldFunction.equals("YEAR")) {

            // check for params count
            temp = params.substring(0, params.length() - 1).trim();
            args = splitArguments(temp);

            // can only take 1 parameter (or it's not YEAR)
            if (args.size() != 1) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " takes 1 parameter");
            }

            // validate parameters
            String theArg = (String)args.elementAt(0);

            if (theArg.length() < 2) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + theArg);
            }

            date = theArg.substring(1, theArg.length() - 1);

            // parse
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date newDate = formatter.parse(date, new ParsePosition(0));

            if (newDate == null) {
                throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + oldFunction
                                       + " was passed an invalid param - " + date);
            }

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(newDate);
            fieldValue = calendar.get(Calendar.YEAR);

            // convert to string
            return (' ' + Integer.toString(fieldValue) + ' ');
        }

        // not evaluated here, pass the mapped function through
        return (' ' + newFunction + params + ' ');
    }

    // rewrites a PATINDEX with a start position; no function maps to PATINDEX now, so all pass through
    private static String translatePatindex(String newFunction, String params) throws SQLException {

        // check to see if the params need an evaluation
        if (newFunction.equals("PATINDEX(")) {

            // parse out params
            Vector args = splitArguments(params.substring(0, params.length() - 1).trim());

            // only evaluate if 3 params
            if (args.size() == 3) {

                // get first string
                String str;
                // The rewrite below needs a PATINDEX( prefix and exactly three arguments: the text
                // to find, the text to search and a start position.
                String str1 = (String)args.elementAt(0);

                int pos;

                // A value wrapped in matching single or double quotes loses them; any other value,
                // such as a column name, is used as written.
                if ((str1.startsWith("'") && str1.endsWith("'")) || (str1.startsWith("\"") && str1.endsWith("\""))) {
                    str = str1.substring(1, str1.length() - 1);
                } else {
                    str = str1;
                }

                // get second string
                str1 = (String)args.elementAt(1);

                String str2;

                if ((str1.startsWith("'") && str1.endsWith("'")) || (str1.startsWith("\"") && str1.endsWith("\""))) {
                    str2 = str1.substring(1, str1.length() - 1);
                } else {
                    str2 = str1;
                }

                // get start position
                str1 = (String)args.elementAt(2);

                try {
                    // The start must be a whole number, and a failure is reported under the LOCATE
                    // name.
                    pos = Integer.parseInt(str1);
                } catch (NumberFormatException e) {
                    throw new SQLException("[JTurbo 3.0.2p11 JDBC 3.0 Driver]: The scalar function " + "LOCATE"
                                           + " was passed an invalid param - " + str1);
                }

                // {fn locate('222','ABC222ABC',3)}  - WITHOUT next ")"
                // searches the right part of the second string after the start position
                return (' ' + newFunction + ' ' + str + ", RIGHT( " + str2 + ", LEN( " + str2 + " ) - " + pos + " )" + ") ");
            }
        }

        // pass the mapped function through
        return (' ' + newFunction + params + ' ');
    }

    // this function evaluates length(), left() and replace() on literal parameters
    private static String translateStringFunction(String newFunction, String params) throws SQLException {

        // check to see if len() is needed
        if (newFunction.equals("LEN(")) {

            // rip off the )
            String output = params.substring(0, params.length() - 1).trim();

            // get the value
            String temp = output.substring(1, output.length() - 1);

            // loop through the string backwards until we hit a non space character
            int x = temp.length() - 1;

            // The loop has no body: its condition walks x left while the character is a space,
            // stopping at the last non-space character or at -1. Before it, the closing
            // parenthesis and then the first and last characters are dropped as the quotes of a
            // literal, so length('ab  ') keeps ab and returns 2, and an all-space literal returns
            // 0.
            for (; x >= 0 && temp.charAt(x) == ' '; x--) {
            }

            // get the substring of the string
            String toReturn = temp.substring(0, x + 1);

            // convert to string
            return (' ' + Integer.toString(toReturn.length()) + ' ');
        }

        // check to see if left() is needed
        if (newFunction.equals("LEFT(")) {

            // {fn LEFT('abcdef',3)}  - WITHOUT next ")"

            // rip off length
            int x = params.indexOf(',');
            // The value is the text before the first comma, trimmed, with its outer quotes
            // removed; the length is the text between that comma and the final parenthesis.
            String temp = params.substring(0, x).trim();

            // get the value
            String toReturn = temp.substring(1, temp.length() - 1);

            // get length
            String leftLength = params.substring(x + 1, params.length() - 1).trim();

            try {

                // get the left substring of the string
                x = Integer.parseInt(leftLength);
                // substring throws when the count is negative or larger than the value, and the
                // catch keeps the whole value then too: left('abcdef', 3) gives 'abc' and
                // left('ab', 5) gives 'ab'. The result is a quoted literal without padding spaces.
                toReturn = toReturn.substring(0, x);
            } catch (Throwable t) {
                // keep the whole value if the length is invalid
            }

            // we need it in a 'toReturn' - 'toReturn' form
            return ("'" + toReturn + "'");
        }

        // check to see if replace() is needed
        if (newFunction.equals("REPLACE(")) {

            // {fn REPLACE('abcdef','bc','xy')}  - WITHOUT next ")"

            // get part 1 of the value
            int x = params.indexOf(',');
            // The three parts are cut at the first two commas, the last ending before the final
            // parenthesis, and each loses its outer quotes.
            String temp = params.substring(0, x).trim();

            // get the value
            String part1 = temp.substring(1, temp.length() - 1);

            // get part 2 of the value
            int y = params.indexOf(',', x + 1);

            temp = params.substring(x + 1, y).trim();

            // get the value
            String part2 = temp.substring(1, temp.length() - 1);

            // get part 3 of the value
            temp = params.substring(y + 1, params.length() - 1).trim();

            // get the value
            String part3 = temp.substring(1, temp.length() - 1);

            // replace every occurrence of part 2 with part 3
            StringBuffer toReturn = new StringBuffer();
            int z = 0;

            // Each pass copies the text from the previous match end z to the next match y, then
            // the replacement, and resumes after the match, so matches never overlap. Tracing
            // replace('abcbc', 'bc', 'x'): matches at 1 and 3 append a and x, then x, z ends at 5,
            // and the result is 'axx'. An empty search string skips the loop entirely.
            while (part2.length() > 0 && (y = part1.indexOf(part2, z)) != -1) {
                toReturn.append(part1.substring(z, y));
                toReturn.append(part3);

                z = y + part2.length();
            }

            // The text after the last match, or the whole value when nothing matched, is appended
            // last.
            toReturn.append(part1.substring(z));

            // we need it in a 'toReturn' - 'toReturn' form
            return ("'" + toReturn + "'");
        }

        // pass the mapped function through
        return (' ' + newFunction + params + ' ');
    }
}

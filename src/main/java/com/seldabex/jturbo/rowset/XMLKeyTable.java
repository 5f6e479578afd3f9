/*
 * Maps the XML element and attribute names of the result set and command documents to small
 * integer ids and back, so a parser can switch on an id instead of comparing strings. The two
 * lookup tables are static and shared by every instance, but only the constructor fills them, so
 * at least one XMLKeyTable must be built before the static getValue and getKey calls return
 * anything but UNKNOWN_ID or null. Each later construction stores the same pairs again and leaves
 * the tables unchanged.
 */
package com.seldabex.jturbo.rowset;

import java.util.Hashtable;

class XMLKeyTable {

    /**
     * Name-to-id direction, used by getValue; a name put twice keeps only the last id stored.
     */
    private static Hashtable<String, Integer> strTable = new Hashtable<String, Integer>();
    /**
     * Id-to-name direction, used by getKey; two ids may map to the same name.
     */
    private static Hashtable<Integer, String> idTable = new Hashtable<Integer, String>();

    static final String RESULTSET_DTD = "resultset.dtd";
    static final String RESULTSET = "resultset";
    static final String COMMAND_DTD = "command.dtd";
    static final String COMMAND = "command";
    static final String METADATA = "metadata";
    static final String COLUMN_COUNT = "column_count";
    static final String COLUMN = "column";
    static final String CATALOG_NAME = "catalog_name";
    static final String CLASS_NAME = "class_name";
    static final String DISPLAY_SIZE = "display_size";
    static final String LABEL = "label";
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String TYPE_NAME = "type_name";
    static final String PRECISION = "precision";
    static final String SCALE = "scale";
    static final String SCHEMA_NAME = "schema_name";
    static final String TABLE_NAME = "table_name";
    static final String AUTO_INCREMENT = "auto_increment";
    static final String CASE_SENSITIVE = "case_sensitive";
    static final String CURRENCY = "currency";
    static final String DEFINITELY_WRITABLE = "definitely_writable";
    static final String NULLABLE = "nullable";
    static final String READ_ONLY = "read_only";
    static final String SEARCHABLE = "searchable";
    static final String SIGNED = "signed";
    static final String WRITABLE = "writable";
    static final String ROW = "row";
    static final String ROW_NUMBER = "row_number";
    static final String COL = "col";
    static final String COL_NUMBER = "col_number";
    static final String COL_VALUE = "col_value";
    static final String SQL = "sql";
    static final String PARAM = "param";
    static final String INDEX = "index";
    /**
     * Same text as TYPE, so both ids resolve to the one name "type".
     */
    static final String PARAM_TYPE = "type";
    static final String VALUE = "value";
    static final String XMLTEXT = "#text";

    /**
     * Returned by getValue for any name not in the table, such as RESULTSET_DTD and COMMAND_DTD,
     * which the constructor never stores.
     */
    static final int UNKNOWN_ID = 0;
    static final int RESULTSET_ID = 1;
    static final int METADATA_ID = 2;
    static final int COLUMN_COUNT_ID = 3;
    static final int COLUMN_ID = 4;
    static final int CATALOG_NAME_ID = 5;
    static final int CLASS_NAME_ID = 6;
    static final int DISPLAY_SIZE_ID = 7;
    static final int LABEL_ID = 8;
    static final int NAME_ID = 9;
    static final int TYPE_ID = 10;
    static final int TYPE_NAME_ID = 11;
    static final int PRECISION_ID = 12;
    static final int SCALE_ID = 13;
    static final int SCHEMA_NAME_ID = 14;
    static final int TABLE_NAME_ID = 15;
    static final int AUTO_INCREMENT_ID = 16;
    static final int CASE_SENSITIVE_ID = 17;
    static final int CURRENCY_ID = 18;
    static final int DEFINITELY_WRITABLE_ID = 19;
    static final int NULLABLE_ID = 20;
    static final int READ_ONLY_ID = 21;
    static final int SEARCHABLE_ID = 22;
    static final int SIGNED_ID = 23;
    static final int WRITABLE_ID = 24;
    static final int ROW_ID = 25;
    static final int ROW_NUMBER_ID = 26;
    static final int COL_ID = 27;
    static final int COL_VALUE_ID = 28;
    static final int COL_NUMBER_ID = 29;

    /**
     * Command document ids start at 100 and the text node id is 200, so they stay apart from the
     * result set ids 1 to 29.
     */
    static final int COMMAND_ID = 100;
    static final int SQL_ID = 101;
    static final int PARAM_ID = 102;
    static final int INDEX_ID = 103;
    static final int PARAM_TYPE_ID = 104;
    static final int VALUE_ID = 105;

    static final int XMLTEXT_ID = 200;
   
    /**
     * The order of the puts matters where names repeat: PARAM_TYPE is stored after TYPE, so
     * getValue("type") ends up as 104, while getKey(10) and getKey(104) both still give "type".
     */
    public XMLKeyTable() {
        put(RESULTSET, RESULTSET_ID);
        put(METADATA, METADATA_ID);
        put(COLUMN_COUNT, COLUMN_COUNT_ID);
        put(COLUMN, COLUMN_ID);
        put(CATALOG_NAME, CATALOG_NAME_ID);
        put(CLASS_NAME, CLASS_NAME_ID);
        put(DISPLAY_SIZE, DISPLAY_SIZE_ID);
        put(LABEL, LABEL_ID);
        put(NAME, NAME_ID);
        put(TYPE, TYPE_ID);
        put(TYPE_NAME, TYPE_NAME_ID);
        put(PRECISION, PRECISION_ID);
        put(SCALE, SCALE_ID);
        put(SCHEMA_NAME, SCHEMA_NAME_ID);
        put(TABLE_NAME, TABLE_NAME_ID);
        put(AUTO_INCREMENT, AUTO_INCREMENT_ID);
        put(CASE_SENSITIVE, CASE_SENSITIVE_ID);
        put(CURRENCY, CURRENCY_ID);
        put(DEFINITELY_WRITABLE, DEFINITELY_WRITABLE_ID);
        put(NULLABLE, NULLABLE_ID);
        put(READ_ONLY, READ_ONLY_ID);
        put(SEARCHABLE, SEARCHABLE_ID);
        put(SIGNED, SIGNED_ID);
        put(WRITABLE, WRITABLE_ID);
        put(ROW, ROW_ID);
        put(ROW_NUMBER, ROW_NUMBER_ID);
        put(COL, COL_ID);
        put(COL_NUMBER, COL_NUMBER_ID);
        put(COL_VALUE, COL_VALUE_ID);
        put(COMMAND, COMMAND_ID);
        put(SQL, SQL_ID);
        put(PARAM, PARAM_ID);
        put(INDEX, INDEX_ID);
        put(PARAM_TYPE, PARAM_TYPE_ID);
        put(VALUE, VALUE_ID);
        put(XMLTEXT, XMLTEXT_ID);
    }

    /**
     * Writes the pair into both tables so that the two lookups stay in step.
     */
    private void put(String key, int iValue) {
        
        Integer value = new Integer(iValue);
        strTable.put(key, value);
        idTable.put(value, key);
    }

    /**
     * Returns the id stored for the name, for example 25 for "row" once the tables are filled, or
     * UNKNOWN_ID when the name is absent; a null key makes Hashtable throw a NullPointerException.
     */
    public static int getValue(String key) {
        
        int iValue = UNKNOWN_ID;
        Integer value = strTable.get(key);
        
        if (value != null) {
            iValue = value.intValue();
        }
        
        return iValue;
    }

    /**
     * Returns the name stored for the id, or null when no such id was put, including 0, which is
     * never stored.
     */
    public static String getKey(int ivalue) {
        
        String skey = null;
        Integer value = new Integer(ivalue);
        skey = idTable.get(value);
        
        return skey;
    }

}

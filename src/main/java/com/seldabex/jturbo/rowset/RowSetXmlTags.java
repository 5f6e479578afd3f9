/*
 * Converts between the element names of row set and command XML documents and integer codes, using
 * two static hashtables that all instances share. Constructing an instance fills both tables
 * through register, one name and code pair per call. After that, the static lookupTag and tagName
 * read the tables in either direction. Codes fall into groups: 1 for the result set root, 2 to 24
 * for metadata, 25 to 29 for rows and columns, 100 to 105 for command elements and 200 for text
 * nodes. Code 0 is kept as the result for a name that is not found.
 */
package com.seldabex.jturbo.rowset;

import java.util.Hashtable;

import com.seldabex.jturbo.packets.Packet;

/**
 * Maps the XML element names of row set and command documents to integer tag codes and back. Both
 * tables are static, so every instance shares them.
 */
class RowSetXmlTags {
    /**
     * Each construction registers the same pairs again, so repeated instances leave the table
     * contents unchanged.
     */
    private static Hashtable NAME_TO_TAG = new Hashtable();
    /**
     * This is the reverse table, keyed by boxed code. After construction it holds 36 codes, while
     * NAME_TO_TAG holds 35 names, because two codes share the name "type".
     */
    private static Hashtable TAG_TO_NAME = new Hashtable();
    
    /**
     * The two DTD names are never passed to register, so lookupTag returns TAG_NONE for them.
     */
    static final String      RESULTSET_DTD = "resultset.dtd";
    static final String      RESULTSET             = "resultset";
    static final String      COMMAND_DTD = "command.dtd";
    static final String      COMMAND              = "command";
    static final String      METADATA              = "metadata";
    static final String      COLUMN_COUNT          = "column_count";
    static final String      COLUMN                = "column";
    static final String      CATALOG_NAME          = "catalog_name";
    static final String      CLASS_NAME            = "class_name";
    static final String      DISPLAY_SIZE          = "display_size";
    static final String      LABEL                 = "label";
    static final String      NAME                  = "name";
    static final String      TYPE_ELEMENT                  = "type";
    static final String      TYPE_NAME             = "type_name";
    static final String      PRECISION             = "precision";
    static final String      SCALE                 = "scale";
    static final String      SCHEMA_NAME           = "schema_name";
    static final String      TABLE_NAME            = "table_name";
    static final String      AUTO_INCREMENT        = "auto_increment";
    static final String      CASE_SENSITIVE        = "case_sensitive";
    static final String      CURRENCY              = "currency";
    static final String      DEFINITELY_WRITABLE   = "definitely_writable";
    static final String      NULLABLE              = "nullable";
    static final String      READ_ONLY             = "read_only";
    static final String      SEARCHABLE            = "searchable";
    static final String      SIGNED                = "signed";
    static final String      WRITABLE              = "writable";
    static final String      ROW                   = "row";
    static final String      ROW_NUMBER            = "row_number";
    static final String      COL                   = "col";
    static final String      COL_NUMBER            = "col_number";
    static final String      COL_VALUE             = "col_value";
    static final String      SQL                   = "sql";
    static final String      PARAM                 = "param";
    static final String      INDEX                 = "index";
    /**
     * PARAM_TYPE has the same text as TYPE_ELEMENT. Because NAME_TO_TAG is keyed by name, the
     * later registration wins and lookupTag("type") returns TAG_PARAM_TYPE, while TAG_TO_NAME maps
     * both codes to "type".
     */
    static final String      PARAM_TYPE                 = "type";
    static final String      VALUE                 = "value";

    /**
     * DOM gives text nodes the node name "#text". Registering that name lets text content be
     * looked up like an element and yield TAG_TEXT.
     */
    static final String      TEXT_NODE             = "#text";
    
    //
    // Token values
    //
    static final int         TAG_NONE              = 0;
    
    //<resultset>
    static final int         TAG_RESULTSET         = 1;
    
    //<metadata>
    static final int         TAG_METADATA          = 2;
    /**
     * The metadata child codes run from 3 to 24 in the same order as the name constants above.
     */
    static final int         TAG_COLUMN_COUNT      = 3;
    static final int         TAG_COLUMN            = 4;
    static final int         TAG_CATALOG_NAME      = 5;
    static final int         TAG_CLASS_NAME        = 6;
    static final int         TAG_DISPLAY_SIZE      = 7;
    static final int         TAG_LABEL             = 8;
    static final int         TAG_NAME              = 9;
    static final int         TAG_TYPE              = 10;
    static final int         TAG_TYPE_NAME         = 11;
    static final int         TAG_PRECISION         = 12;
    static final int         TAG_SCALE             = 13;
    static final int         TAG_SCHEMA_NAME       = 14;
    static final int         TAG_TABLE_NAME        = 15;
    static final int         TAG_AUTO_INCREMENT    = 16;
    static final int         TAG_CASE_SENSITIVE    = 17;
    static final int         TAG_CURRENCY          = 18;
    static final int         TAG_DEFINITELY_WRITABLE = 19;
    static final int         TAG_NULLABLE          = 20;
    static final int         TAG_READ_ONLY         = 21;
    static final int         TAG_SEARCHABLE        = 22;
    static final int         TAG_SIGNED            = 23;
    static final int         TAG_WRITABLE          = 24;

    //<row>
    static final int         TAG_ROW               = 25;
    static final int         TAG_ROW_NUMBER        = 26;

    //<col>
    static final int         TAG_COL               = 27;
    static final int         TAG_COL_NUMBER        = 28;
    static final int         TAG_COL_VALUE         = 29;
    
    //<command>
    static final int         TAG_COMMAND           = 100;
    /**
     * Command codes start at 100, so every command code is numerically above every result set
     * code, and the values 30 to 99 are unused.
     */
    static final int         TAG_SQL               = 101;
    static final int         TAG_PARAM             = 102;
    static final int         TAG_INDEX             = 103;
    static final int         TAG_PARAM_TYPE        = 104;
    static final int         TAG_VALUE             = 105;

    /**
     * The text code stands apart at 200, above both element groups.
     */
    static final int         TAG_TEXT              = 200;
    
    /**
     * The tables are filled only by the constructor; static lookups made before the first instance
     * exists return TAG_NONE or null.
     */
    public RowSetXmlTags() {
        // Each call adds one pair to both tables; the 36 calls here cover every name constant
        // except the two DTD names.
        register(RESULTSET, TAG_RESULTSET);
        register(METADATA, TAG_METADATA);
        register(COLUMN_COUNT, TAG_COLUMN_COUNT);
        register(COLUMN, TAG_COLUMN);
        register(CATALOG_NAME, TAG_CATALOG_NAME);
        register(CLASS_NAME, TAG_CLASS_NAME);
        register(DISPLAY_SIZE, TAG_DISPLAY_SIZE);
        register(LABEL, TAG_LABEL);
        register(NAME, TAG_NAME);
        register(TYPE_ELEMENT, TAG_TYPE);
        register(TYPE_NAME, TAG_TYPE_NAME);        
        register(PRECISION, TAG_PRECISION);
        register(SCALE, TAG_SCALE);               
        register(SCHEMA_NAME, TAG_SCHEMA_NAME);
        register(TABLE_NAME, TAG_TABLE_NAME);
        register(AUTO_INCREMENT, TAG_AUTO_INCREMENT);
        register(CASE_SENSITIVE, TAG_CASE_SENSITIVE);
        register(CURRENCY, TAG_CURRENCY);
        register(DEFINITELY_WRITABLE, TAG_DEFINITELY_WRITABLE);
        register(NULLABLE, TAG_NULLABLE);
        register(READ_ONLY, TAG_READ_ONLY);
        register(SEARCHABLE, TAG_SEARCHABLE);
        register(SIGNED, TAG_SIGNED);
        register(WRITABLE, TAG_WRITABLE);
        register(ROW, TAG_ROW);
        register(ROW_NUMBER, TAG_ROW_NUMBER);
        register(COL, TAG_COL);
        register(COL_NUMBER, TAG_COL_NUMBER);
        register(COL_VALUE, TAG_COL_VALUE);
        register(COMMAND, TAG_COMMAND);
        register(SQL, TAG_SQL);
        register(PARAM, TAG_PARAM);
        register(INDEX, TAG_INDEX);        
        // This call must stay after the TYPE_ELEMENT registration. If it moved above it,
        // lookupTag("type") would return TAG_TYPE (10) instead of TAG_PARAM_TYPE (104).
        register(PARAM_TYPE, TAG_PARAM_TYPE);
        register(VALUE, TAG_VALUE);
        register(TEXT_NODE, TAG_TEXT);
        // The tables are filled the same way whether or not the flag is set; only the counter on
        // Packet depends on it.
        if (BaseCachedRowSet.alternateFlow)
            Packet.instanceCount++;
    }
    
    /**
     * Registering a name or code again replaces its earlier mapping in that direction.
     */
    private void register(String nm, int tag) {
        // The code is boxed so it can be a Hashtable key. Integer keys compare by value, so the
        // fresh Integer built in tagName finds this entry.
        Integer tg = new Integer(tag);
        NAME_TO_TAG.put(nm, tg);
        TAG_TO_NAME.put(tg, nm);
    }
    
    /**
     * Returns TAG_NONE for any unregistered name.
     */
    public static int lookupTag(String name) {        
        int elementType = TAG_NONE;
        // Hashtable.get throws NullPointerException for a null key, so a null name raises that
        // exception rather than returning TAG_NONE.
        Integer tg = (Integer) NAME_TO_TAG.get(name);
        if (tg != null)
            elementType = tg.intValue();       
        // For example, "column" gives 4, "type" gives 104 and an unregistered name such as "foo"
        // gives 0.
        return elementType;
    }
    
    /**
     * Returns null for a code that was never registered, such as TAG_NONE.
     */
    public static String tagName(int tag) {
        // For example, both 10 and 104 give "type", and 200 gives "#text".
        Integer tg = new Integer(tag);
        return (String) TAG_TO_NAME.get(tg);        
    }

}

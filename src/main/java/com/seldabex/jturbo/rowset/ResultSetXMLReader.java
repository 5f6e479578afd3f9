/*
 * Parses an XML result-set document into column metadata and a flat list of row values.
 * readXMLString builds a DOM, then nested handlers walk down from it: the root result-set element
 * holds metadata and row elements, metadata holds a column count and one element per column, and
 * each row holds col elements whose col-value children are converted according to their column's
 * class name. Column attributes are written into arrays at the slot col_index points to, and those
 * arrays are handed by reference to a JTResultSetMetaData when the metadata element ends. Row
 * values are appended to rowSet in document order, with row_col_index cycling through the columns
 * to pick each value's class. Tags are recognised by the ids XMLKeyTable.getValue maps their names
 * to.
 */
package com.seldabex.jturbo.rowset;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * ResultSetXMLReader
 */
public class ResultSetXMLReader {
	/**
	 * Per-column attributes indexed from 0 by column position; initArrays sizes them, and they are
	 * filled while col_index points at the column being read.
	 */
	private String[] columns;
	private int[] types;
	private int[] nullable;
	private String[] tableName;
	private int[] columnDisplaySize;
	private int[] scale;
	private int[] precision;	
	private String[] className;
	private int[] colType;
	private String[] colTypeName;
	private boolean[] currency;
	private boolean[] signed;

	/**
	 * Receives the column arrays by reference in assignRSMD; getJTMetaData returns this same
	 * instance.
	 */
	private JTResultSetMetaData rsmd = new JTResultSetMetaData();
	/**
	 * Holds every converted value of every row in one flat sequence, row after row, so a row of n
	 * columns takes n consecutive entries.
	 */
	private Vector rowSet = new Vector();
	
	
	/**
	 * col_index is the metadata slot the current column element writes to, col_count is the number
	 * from the column-count element, and row_col_index is the column whose class decides the type
	 * of the next row value.
	 */
	private int col_index = 0;
	private int col_count = 0;
	private int row_col_index = 0;


	/**
	 * Constructor
	 */
	public ResultSetXMLReader() {
		new XMLKeyTable();
	}

	/**
	 * Returns a shallow copy, so callers can add or remove entries without changing this list,
	 * while the value objects stay shared.
	 */
	public Vector getRowSet() {
		return (Vector)rowSet.clone();
	}

	public JTResultSetMetaData getJTMetaData() {
		return rsmd;
	}
	
	
	/**
	 * Read an XML document
	 */
	public int readXMLString(String xmlStr) {
		// 1 means parsing finished, even when nothing matched; 0 means an exception was thrown
		// below, for example for malformed XML or a number that fails to parse.
		int rc = 1;

		try {
			// the JDK's own parser: crimson's factory, found first on the class path, lacks setFeature
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
			// do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new InputSource(new StringReader(xmlStr)));

			Element docElement = doc.getDocumentElement();

			if (docElement == null)
				return rc;

			rc = parseResultSetData(docElement);
			// The metadata counters are reset so the next call starts at column 0; rowSet and
			// row_col_index keep their state, so values from a later call are appended.
			col_index = 0;
			col_count = 0;


		} catch (Exception e) {
			e.printStackTrace();
			rc = 0;
		}

		return rc;
	}

	private int parseResultSetData(Node node) {
		int rc = 1;
		String tagName = null;
		
		if (node == null) {
			return 0;
		}
			
		tagName = node.getNodeName();
		if (tagName == null)
			return 0;
				
		// If the root's name does not map to the result-set id, or the root has no children, the
		// result is 1 and nothing is read.
		int tagId = XMLKeyTable.getValue(tagName);
		
		// result set data
		if (tagId == XMLKeyTable.RESULTSET_ID && node.hasChildNodes()) {
			NodeList nl = node.getChildNodes();
			int size = nl.getLength();
			
			for (int i = 0; i < size; i++) {
				// Children are handled in document order; row values look up className, which only
				// a metadata element fills.
				rc = parseResultSetNode(nl.item(i));
				if (rc <= 0)
					return rc;
			}
			
		} else 
			return rc;
		
		return rc;
	}
	
	
	private int parseResultSetNode(Node node) {
		int rc = 1;
		int ikeyidx = 0;
		
			
		if (node == null) {
			// Returns -1 for a missing node, unlike the 0 returned when a handler throws.
			return -1;
		}
	
		// Exceptions thrown by nested handlers end up here and become 0; these include failed
		// number conversions and writes into arrays that were never allocated.
		try {
			if (node.getNodeName() != null) {
				int tagId = XMLKeyTable.getValue(node.getNodeName());
			
				switch (tagId) {
	
				case XMLKeyTable.METADATA_ID: // meta data
					rc = parseMetaData(node);
					if (rc <= 0) return rc;
					break;
					
				case XMLKeyTable.ROW_ID: // row data
					rc = parseRowData(node);
					if (rc <= 0) return rc;
					break;

				// Text nodes and children with unknown names are skipped.
				default:
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		return 1; 
	}
	
	
	
	/**
	 * Reads the metadata element's children, then publishes the arrays to rsmd; that step runs
	 * only if every child returned a positive code.
	 */
	int parseMetaData(Node node) {
	
		if (node == null) {
			return 0;
		}
			
		int rc = 1;
		String tagName = null;
		
		tagName = node.getNodeName();
		
		if (tagName == null)
			return 0;
			
		int tagId = XMLKeyTable.getValue(tagName);
		
		if (tagId == XMLKeyTable.METADATA_ID && node.hasChildNodes()) {
			NodeList nl = node.getChildNodes();
			int size = nl.getLength();
			
			for (int i = 0; i < size; i++) {
				rc = parseMetaDataNode(nl.item(i));
				if (rc <= 0)
					return rc;
			}			
			// Metadata parsing is over. Assign the values to the Metadata
			// object
			assignRSMD();
		} else 
			return rc;
		
		return rc;
	
	}

	private int parseMetaDataNode(Node node) {
		if (node == null) {
			return 0;
		}
			
		int rc = 1;

		if (node.getNodeName() != null) {
			int tagId = XMLKeyTable.getValue(node.getNodeName());
			
			switch (tagId) {
	
			case XMLKeyTable.COLUMN_COUNT_ID: { // column count
				String count = getNodeValue(node);
				// The column count has to come before the column elements, because this call
				// allocates the arrays they write into; a later count would reallocate the arrays
				// and drop the columns already read.
				initArrays(count);
				break;
			}
				
			case XMLKeyTable.COLUMN_ID: { // column data
				parseMetaColumnData(node);
				// Advanced once per column element whatever its content, so the nth column element
				// fills slot n-1.
				col_index++;
				break;
			}
			default:
				break;
			}
		}

		return rc; 
	}
	
	
	int parseMetaColumnData(Node node) {
		if (node == null) {
			return 0;
		}
			
		int rc = 1;
		String tagName = null;
		
		tagName = node.getNodeName();
		
		if (tagName == null)
			return 0;
			
		int tagId = XMLKeyTable.getValue(tagName);
		
		// Attributes are read before child elements, and both write into the slot at col_index.
		if (tagId == XMLKeyTable.COLUMN_ID) {
			rc = parseMetaColumnAttributes(node);
			if (rc <= 0)
				return rc;
				
			if (node.hasChildNodes()) {
				NodeList nl = node.getChildNodes();
				int size = nl.getLength();
				
				for (int i = 0; i < size; i++) {
					rc = parseMetaColumnNode(nl.item(i));
					if (rc <= 0)
						return rc;
				}			
			}
		} else 
			return rc;
		
		return rc;
	
	}

	private int parseMetaColumnAttributes(Node node) {
		int i = 0;
		int rc = 1;
		
		NamedNodeMap attributes = node.getAttributes();
		
		if (attributes != null) {
			int size = attributes.getLength();
			
			for (i = 0; i < size; i++) {
				rc = parseMetaColumnAttr(attributes.item(i));
				if (rc <= 0)
					return rc;
			}			
		} else 
			return rc;
		
		return rc;
	}
	
	
	private int parseMetaColumnAttr(Node node) {
		if (node == null) {
			return 0;
		}
			
		String name = node.getNodeName();
		// Attribute values are taken as they are, without the trimming getNodeValue applies.
		String value = node.getNodeValue();

		if (name != null) {
			int tagId = XMLKeyTable.getValue(name);
			
			switch (tagId) {
	
			case XMLKeyTable.AUTO_INCREMENT_ID: {
				String auto_incr = value;
				break;
			}
			case XMLKeyTable.CASE_SENSITIVE_ID: {
				String case_sensitive = value;
				break;
			}
			case XMLKeyTable.CURRENCY_ID: {
				// new Boolean yields true only for the text "true" in any letter case, and false
				// for anything else, including null.
				currency[col_index] = new Boolean(value);
				break;
			}
			case XMLKeyTable.DEFINITELY_WRITABLE_ID: {
				String d_w = value;
				break;
			}
			case XMLKeyTable.NULLABLE_ID: {
					// The value is unboxed into the int array; text that is not an integer throws
					// NumberFormatException, which parseResultSetNode catches.
					nullable[col_index] = new Integer(value);
					break; 
			}
			case XMLKeyTable.READ_ONLY_ID: {
				String read = value;
				break;
			}
			case XMLKeyTable.SEARCHABLE_ID: {
				String search = value;
				break;
			}
			case XMLKeyTable.SIGNED_ID: {
				signed[col_index] = new Boolean(value);
				break;
			}
			case XMLKeyTable.WRITABLE_ID: {
				String write = value;
				break;
			}
			default:
				break;
			}
		}

		return 1; 
	}
	
	
	private int parseMetaColumnNode(Node node) {
		if (node == null) {
			return 0;
		}
			
		String name = node.getNodeName();
		// Child values go through getNodeValue, so they are trimmed, and they are null if the
		// child holds markup other than text or amp.
		String value = getNodeValue(node);

		if (name != null) {
			int tagId = XMLKeyTable.getValue(name);
			
			switch (tagId) {
	
			case XMLKeyTable.CATALOG_NAME_ID: {
				String cat_name = value;
				break;
			}
			case XMLKeyTable.CLASS_NAME_ID: {
					className[col_index] = value;
					break; 
			}
			case XMLKeyTable.DISPLAY_SIZE_ID: {
					columnDisplaySize[col_index] = new Integer(value).intValue();
					break; 
			}
			case XMLKeyTable.LABEL_ID: {
				String label = value;
				break;
			}
			case XMLKeyTable.NAME_ID: {
					columns[col_index] = value;
					break; 
			}
			// Both type tags fill the same colType slot, so whichever comes later in the document
			// wins.
			case XMLKeyTable.TYPE_ID:
			case XMLKeyTable.PARAM_TYPE_ID: {
					colType[col_index] = new Integer(value).intValue();
					break; 
			}
			case XMLKeyTable.TYPE_NAME_ID: {
					colTypeName[col_index] = value;
					break; 
			}
			case XMLKeyTable.PRECISION_ID: {
					precision[col_index] = new Integer(value).intValue();
					break; 
			}
			case XMLKeyTable.SCALE_ID: {
					scale[col_index] = new Integer(value).intValue();
					break; 
			}
			case XMLKeyTable.SCHEMA_NAME_ID: {
				String schema = value;
				break;
			}
			case XMLKeyTable.TABLE_NAME_ID: {
					tableName[col_index] = value;
					break; 
			}
			default:
				break;
			}
		}

		return 1; 
	}
	
	
	
	int parseRowData(Node node) {
		if (node == null) {
			return 0;
		}
			
		int rc = 1;
		String tagName = null;
		
		tagName = node.getNodeName();
		
		if (tagName == null)
			return 0;
			
		int tagId = XMLKeyTable.getValue(tagName);
		
		if (tagId == XMLKeyTable.ROW_ID && node.hasChildNodes()) {
			NodeList nl = node.getChildNodes();
			int size = nl.getLength();
			
			for (int i = 0; i < size; i++) {
				rc = parseRowNode(nl.item(i));
				if (rc <= 0)
					return rc;
			}			
		} else 
			return rc;
		
		return rc;
	
	}

	private int parseRowNode(Node node) {
		if (node == null) {
			return 0;
		}
			
		int rc = 1;

		if (node.getNodeName() != null) {
			int tagId = XMLKeyTable.getValue(node.getNodeName());
			
			switch (tagId) {
	
			case XMLKeyTable.COL_ID: { // row
				parseRowColData(node);
				break;
			}
			default:
				break;
			}
		}

		return rc; 
	}

	int parseRowColData(Node node) {
		if (node == null) {
			return 0;
		}
			
		int rc = 1;
		String tagName = null;
		
		tagName = node.getNodeName();
		
		if (tagName == null)
			return 0;
			
		int tagId = XMLKeyTable.getValue(tagName);
		
		// Each col-value child of this element adds one value to rowSet.
		if (tagId == XMLKeyTable.COL_ID && node.hasChildNodes()) {
			NodeList nl = node.getChildNodes();
			int size = nl.getLength();
			
			for (int i = 0; i < size; i++) {
				rc = parseRowColNode(nl.item(i));
				if (rc <= 0)
					return rc;
			}			
		} else 
			return rc;
		
		return rc;
	
	}
	
	
	private int parseRowColNode(Node node) {
		if (node == null) {
			return 0;
		}
			
		int rc = 1;

		if (node.getNodeName() != null) {
			int tagId = XMLKeyTable.getValue(node.getNodeName());
			
			switch (tagId) {
	
			case XMLKeyTable.COL_VALUE_ID: { // column value
				String value = getNodeValue(node);
				updateValue(value);
				break;
			}
			default:
				break;
			}
		}

		return 1; 
	}

	private void updateValue(String value) {		
		// The class name recorded for column row_col_index in the metadata decides how the text is
		// converted.
		String class_name = className[row_col_index];
		Object obj = null;

		// String columns keep the text as it is: empty content stays an empty string, and only a
		// null from getNodeValue gives null.
		if (class_name.equals("java.lang.String")) {
			obj = value;
		} else if (value == null || value.length() == 0) { // a null value comes as <null/>, read as null
			obj = null;
		} else if (class_name.equals("java.sql.Timestamp")) {
			// The text is read as milliseconds since the epoch; for example, "1500" gives a
			// Timestamp 1.5 seconds after it.
			long time = new Long(value).longValue();
			obj = new Timestamp(time);
		} else if (class_name.equals("java.lang.Short")) {
			obj = new Short(value);
		} else if (class_name.equals("java.lang.Boolean")) {
			obj = new Boolean(value);
		} else if (class_name.equals("java.lang.Byte")) {
			obj = new Byte(value);
		} else if (class_name.equals("java.lang.Integer")) {
			obj = new Integer(value);
		} else if (class_name.equals("java.lang.Number") || class_name.equals("java.lang.Double")) {
			obj = new Double(value);
		} else if (class_name.equals("java.lang.Long")) {
			obj = new Long(value);
		} else if (class_name.equals("java.lang.Float")) {
			obj = new Float(value);
		} else if (class_name.equals("java.math.BigDecimal")) {
			obj = new BigDecimal(value);
		} else {
			obj = value;
		}
		
		rowSet.add(obj);
		// With col_count 3 the index runs 0, 1, 2, 0, 1, and so on, so each value takes the class
		// of its position within the row.
		if (row_col_index == (col_count - 1))
			row_col_index = 0;
		else
			row_col_index++;
	}
	
	
	/**
	 * Function returns node value
	 */
	private String getNodeValue(Node node) {
		if (node == null) {
			return null;
		}
			
		// Concatenates the text children and writes each amp child as "&"; any other child, such
		// as a nested element, makes the whole value null. With no children the result is an empty
		// string.
		StringBuffer str = new StringBuffer();
		NodeList nlist = node.getChildNodes();
		int size = nlist.getLength();
		
		for (int i = 0; i < size; i++) {
			Node subnode = nlist.item(i);

			int tagId = XMLKeyTable.getValue(subnode.getNodeName());
		
			// text node
			if (tagId == XMLKeyTable.XMLTEXT_ID) {
				str.append(subnode.getNodeValue());
			} else  if (subnode.getNodeName().equals("amp")) {
				str.append("&");
			} else  {
				return null;
			}
		}

		// Surrounding whitespace is trimmed, so "  42\n" gives "42".
		return str.toString().trim();
	}
	
	
	private void initArrays(String count_str) {
		// A non-numeric count throws NumberFormatException and a negative one throws
		// NegativeArraySizeException; parseResultSetNode catches both.
		int count = new Integer(count_str).intValue();
		col_count = count;
		columns = new String[count];
		types = new int[count];
		nullable = new int[count];
		tableName = new String[count];
		columnDisplaySize = new int[count];
		scale = new int[count];
		precision = new int[count];
		className = new String[count];
		colType = new int[count];
		colTypeName = new String[count];
		currency = new boolean[count];
		signed = new boolean[count];
	}

	private void assignRSMD() {
		// References are handed over, not copies, so rsmd shares these arrays with the reader
		// until initArrays allocates new ones.
		rsmd.columns = columns;
		rsmd.types = types;
		rsmd.nullable = nullable;
		rsmd.tableName = tableName;
		rsmd.columnDisplaySize = columnDisplaySize;
		rsmd.scale = scale;
		rsmd.precision = precision;	
		rsmd.className = className;
		rsmd.colType = colType;
		rsmd.colTypeName = colTypeName;
		rsmd.currency = currency;
		rsmd.signed = signed;
	}
}

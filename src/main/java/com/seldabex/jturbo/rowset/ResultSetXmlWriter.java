/*
 * Turns a ResultSet into XML text. toXml takes the class lock, builds a new DOM document and calls
 * writeResultSet. That method creates the resultset root, fills it through writeMetadata and then
 * writeRows, and attaches it to the document. Crimson's XmlDocument then serializes the document
 * to a string. The static helpers write into the static document field, so they work only while
 * toXml has set it. Each text element is followed by a newline text node, which keeps the output
 * to one element per line.
 */
package com.seldabex.jturbo.rowset;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a ResultSet as a resultset element holding one metadata element and then one row element
 * per remaining row. Each writer keeps its own result set; the document and metadata fields are
 * static and shared, so toXml runs for one writer at a time.
 */
public class ResultSetXmlWriter {

	/**
	 * Replaced at the start of each toXml call and read by every helper while that call runs.
	 */
	private static Document document;
	private ResultSet resultSet;
	/**
	 * Refilled by both writeMetadata and writeRows from the current result set.
	 */
	private static ResultSetMetaData metaData;
	
	/**
	 * The result set is consumed by toXml, so rows that have already been read are not written
	 * again by a later call.
	 */
	public ResultSetXmlWriter(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	// -------------------------------------------------------------------------
	// Shortcut methods to append a text element, setting the value
	// ---------------------------------------------------------------------------
	static void appendTextElement(Element parent, String name, String value) {

		// A null value is written as empty text
		if (value == null || value.length() == 0)
			value = "";

		Element e = document.createElement(name);
		e.appendChild(document.createTextNode(value));
		parent.appendChild(e);
		// The newline goes into the parent after the element and is not part of the element's own
		// text.
		parent.appendChild(document.createTextNode("\n"));
	}

	// -------------------------------------------------------------------------
	// Shortcut method to append an int element, setting the value
	// ---------------------------------------------------------------------------
	static void appendIntElement(Element parent, String name, int value) {
		// The int is written as decimal text; for example, 42 becomes <name>42</name>.
		appendTextElement(parent, name, (new Integer(value)).toString());
	}

	// -------------------------------------------------------------------------
	// Shortcut method to set an attribute, specifying its value
	// ---------------------------------------------------------------------------
	static void setStringAttribute(Element e, String name, String value) {
		e.setAttribute(name, value);
	}

	// -------------------------------------------------------------------------
	// Shortcut method to set an attribute, specifying its value
	// ---------------------------------------------------------------------------
	static void setIntAttribute(Element e, String name, int value) {
		e.setAttribute(name, (new Integer(value)).toString());
	}

	// -------------------------------------------------------------------------
	// Shortcut method to set an attribute, specifying its value
	// ---------------------------------------------------------------------------
	static void setBooleanAttribute(Element e, String name, boolean value) {
		// The attribute value is "true" or "false".
		e.setAttribute(name, (new Boolean(value)).toString());
	}

	private void writeHeader(Document document) {
	}

	// -----------------------------------------------------------------------------------------------
	// write metadata
	// -----------------------------------------------------------------------------------------------
	private void writeMetadata(Document document, Element resultset)
			throws SQLException {
		// Metadata is read for every column, from 1 to getColumnCount, because JDBC column indexes
		// start at 1.
		metaData = resultSet.getMetaData();
		Element metadata = document.createElement("metadata");
		int columnCount = metaData.getColumnCount();

		// For a three-column result this gives <column_count>3</column_count>.
		appendTextElement(metadata, "column_count",
				new Integer(columnCount).toString());
		metadata.appendChild(document.createTextNode("\n"));

		Element column = null;

		boolean autoIncrement;
		boolean caseSensitive;
		boolean currency;
		boolean definitelyWritable;
		int nullable;
		boolean readOnly;
		boolean searchable;
		boolean signed;
		boolean writable;

		String catalogName = null;
		String className = null;
		int displaySize = 0;
		String label = null;
		String name = null;
		int type = 0;
		String typeName = null;
		int precision = 0;
		int scale = 0;
		String schemaName = null;
		String tableName = null;

		for (int i = 1; i < columnCount + 1; i++) {
			column = document.createElement("column");
			setBooleanAttribute(column, "auto_increment",
					metaData.isAutoIncrement(i));
			setBooleanAttribute(column, "case_sensitive",
					metaData.isCaseSensitive(i));
			setBooleanAttribute(column, "currency", metaData.isCurrency(i));
			setBooleanAttribute(column, "definitely_writable",
					metaData.isDefinitelyWritable(i));
			// This holds the JDBC nullability code: 0 for no nulls, 1 for nullable, 2 for unknown.
			setIntAttribute(column, "nullable", metaData.isNullable(i));
			setBooleanAttribute(column, "read_only", metaData.isReadOnly(i));
			setBooleanAttribute(column, "searchable", metaData.isSearchable(i));
			setBooleanAttribute(column, "signed", metaData.isSigned(i));
			setBooleanAttribute(column, "writable", metaData.isWritable(i));
			column.appendChild(document.createTextNode("\n"));
			// Null names from the metadata are written as empty elements.
			appendTextElement(column, "catalog_name", metaData
					.getCatalogName(i));
			appendTextElement(column, "class_name", metaData.getColumnClassName(i));
			appendIntElement(column, "display_size", metaData
					.getColumnDisplaySize(i));
			appendTextElement(column, "label", metaData.getColumnLabel(i));
			appendTextElement(column, "name", metaData.getColumnName(i));
			// The type comes from the driver package's getColumnInternalType rather than the JDBC
			// type code. Metadata of any other class throws ClassCastException, which toXml prints
			// before returning null.
			appendIntElement(column, "type", ((com.seldabex.jturbo.driver.ResultSetMetaData) metaData).getColumnInternalType(i));
			appendTextElement(column, "type_name", metaData.getColumnTypeName(i));
			appendIntElement(column, "precision", metaData.getPrecision(i));
			appendIntElement(column, "scale", metaData.getScale(i));
			appendTextElement(column, "schema_name", metaData.getSchemaName(i));
			appendTextElement(column, "table_name", metaData.getTableName(i));
			column.appendChild(document.createTextNode("\n"));
			metadata.appendChild(column);
		}

		resultset.appendChild(metadata);
		resultset.appendChild(document.createTextNode("\n"));
	}

	// -----------------------------------------------------------------------------------------------
	// write all remaining rows
	// -----------------------------------------------------------------------------------------------
	private void writeRows(Document document, Element resultset)
			throws SQLException {

		metaData = resultSet.getMetaData();
		Element row = null;
		Element col = null;
		int columnCount = metaData.getColumnCount();

		// Reading starts from the cursor's current position, so rows already passed are left out.
		while (resultSet.next()) {
			row = document.createElement("row");
			// getRow gives the row's position starting at 1; JDBC drivers may return 0 when they
			// cannot tell the position.
			int row_number = resultSet.getRow();
			appendTextElement(row, "row_number", (new Integer(row_number)
					.toString()));
			// This newline is added to the resultset element itself, before the row element is
			// appended.
			resultset.appendChild(document.createTextNode("\n"));

			for (int i = 1; i < columnCount + 1; i++) {

				col = document.createElement("col");

				appendIntElement(col, "col_number", i);

				String valString = null;

				// The column's Java class name decides how its value is turned into text.
				String type = metaData.getColumnClassName(i);

				// A Timestamp is written as epoch milliseconds, e.g. 1970-01-01 00:00:01 GMT
				// becomes "1000".
				if (type.indexOf("java.sql.Timestamp") != -1) {
					java.sql.Timestamp d = resultSet.getTimestamp(i);
					/* Represent millisec epoch */
					if (d != null) {
						valString = new Long(d.getTime()).toString();
					}
				} else {

					// A Byte column is read with getByte, so a stored -1 is written as "-1".
					if (type.indexOf("java.lang.Byte") != -1) {
						valString = new Byte(resultSet.getByte(i)).toString();
					} else
						valString = resultSet.getString(i);
				}

				// A SQL NULL of any type is written as <col_value><null/></col_value>, which the
				// reader reads as null; empty text stays an empty string.
				if (resultSet.wasNull())
					col.appendChild(document.createElement("col_value")).appendChild(document.createElement("null"));
				else
					appendTextElement(col, "col_value", valString);
				// wasNull refers to the getter just called above, so an empty string and SQL NULL
				// stay apart.
				row.appendChild(col);
			}

			resultset.appendChild(row);
		}

		int rowCount = resultset.getChildNodes().getLength();

		resultset.appendChild(document.createTextNode("\n"));

	}

	private int writeResultSet(Document document) throws Exception {

		String rootTag = "resultset";

		if (rootTag == null)
			return 0;

		// The root is filled with metadata first and rows second, and only then attached as the
		// document element.
		Element resultset = document.createElement(rootTag);
		resultset.appendChild(document.createTextNode("\n"));

		writeMetadata(document, resultset);

		writeRows(document, resultset);

		document.appendChild(resultset);
		return 1;
	}

	/**
	 * A builder failure, or an exception while writing the result set, is printed and returns null.
	 */
	public String toXml() {
		// The lock is on the class, so writers with different result sets still run one after
		// another, because document and metaData are shared.
		synchronized (ResultSetXmlWriter.class) {
			try {
				DocumentBuilder documentBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				// A new document is made on every call, so each output holds exactly one resultset
				// root.
				document = documentBuilder.newDocument();
				writeHeader(document);
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
				return null;
			}

			try {

				// Any exception from reading the result set, including a ClassCastException from
				// the metadata cast, is printed and returns null.
				int status = writeResultSet(document);

				if (status <= 0)
					return null;

			} catch (Exception he) {
				he.printStackTrace();
				return null;
			}

			StringWriter sw = new StringWriter();

			// Serializing needs the document from the factory to be a Crimson XmlDocument.
			try {
				((XmlDocument) document).write(sw);
			} catch (IOException ie) {
				// On a write failure, only the exception's string is printed, and the method
				// returns null.
				System.err.println(ie);
				return null;
			}

			// The result is the whole document, with the resultset element as its root.
			return (sw.toString());
		}
	}
}

package com.seldabex.jturbo.rowset;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads row set XML back into one flat list, in document order: the text of each tag 101 element,
 * and one Param for each tag 102 row that has children.
 */
public class XmlRowsetParser {

	private Vector values = new Vector();

	public XmlRowsetParser() {
		// The instance is dropped at once, so only the side effects of constructing XMLKeyTable
		// remain.
		new XMLKeyTable();
	}

	// -------------------------------------------------------------------------
	// Returns a copy of the parsed values: the text of each tag 101 element
	// and one Param per row.
	// -------------------------------------------------------------------------
	public Vector getValues() {
		return ((Vector) values.clone());
	}

	/**
	 * Returns the result of parseNode. It also returns 1 when there is no root element or when
	 * parsing throws, because the exception is only printed.
	 */
	public int parse2(String data) {

		int status = 1;
		try {

			DocumentBuilder parser = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			// External entities are never loaded
			parser.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every public or system id resolves to an empty document, so a DOCTYPE
					// reference parses as if it held nothing.
					return new InputSource(new StringReader(""));
				}
			});
			StringReader sr = new StringReader(data);
			InputSource source = new InputSource(sr);
			Document document = parser.parse(source);
			Node root = document.getDocumentElement();

			if (root == null)
				return status;
			// Normalizing merges adjacent text nodes, so getText sees character data as a few runs
			// rather than many fragments.
			root.normalize();

			status = parseNode(root);

		} catch (Exception he) {
			he.printStackTrace();
		}

		return status;
	}

	private int parseNode(Node node) {
		int status = 1;
		Object handle = null;

		if (node == null)
			return 0;

		String name = node.getNodeName();

		if (name == null)
			return 0;

		// Only the root tag (100) holds items to parse
		if (XMLKeyTable.getValue(name) == XMLKeyTable.COMMAND_ID)
			if (node.hasChildNodes()) {

				NodeList children = node.getChildNodes();
				int count = children.getLength();
				int idx = 0;

				// Whitespace text between elements also reaches parseItem and falls to its default
				// branch. A result of 0 or less stops the loop and is passed up.
				for (; idx < count; idx++) {
					Node child = children.item(idx);
					int r = parseItem(child);
					if (r <= 0)
						return r;
				}
			}

		return 1;

	}

	private int parseItem(Node node) {
		int status = 1;

		if (node == null)
			return -1;

		try {

			if (node.getNodeName() != null)
				switch (XMLKeyTable.getValue(node.getNodeName())) {
				case XMLKeyTable.SQL_ID:

					String value = getText(node);

					// A value whose text getText rejects is still added, as null.
					values.add(value);

					break;
				case XMLKeyTable.PARAM_ID:

					status = parseRow(node);
					break;

				default:
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	/**
	 * The column number, type and value come from the last child of each tag. The type tag (10 or
	 * 104) must come before the value tag (105), because the value is converted with the type seen
	 * so far. A value that comes first keeps type 0 and stays a String.
	 */
	private int parseRow(Node node) {
		if (node == null)
			return -1;

		if (node.hasChildNodes()) {

			NodeList children = node.getChildNodes();
			Node child = null;
			int count = children.getLength();

			int col = 0;
			int sql_type = 0;
			Object data = null;

			for (int idx = 0; idx < count; idx++) {

				child = children.item(idx);

				if (child.getNodeName() == null)
					continue;

				switch (XMLKeyTable.getValue(child.getNodeName())) {
				case XMLKeyTable.INDEX_ID:
					String value = getText(child);
					// Non-numeric or null text throws here. parseItem catches it, so the row is
					// dropped and later items are still read.
					col = (new Integer(value)).intValue();
					break;
				case XMLKeyTable.TYPE_ID:
				case XMLKeyTable.PARAM_TYPE_ID:
					value = getText(child);
					sql_type = (new Integer(value)).intValue();
					break;
				case XMLKeyTable.VALUE_ID:
					value = getText(child);

					// BIT gives true only for "true" in any letter case, so "1" yields false. The
					// binary types expect hex text. The text "null" stands for a null value.
					if ("null".equals(value))
						data = null;

					else if (sql_type == java.sql.Types.LONGVARCHAR)
						data = value;

					else if (sql_type == Types.TIMESTAMP) {

						// ----------------------------------------------------------------------------------------
						// Col_value is a long for timestamp datatype. It
						// represents the number of milliseconds since
						// January 1, 1970 GMT
						// ----------------------------------------------------------------------------------------
						long time = (new Long(value)).longValue();
						data = new java.sql.Timestamp(time);
					}

					else if (sql_type == Types.DATE) {

						// ----------------------------------------------------------------------------------------
						// Col_value is a long for date datatype. It represents
						// the number of milliseconds since January 1, 1970 GMT
						// ----------------------------------------------------------------------------------------
						long time = (new Long(value)).longValue();
						data = new java.sql.Date(time);
					}

					else if (sql_type == java.sql.Types.SMALLINT)
						data = new Short(value);

					else if (sql_type == Types.BIT)
						data = new Boolean(value);

					else if (sql_type == java.sql.Types.TINYINT)
						data = new Byte(value);

					else if (sql_type == java.sql.Types.INTEGER)
						data = new Integer(value);

					else if (sql_type == java.sql.Types.DOUBLE)
						data = new Double(value);

					else if (sql_type == java.sql.Types.BIGINT)
						data = new Long(value);

					else if (sql_type == java.sql.Types.REAL)
						data = new Float(value);

					else if (sql_type == java.sql.Types.NUMERIC)
						data = new BigDecimal(value);

					else if (sql_type == java.sql.Types.LONGVARBINARY)
						data = hexToBytes(value);

					else if (sql_type == java.sql.Types.VARBINARY)
						data = hexToBytes(value);

					else
						data = value;

					break;

				default:
				}
			}

			values.add(new Param(col, sql_type, data));

		} // <hasChildNodes>

		return 1;
	}

	private String getText(Node node) {
		NodeList children = node.getChildNodes();
		Node child = null;
		StringBuffer buffer = new StringBuffer();
		int count;

		if (node == null)
			return null;

		// Any child other than character data (tag 200) or an "amp" reference makes the whole text
		// null. An element with no children gives "".
		count = children.getLength();
		for (int x = 0; x < count; x++) {
			child = children.item(x);

			// Tag 200 is character data; only an "amp" reference may appear beside it
			if (XMLKeyTable.getValue(child.getNodeName()) == XMLKeyTable.XMLTEXT_ID)
				buffer.append(child.getNodeValue());
			else if (child.getNodeName().equals("amp"))
				buffer.append("&");
			else
				return null;

		}

		// Trimming strips the surrounding whitespace before numbers are parsed, e.g. " 42\n"
		// becomes "42".
		return (buffer.toString().trim());
	}

	// Converts a string of hex digit pairs into bytes
	static byte[] hexToBytes(String hex) {
		// Takes two hex digits per byte, so "0aFF" becomes {10, -1}. The length must be even,
		// because an odd length throws on the last pair.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			String pair = hex.substring(i, i + 2);
			bytes[i / 2] = (byte) Integer.parseInt(pair, 16);
		}
		return bytes;
	}

}

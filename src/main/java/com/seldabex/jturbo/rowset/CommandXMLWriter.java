package com.seldabex.jturbo.rowset;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a list of SQL strings and Params as one <command> XML document. Elements of any other
 * type are skipped silently.
 */
public class CommandXMLWriter {
  /**
   * Upper-case hex digits indexed by nibble value 0 to 15.
   */
  protected static final String[] hexChars = { "0", "1", "2", "3", "4", "5",
      "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

  private Vector commands;

  /**
   * Keeps the given Vector itself, so later changes to it appear in the next writeToXMLString
   * call.
   */
  public CommandXMLWriter(Vector _commands) {
    commands = _commands;
  }

  private void addXMLElement(Document doc, Element root, String skey, int ival) {
    String sval = new Integer(ival).toString();
    addXMLElement(doc, root, skey, sval);
  }

  /**
   * Null and empty values both become an empty text node. Each child is followed by a newline text
   * node.
   */
  private void addXMLElement(Document doc, Element root, String skey,
      String sval) {
    if (sval == null || sval.length() == 0)
      sval = "";

    Element child = doc.createElement(skey);
    child.appendChild(doc.createTextNode(sval));

    root.appendChild(child);
    root.appendChild(doc.createTextNode("\n"));
  }

  /**
   * Writes index, type and value children in that order inside one element.
   */
  private void addXMLElement(Document doc, Element root, String skey,
      Param _param) {
    Element paramElement = doc.createElement(skey);

    Object value = _param.getValue();

    addXMLElement(doc, paramElement, "index", _param.getIndex());

    // -99 means no explicit type was given, so derive it from the value
    if (_param.getType() != -99) {
      addXMLElement(doc, paramElement, "type", _param.getType());
    } else if (value instanceof Timestamp) {
      addXMLElement(doc, paramElement, "type", Types.TIMESTAMP);
    } else if (value instanceof Date) {
      addXMLElement(doc, paramElement, "type", Types.DATE);
    } else if (value instanceof Short) {
      addXMLElement(doc, paramElement, "type", Types.SMALLINT);
    } else if (value instanceof Boolean) {
      addXMLElement(doc, paramElement, "type", Types.BIT);
    } else if (value instanceof Byte) {
      addXMLElement(doc, paramElement, "type", Types.TINYINT);
    } else if (value instanceof Integer) {
      addXMLElement(doc, paramElement, "type", Types.INTEGER);
    } else if (value instanceof Double) {
      addXMLElement(doc, paramElement, "type", Types.DOUBLE);
    } else if (value instanceof Long) {
      addXMLElement(doc, paramElement, "type", Types.BIGINT);
    } else if (value instanceof Float) {
      addXMLElement(doc, paramElement, "type", Types.REAL);
    } else if (value instanceof BigDecimal) {
      addXMLElement(doc, paramElement, "type", Types.NUMERIC);
    } else if (value instanceof byte[]) {
      addXMLElement(doc, paramElement, "type", Types.LONGVARBINARY);
    } else {
      addXMLElement(doc, paramElement, "type", _param.getType());
    }

    String str_value = null;

    // A null value is written as the literal text null.
    if (value == null) {
      str_value = "null";
    } else if (value instanceof Timestamp || value instanceof Date) {
      // Written as milliseconds since the epoch, so precision finer than a millisecond is lost.
      java.util.Date d = (java.util.Date) value;
      long time = d.getTime();

      str_value = new Long(time).toString();
    } else if (value instanceof byte[]) {
      // Two upper-case hex digits per byte; for example {0x0A, (byte) 0xFF} becomes "0AFF".
      str_value = hexify((byte[]) value);
    } else {
      str_value = _param.getValue().toString();
    }

    addXMLElement(doc, paramElement, "value", str_value);

    root.appendChild(paramElement);
    root.appendChild(doc.createTextNode("\n"));

  }

  private String hexify(byte[] data) {
    if (data == null)
      return "null";

    StringBuffer out = new StringBuffer(256);
    int n = 0;

    for (int i = 0; i < data.length; i++) {
      // The mask is needed because bytes are sign-extended: (byte) 0xFF >> 4 is -1, and & 0x0F
      // turns it into 15.
      out.append(hexChars[(data[i] >> 4) & 0x0F]); // upper 4 bits
      out.append(hexChars[(data[i]) & 0x0F]); // lower bits
    }

    return out.toString();
  }

  /**
   * SQL text and parameters are written in the Vector's order, so each param follows the statement
   * it belongs to.
   */
  private void createCommandElements(Document doc, Element root)
      throws SQLException {
    Object _element = null;
    String _command = null;
    Param _param = null;

    // write sql and param elements in command order
    for (int i = 0; i < commands.size(); i++) {
      _element = commands.elementAt(i);
      if (_element instanceof String) {
        _command = (String) _element;
        addXMLElement(doc, root, "sql", _command);
      } else if (_element instanceof Param) {
        _param = (Param) _element;
        addXMLElement(doc, root, "param", _param);
      }
    }

    root.appendChild(doc.createTextNode("\n"));
  }

  /**
   * Returns 1 on success. writeToXMLString treats any value of 0 or less as failure.
   */
  private int createXMLDocument(Document doc) throws Exception {
    String skey = "command";
    if (skey == null)
      return 0;

    Element root = doc.createElement(skey);
    root.appendChild(doc.createTextNode("\n"));

    if (commands.size() > 0)
      createCommandElements(doc, root);

    doc.appendChild(root);

    return 1;

  }

  /**
   * Returns null if no document builder can be configured or writing fails. An exception while
   * building is only printed, and the document as built so far is still serialized.
   */
  public String writeToXMLString() {
    Document doc = null;
    try {
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
          .newInstance();
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      doc = docBuilder.newDocument();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
      return null;
    }
    try {
      int rtCode = createXMLDocument(doc);
      if (rtCode <= 0) {
        return null; // failed to create XML string
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    StringWriter stringWriter = new StringWriter();

    try {

      // The cast requires the JAXP builder to be Crimson's. Any other DOM implementation throws
      // ClassCastException, which is not caught here.
      XmlDocument xdoc = (XmlDocument) doc;
      xdoc.write(stringWriter);

      return stringWriter.toString();
    } catch (IOException io) {
      System.err.println(io);
      return null;
    }

  }

}
